package com.lanvitec.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;

public class LanviTecNativeOverlayTest extends OverlayTestBase {

    // The overlay's children, in the order it adds them.
    private static final int IMAGE = 0, VIDEO = 1, LOADING = 2, CLOSE = 3, SKIP = 4, CTA = 5, COUNTDOWN = 6;

    private final LanviTecNativeOverlay overlay = LanviTecNativeOverlay.getInstance();

    private View part(int index) {
        return ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(index);
    }

    private boolean shows(int index) {
        return part(index).getVisibility() == View.VISIBLE;
    }

    private String text(int index) {
        return ((TextView) part(index)).getText().toString();
    }

    private void showVideo(int lengthMs, String cta, float closeDelay, float skipDelay, float reward) {
        video("/data/ad.mp4", lengthMs);
        overlay.showVideoAd("/data/ad.mp4", "/data/end.png", cta, closeDelay, skipDelay, reward, true);
        idle(0);
        createSurfaces();
        idle(100);
    }

    @Test
    public void imageAdShowsImageCountsDownRewardAndReportsCta() {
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

        idle(5000);
        assertEquals(List.of("OnNativeAdShown video", "OnNativeVideoPrepared", "OnNativeVideoComplete"), messages());
        assertFalse(shows(VIDEO));
        assertTrue(shows(IMAGE));
        assertNotNull(((ImageView) part(IMAGE)).getDrawable());
        assertTrue(shows(CTA));
        assertTrue(shows(COUNTDOWN));
        assertFalse(shows(CLOSE));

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
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        idle(2000);
        assertFalse(player.isPlaying());
        createSurfaces();
        assertTrue(player.isPlaying());
        assertEquals(3000, player.getCurrentPosition());
    }

    @Test
    public void closeButtonAndDismissRemoveTheAd() {
        overlay.showImageAd("/data/full.png", "Install", 0, -1, 0, true);
        idle(0);
        part(CLOSE).performClick();
        assertEquals(List.of("OnNativeAdShown image", "OnNativeAdClosed"), messages());
        assertEquals(0, content.getChildCount());
        assertFalse(overlay.getIsShowing());

        overlay.showImageAd("/data/full.png", "Install", 0, -1, 0, true);
        overlay.dismiss();
        idle(0);
        assertEquals(0, content.getChildCount());
        assertFalse(overlay.getIsShowing());
        assertEquals("OnNativeAdShown image", messages().get(messages().size() - 1));
    }
}
