/*
 * Checks the full-screen ad's behaviour through the overlay singleton. Each assertion reads a
 * child of the content frame's last view by its fixed index, so the ad must be the last view
 * added. Tests show an image or video ad, advance the main looper with idle, and for videos fire
 * surface creation and wait the 100 ms preparation delay. The assertions then compare visible
 * parts and the ordered messages for close and skip delays, the CTA, rewards, pausing, lost
 * surfaces, and load or playback errors.
 */
package com.lanvitec.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class LanviTecNativeOverlayTest extends OverlayTestBase {

    // The overlay's children, in the order it adds them.
    private static final int IMAGE = 0, VIDEO = 1, LOADING = 2, CLOSE = 3, SKIP = 4, CTA = 5, COUNTDOWN = 6;

    private final LanviTecNativeOverlay overlay = LanviTecNativeOverlay.getInstance();

    /**
     * Always reads the last child of the content frame, so when ads are shown one after another
     * the newest is the one checked.
     */
    private View part(int index) {
        return ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(index);
    }

    private boolean shows(int index) {
        return part(index).getVisibility() == View.VISIBLE;
    }

    private String text(int index) {
        return ((TextView) part(index)).getText().toString();
    }

    /**
     * The parameters run as length, CTA, close delay, skip delay and reward, and the end-card
     * image is always /data/end.png. After this returns, the video is prepared and playing.
     */
    private void showVideo(int lengthMs, String cta, float closeDelay, float skipDelay, float reward) {
        video("/data/ad.mp4", lengthMs);
        overlay.showVideoAd("/data/ad.mp4", "/data/end.png", cta, closeDelay, skipDelay, reward, true);
        idle(0);
        createSurfaces();
        idle(100);
    }

    @Test
    public void imageAdShowsImageCountsDownRewardAndReportsCta() {
        // The delays of -1 leave close and skip off, and the reward of 3 drives a "Close in"
        // countdown that must run out before close appears.
        overlay.showImageAd("/data/full.png", "Install now", -1, -1, 3, true);
        idle(0);

        assertEquals(List.of("OnNativeAdShown image"), messages());
        assertTrue(overlay.getIsShowing());
        assertNotNull(((ImageView) part(IMAGE)).getDrawable());
        assertTrue(shows(COUNTDOWN) && text(COUNTDOWN).startsWith("Close in "));
        assertFalse(shows(CLOSE));
        assertTrue(shows(CTA));
        assertEquals("Install now", text(CTA));
        assertNotNull(part(CTA).getAnimation());

        // The click is reported at once, and the reward only after the 3 s countdown, which fixes
        // the message order below.
        part(CTA).performClick();
        idle(3000);
        assertEquals(List.of("OnNativeAdShown image", "OnNativeAdCtaClicked", "OnNativeRewardEarned"), messages());
        assertFalse(shows(COUNTDOWN));
        assertTrue(shows(CLOSE));
    }

    @Test
    public void videoAdLoadsPlaysAndEndsOnEndCard() {
        video("/data/ad.mp4", 5000);
        overlay.showVideoAd("/data/ad.mp4", "/data/end.png", "Install", -1, -1, 0, true);
        idle(0);
        assertEquals(List.of("OnNativeAdShown video"), messages());
        assertEquals("Loading...", text(LOADING));
        assertTrue(shows(LOADING));

        createSurfaces();
        idle(100);
        assertEquals(List.of("OnNativeAdShown video", "OnNativeVideoPrepared"), messages());
        assertFalse(shows(LOADING));
        assertTrue(players.get(0).isPlaying());

        // 5000 ms is the whole video length, so playback completes and the end card with its
        // image, CTA and countdown takes over.
        idle(5000);
        assertEquals(List.of("OnNativeAdShown video", "OnNativeVideoPrepared", "OnNativeVideoComplete"), messages());
        assertFalse(shows(VIDEO));
        assertTrue(shows(IMAGE));
        assertNotNull(((ImageView) part(IMAGE)).getDrawable());
        assertTrue(shows(CTA));
        assertTrue(shows(COUNTDOWN));
        assertFalse(shows(CLOSE));

        // The end card counts down 3 s before the close control replaces the countdown.
        idle(3000);
        assertFalse(shows(COUNTDOWN));
        assertTrue(shows(CLOSE));
    }

    @Test
    public void pausedVideoAndLostSurfaceResumeWhereTheyWere() {
        showVideo(10000, "Install", -1, -1, 0);
        MediaPlayer player = players.get(0);
        idle(2000);

        overlay.pauseVideo();
        // 3 s spent paused must not move the position from 2000.
        idle(3000);
        assertFalse(player.isPlaying());
        assertEquals(2000, player.getCurrentPosition());
        overlay.resumeVideo();
        idle(0);
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getCurrentPosition());

        idle(1000);
        SurfaceView surface = (SurfaceView) ((ViewGroup) part(VIDEO)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Fires surfaceDestroyed on every callback, as the device would when the surface is lost;
        // the player must pause and stay at 3000 while 2 s pass.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        idle(2000);
        assertFalse(player.isPlaying());
        createSurfaces();
        // Resumes as soon as surfaceCreated fires, with no idle needed.
        assertTrue(player.isPlaying());
        assertEquals(3000, player.getCurrentPosition());
    }

    @Test
    public void closeButtonAndDismissRemoveTheAd() {
        overlay.showImageAd("/data/full.png", "Install", 0, -1, 0, true);
        idle(0);
        part(CLOSE).performClick();
        // Closing takes effect without idle: the message, the removal and getIsShowing are all
        // checked right after the click.
        assertEquals(List.of("OnNativeAdShown image", "OnNativeAdClosed"), messages());
        assertEquals(0, content.getChildCount());
        assertFalse(overlay.getIsShowing());

        overlay.showImageAd("/data/full.png", "Install", 0, -1, 0, true);
        overlay.dismiss();
        idle(0);
        assertEquals(0, content.getChildCount());
        assertFalse(overlay.getIsShowing());
        // dismiss reports nothing, so the last message is still the earlier "shown" one.
        assertEquals("OnNativeAdShown image", messages().get(messages().size() - 1));
    }

    private void showImage(float closeDelay, float skipDelay) {
        overlay.showImageAd("/data/full.png", "Install", closeDelay, skipDelay, 0, true);
        idle(0);
    }

    @Test
    public void closeAndSkipDelaysBelowAtAndAboveZero() {
        // A close or skip delay of -1 keeps that control hidden for good, even after 5 s.
        showImage(-1, -1);
        idle(5000);
        assertFalse(shows(CLOSE));
        assertFalse(shows(SKIP));

        showImage(0, -1);
        assertTrue(shows(CLOSE));

        showImage(2, -1);
        assertFalse(shows(CLOSE));
        idle(2000);
        assertTrue(shows(CLOSE));

        // A skip delay of 0 shows close at once and no skip control.
        showImage(-1, 0);
        assertTrue(shows(CLOSE));
        assertFalse(shows(SKIP));

        // A skip delay of 2 shows a disabled skip control with a seconds countdown and keeps close
        // hidden; at 2 s skip goes and close appears.
        showImage(-1, 2);
        assertTrue(shows(SKIP));
        assertFalse(part(SKIP).isEnabled());
        assertFalse(shows(CLOSE));
        idle(1000);
        // One digit followed by "s", for example "1s".
        assertTrue(text(SKIP).matches("\\ds"));
        idle(1000);
        assertFalse(shows(SKIP));
        assertTrue(shows(CLOSE));
    }

    @Test
    public void emptyCtaMakesTheWholeAdTheCtaAndGivenTextShowsOnlyWithShowCta() {
        // An empty CTA hides the button and makes the whole ad report a CTA click.
        overlay.showImageAd("/data/full.png", "", 0, -1, 0, true);
        idle(0);
        assertFalse(shows(CTA));
        content.getChildAt(0).performClick();
        assertEquals("OnNativeAdCtaClicked", messages().get(messages().size() - 1));

        overlay.showImageAd("/data/full.png", "Get", 0, -1, 0, true);
        idle(0);
        assertTrue(shows(CTA));
        // With CTA text, only the button is clickable, not the ad itself.
        assertFalse(content.getChildAt(0).isClickable());

        overlay.showImageAd("/data/full.png", "Get", 0, -1, 0, false);
        idle(0);
        // With showCta false, the given text shows no button, and the ad still does not become
        // clickable.
        assertFalse(shows(CTA));
        assertFalse(content.getChildAt(0).isClickable());
    }

    @Test
    public void rewardTimerFixedOrTakenFromTheVideoIsReportedOnce() {
        // A fixed reward of 2 fires at 2 s and only once, before completion at 5 s.
        showVideo(5000, "Install", -1, -1, 2);
        idle(2000);
        assertEquals("OnNativeRewardEarned", messages().get(messages().size() - 1));
        idle(3000);
        assertEquals(List.of("OnNativeAdShown video", "OnNativeVideoPrepared", "OnNativeRewardEarned",
                "OnNativeVideoComplete"), messages());

        // A reward of -2 follows the video: at 5 s of 10 the countdown still runs and only the
        // first ad's reward is counted; the second comes at the end.
        showVideo(10000, "Install", -1, -1, -2);
        idle(5000);
        assertTrue(shows(COUNTDOWN) && text(COUNTDOWN).startsWith("Close in "));
        assertEquals(1, messages().stream().filter("OnNativeRewardEarned"::equals).count());
        idle(5000);
        assertEquals(2, messages().stream().filter("OnNativeRewardEarned"::equals).count());
    }

    @Test
    public void closeDuringTheVideoSkipsToTheEndCardAndOnTheEndCardCloses() {
        showVideo(10000, "Install", -1, 1, 0);
        idle(1000);
        // With skip delay 1, the close control is showing after 1 s, and tapping it mid-video
        // reports a skip and jumps to the end card instead of closing.
        part(CLOSE).performClick();
        idle(0);
        assertEquals("OnNativeAdSkipped", messages().get(messages().size() - 1));
        assertTrue(overlay.getIsShowing());
        assertFalse(shows(VIDEO));
        assertFalse(shows(CLOSE));
        assertTrue(shows(COUNTDOWN));

        idle(3000);
        part(CLOSE).performClick();
        assertEquals(List.of("OnNativeAdShown video", "OnNativeVideoPrepared", "OnNativeAdSkipped", "OnNativeAdClosed"),
                messages());
        assertEquals(0, content.getChildCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unreadableImageAndPlayerErrorAreReported() throws Exception {
        File image = File.createTempFile("image", ".png");
        image.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        overlay.showImageAd(image.getPath(), "Install", 0, -1, 0, true);
        overlay.showImageAd("/data/missing.png", "Install", 0, -1, 0, true);
        idle(0);
        // The readable image reports "shown"; the absent one reports only an error naming its
        // path.
        assertEquals(List.of("OnNativeAdShown image", "OnNativeAdError Failed to load image: /data/missing.png"), messages());

        // Schedules MEDIA_ERROR_UNKNOWN with extra -1004 at 1 s into playback; the message carries
        // both as what/extra.
        video("/data/ad.mp4", 5000).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        overlay.showVideoAd("/data/ad.mp4", "", "Install", -1, -1, 0, true);
        idle(0);
        createSurfaces();
        idle(6000);
        assertEquals("OnNativeAdError MediaPlayer error: 1/-1004", messages().get(messages().size() - 1));
        // After the error the video part stays visible, and no end card replaces it even though 6
        // s exceeds the length.
        assertTrue(shows(VIDEO));
    }
}
