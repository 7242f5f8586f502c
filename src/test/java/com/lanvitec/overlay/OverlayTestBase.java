/*
 * Gives every overlay test a fresh activity, registered as UnityPlayer.currentActivity before the
 * singletons are initialized with "Game". Every MediaPlayer created is collected in creation
 * order. The helpers run the main looper, register a video's length, fire surface creation, and
 * list either the content frame's direct children or a whole subtree in pre-order. messages
 * recovers "method data" by stripping that game-object name from the log lines.
 */
package com.lanvitec.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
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

/** Plays Unity's and the device's parts for the tests, as the example does. */
@RunWith(RobolectricTestRunner.class)
public abstract class OverlayTestBase {

    protected Activity activity;
    protected ViewGroup content;
    /**
     * JUnit builds a new instance per test, so this list holds only the current test's players;
     * players.get(0) is the first one created.
     */
    protected final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        UnityPlayer.currentActivity = activity;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // "Game" must match the prefix that messages strips.
        LanviTecBannerMrec.getInstance().initialize("Game");
        LanviTecNativeOverlay.getInstance().initialize("Game");
        // The singletons outlive a test: clear what an earlier test left showing.
        LanviTecBannerMrec.getInstance().hideAllBanners();
        LanviTecBannerMrec.getInstance().hideAllMrecs();
        LanviTecNativeOverlay.getInstance().dismiss();
        idle(0);
    }

    /** Each message that reached the stand-in, as "method data". */
    protected static List<String> messages() {
        List<String> out = new ArrayList<>();
        // Strips the five characters of "Game " and trims; "Game OnNativeAdClosed " becomes
        // "OnNativeAdClosed", dropping the space left when the data part is empty.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) out.add(item.msg.substring("Game ".length()).trim());
        return out;
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected ShadowMediaPlayer.MediaInfo video(String path, int lengthMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(lengthMs, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(new File(path))), info);
        return info;
    }

    /** Gives every SurfaceView on screen its surface, as the device does once they are laid out. */
    protected void createSurfaces() {
        for (View v : views(content)) {
            if (v instanceof SurfaceView) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
                // Iterates over a copy, so a callback that registers or removes callbacks during
                // surfaceCreated cannot disturb the loop.
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
            }
        }
    }

    protected List<View> onScreen() {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) out.add(content.getChildAt(i));
        return out;
    }

    protected static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }
}
