/*
 * Drives both overlay singletons once, end to end, and prints what the game would see rather than
 * asserting it. The order of steps matters. The activity and media info come first. The shows then
 * append views, which the index-based taps later address. Surface callbacks are fired by hand
 * before any time passes, and only then does idle move the clock for playback and countdowns.
 */
package com.lanvitec.overlay.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvitec.overlay.LanviTecBannerMrec;
import com.lanvitec.overlay.LanviTecNativeOverlay;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does Unity's part, under Robolectric: a game activity calls the plug-in with the files and texts
 * given as -Dexample.* properties, taps the CTAs, and the messages the game would get are printed
 * with the overlays left on screen. Robolectric stands in for the device where it does not do so by
 * itself: surfaces are created through ShadowSurfaceView's fake holder, the video's length is
 * registered with ShadowMediaPlayer, and time passes on the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayExample {

    @Test
    public void run() {
        String icon = System.getProperty("example.icon");
        String image = System.getProperty("example.image");
        // There is no default here: if example.video is unset, new File(null) below throws
        // NullPointerException before any ad is shown.
        String video = System.getProperty("example.video");
        // The value is read as float seconds and truncated to whole milliseconds, so 2.5 gives
        // 2500; a non-numeric value makes parseFloat throw.
        int videoMs = (int) (Float.parseFloat(System.getProperty("example.videoSeconds", "5")) * 1000);
        String headline = System.getProperty("example.headline", "Headline");
        String description = System.getProperty("example.description", "");
        String cta = System.getProperty("example.cta", "Install");
        String storeUrl = System.getProperty("example.storeUrl", "market://details?id=com.example.game");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The key must equal the data source the player is given for this path, or the shadow
        // player has no length for it; 100 is the MediaInfo preparation delay in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(new File(video))),
                new ShadowMediaPlayer.MediaInfo(videoMs, 100));

        LanviTecBannerMrec banners = LanviTecBannerMrec.getInstance();
        LanviTecNativeOverlay overlay = LanviTecNativeOverlay.getInstance();
        // This name comes first in every logged message, since UnitySendMessage logs the game
        // object before the method.
        banners.initialize("AdManager");
        overlay.initialize("AdManager");

        // The banner becomes the content frame's first child and the full-screen ad its last, and
        // the taps below address them by those indexes.
        banners.showBannerFormat1("BottomCenter", icon, headline, description, cta, storeUrl, 30);
        banners.showMrecImage("TopRight", image, cta, storeUrl, 30);
        // Going by the native overlay test, these are close delay 0, skip delay 3, a reward of -2
        // (which that test expects to fire when the video ends) and a shown CTA.
        overlay.showVideoAd(video, image, cta, 0, 3, -2, true);
        idle(0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (View v : views(content)) {
            if (v instanceof SurfaceView) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            }
        }
        // 200 ms covers the 100 ms preparation delay, so the video is prepared and playing before
        // the taps.
        idle(200);

        // The game's player taps the banner, then the full-screen ad's CTA.
        content.getChildAt(0).performClick();
        // tap clicks the first visible TextView with exactly this text; if none matches, it does
        // nothing and raises no error.
        tap(content.getChildAt(content.getChildCount() - 1), cta);
        // The video plays to its end, the end card counts down, and the player closes it.
        idle(videoMs);
        // 3000 ms is the end-card countdown that the native overlay test expects to pass before
        // the close control shows.
        idle(3000);
        tap(content.getChildAt(content.getChildCount() - 1), "\u2715");
        idle(0);

        System.out.println("Messages to the game:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) System.out.println("  " + item.msg);
        System.out.println("Activities started: " + shadowOf(activity).peekNextStartedActivity());
        System.out.println("Overlays on screen:");
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            StringBuilder texts = new StringBuilder();
            for (View v : views(child)) {
                if (v instanceof TextView && v.getVisibility() == View.VISIBLE) texts.append(" '").append(((TextView) v).getText()).append("'");
            }
            // Sizes print raw, so -1 and -2 mean MATCH_PARENT and WRAP_CONTENT; the cast assumes
            // every child carries FrameLayout parameters and throws ClassCastException otherwise.
            System.out.println("  " + child.getClass().getSimpleName() + " " + child.getLayoutParams().width + "x"
                    + child.getLayoutParams().height + " px, gravity 0x" + Integer.toHexString(
                    ((android.widget.FrameLayout.LayoutParams) child.getLayoutParams()).gravity) + ", texts:" + texts);
        }
        System.out.println("Full-screen ad showing: " + overlay.getIsShowing());
    }

    private static void idle(long ms) {
        // idleFor advances the paused main looper's clock by ms and runs every task that falls
        // due; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tap(View root, String text) {
        for (View v : views(root)) {
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE && text.equals(((TextView) v).getText().toString())) {
                v.performClick();
                return;
            }
        }
    }

    /**
     * Walks the tree pre-order, depth-first: the root comes first, then each child's subtree in
     * child order.
     */
    private static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }
}
