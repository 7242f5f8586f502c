/*
 * Checks what the game sees for each banner and MREC format through the shared singleton: size in
 * dp, texts, impression and click messages, and the store intent a tap starts. Each test shows
 * something and runs the looper with idle. It then reads the content frame's children through
 * onScreen. Video MRECs also need createSurfaces plus 100 ms before they play or report. Later
 * tests cover hiding by position and format, temporary hiding, position names, and replacement at
 * a shared position.
 */
package com.lanvitec.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class LanviTecBannerMrecTest extends OverlayTestBase {

    /**
     * Passed as the store URL, and expected back as the data string of the activity a tap starts.
     */
    private static final String STORE = "market://details?id=com.example.game";
    private final LanviTecBannerMrec banners = LanviTecBannerMrec.getInstance();

    /**
     * Multiplies by the display density and truncates; at density 1.5, dp(6) is 9 and dp(50) is
     * 75. Sizes match only if the code under test converts the same way.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Collects texts in the pre-order of views, so the expected lists follow the layout's nesting
     * order.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : views(root)) if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        return out;
    }

    private void assertSize(View view, int widthDp, int heightDp) {
        assertEquals(dp(widthDp), view.getLayoutParams().width);
        assertEquals(dp(heightDp), view.getLayoutParams().height);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a later tap in the same test is
     * checked against its own intent.
     */
    private void assertTapOpensStore(View view, String message) {
        view.performClick();
        assertEquals(message, messages().get(messages().size() - 1));
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void textBannerShowsCardReportsImpressionAndOpensStoreOnTap() {
        // The CTA text is null; the assertion below expects the card to show "Install" in its
        // place.
        banners.showBannerFormat1("TopLeft", "/data/icon.png", "Tower Rush", "Build and defend", null, STORE, 30);
        idle(0);

        assertEquals(List.of("OnBannerImpression banner_TopLeft"), messages());
        View card = onScreen().get(0);
        assertSize(card, 320, 50);
        assertEquals(List.of("Tower Rush", "Build and defend", "Install"), texts(card));
        // Index 2 in the pre-order walk; a change in the card's nesting moves the icon and breaks
        // this cast.
        ImageView icon = (ImageView) views(card).get(2);
        // Expects a 6 dp rounded background with outline clipping, compared as floats with no
        // tolerance.
        assertEquals(dp(6), ((GradientDrawable) icon.getBackground()).getCornerRadius(), 0f);
        assertTrue(icon.getClipToOutline());
        assertTapOpensStore(card, "OnBannerClicked banner_TopLeft");
    }

    @Test
    public void imageBannerShowsImageWithCtaAndReportsTap() {
        banners.showBannerFormat2("BottomCenter", "/data/banner.png", "Play", STORE, 30);
        idle(0);

        assertEquals(List.of("OnBannerImpression banner_BottomCenter"), messages());
        View banner = onScreen().get(0);
        assertSize(banner, 320, 50);
        assertNotNull(((ImageView) views(banner).get(1)).getDrawable());
        assertEquals(List.of("Play"), texts(banner));
        assertTapOpensStore(banner, "OnBannerClicked banner_BottomCenter");
    }

    @Test
    public void imageMrecShowsImageAndReportsImpressionAndTap() {
        banners.showMrecImage("TopRight", "/data/mrec.png", "Get", STORE, 30);
        idle(0);

        assertEquals(List.of("OnMrecImpression mrec_TopRight"), messages());
        View mrec = onScreen().get(0);
        assertSize(mrec, 300, 300);
        assertNotNull(((ImageView) views(mrec).get(1)).getDrawable());
        assertTapOpensStore(mrec, "OnMrecClicked mrec_TopRight");
    }

    @Test
    public void videoMrecPlaysMutedLoopOnceSurfaceExistsThenReportsImpression() {
        video("/data/ad.mp4", 4000);
        banners.showMrecVideo("BottomLeft", "/data/ad.mp4", null, STORE);
        idle(0);
        // No impression is expected until a surface exists and the player has prepared.
        assertEquals(List.of(), messages());
        assertEquals(List.of("Install"), texts(onScreen().get(0)));

        createSurfaces();
        // 100 ms equals the MediaInfo preparation delay registered by video.
        idle(100);

        assertEquals(List.of("OnMrecImpression mrec_BottomLeft"), messages());
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // A left volume of 0 means the MREC plays muted.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertTapOpensStore(onScreen().get(0), "OnMrecClicked mrec_BottomLeft");
    }

    @Test
    public void hidingRemovesOverlaysByPositionAndFormatAndStopsPlayers() {
        video("/data/ad.mp4", 4000);
        banners.showBannerFormat2("TopLeft", "/data/a.png", "", STORE, 0);
        banners.showBannerFormat2("TopRight", "/data/b.png", "", STORE, 0);
        banners.showMrecImage("TopCenter", "/data/c.png", "", STORE, 0);
        banners.showMrecVideo("BottomLeft", "/data/ad.mp4", "", STORE);
        idle(0);
        createSurfaces();
        idle(100);
        // The order is the TopLeft banner, the TopRight banner, the TopCenter MREC, then the
        // BottomLeft video MREC.
        List<View> shown = onScreen();

        banners.hideBanner("TopLeft");
        banners.hideMrec("TopCenter");
        idle(0);
        // hideBanner and hideMrec each remove only their own format at that name, leaving indexes
        // 1 and 3.
        assertEquals(List.of(shown.get(1), shown.get(3)), onScreen());

        banners.hideAllBanners();
        idle(0);
        // Hiding all banners leaves the MREC untouched.
        assertEquals(List.of(shown.get(3)), onScreen());

        banners.hideAllMrecs();
        idle(0);
        assertEquals(List.of(), onScreen());
        // The END state shows the hidden video MREC's player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void hidingForAWhileHidesVisibleOverlaysAndPausesVideoUntilRestored() {
        video("/data/ad.mp4", 4000);
        banners.showBannerFormat2("TopLeft", "/data/a.png", "", STORE, 0);
        banners.showMrecVideo("BottomLeft", "/data/ad.mp4", "", STORE);
        idle(0);
        createSurfaces();
        idle(100);

        banners.hideAllTemporary();
        idle(0);
        // Temporary hiding keeps the views attached and only makes them INVISIBLE, so restoreAll
        // can bring back the same views.
        for (View v : onScreen()) assertEquals(View.INVISIBLE, v.getVisibility());
        assertFalse(players.get(0).isPlaying());

        banners.restoreAll();
        idle(0);
        for (View v : onScreen()) assertEquals(View.VISIBLE, v.getVisibility());
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void positionNamesPlaceOverlays8dpFromTheirCornerAndUnknownNamesAtBottomRight() {
        // "Middle" is not a known name; the expected gravity and margins put it at bottom right.
        String[] names = {"TopLeft", "TopCenter", "TopRight", "BottomLeft", "BottomCenter", "BottomRight", "Middle"};
        int[] gravities = {Gravity.TOP | Gravity.START, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.END,
                Gravity.BOTTOM | Gravity.START, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.END,
                Gravity.BOTTOM | Gravity.END};
        // left, top, right, bottom
        int[][] margins = {{8, 8, 0, 0}, {0, 8, 0, 0}, {0, 8, 8, 0}, {8, 0, 0, 8}, {0, 0, 0, 8}, {0, 0, 8, 8}, {0, 0, 8, 8}};
        // Seven distinct names give seven overlays, even though "Middle" and "BottomRight" resolve
        // to the same corner; onScreen index i then matches names[i].
        for (String name : names) banners.showBannerFormat2(name, "/data/a.png", "", STORE, 0);
        idle(0);

        for (int i = 0; i < names.length; i++) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) onScreen().get(i).getLayoutParams();
            assertEquals(names[i], gravities[i], lp.gravity);
            assertEquals(names[i], List.of(dp(margins[i][0]), dp(margins[i][1]), dp(margins[i][2]), dp(margins[i][3])),
                    List.of(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin));
        }
        // The impression id keeps the name as passed, "banner_Middle", not the corner it resolved
        // to.
        assertEquals("OnBannerImpression banner_Middle", messages().get(names.length - 1));
    }

    @Test
    public void sameFormatAndPositionReplacesWhileBannerAndMrecSharePosition() {
        video("/data/ad.mp4", 4000);
        banners.showBannerFormat1("BottomCenter", "/data/icon.png", "First", "", "Go", STORE, 0);
        banners.showMrecVideo("BottomCenter", "/data/ad.mp4", "", STORE);
        idle(0);
        createSurfaces();
        idle(100);

        banners.showBannerFormat2("BottomCenter", "/data/b.png", "Second", STORE, 0);
        banners.showMrecImage("BottomCenter", "/data/c.png", "Third", STORE, 0);
        idle(0);
        // Only two views remain: a banner replaces the banner at its position, and an MREC
        // replaces the MREC, while one of each can share BottomCenter.
        assertEquals(2, onScreen().size());
        assertEquals(List.of("Second"), texts(onScreen().get(0)));
        assertEquals(List.of("Third"), texts(onScreen().get(1)));
        // The replaced video MREC's player ends up released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }
}
