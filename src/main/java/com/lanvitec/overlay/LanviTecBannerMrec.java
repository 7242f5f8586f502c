/*
 * Builds banner (320x50 dp) and MREC (300x300 dp) overlays as native Android views from files on
 * the device, adds them over the Unity activity's content, and reports impressions and clicks to a
 * Unity GameObject through UnitySendMessage. Every public show and hide call posts its work to a
 * main-looper Handler, so the activeViews map and all views are touched only on the UI thread.
 * Each overlay is stored under a key made of its kind and position, such as "banner_TopLeft".
 * Showing another overlay at the same key first tears the old one down through removeView.
 * initialize must run before any other call, since it sets the activity and handler that the rest
 * relies on.
 */
package com.lanvitec.overlay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

/**
 * Displays banner and MREC overlays via Activity.addContentView().
 * All creatives are native layouts built from local files on the device.
 */
public class LanviTecBannerMrec {

    private static LanviTecBannerMrec instance;
    /**
     * Target object for UnitySendMessage; while it is null, sendMessage drops every event.
     */
    private String gameObjectName;
    /**
     * Captured once in initialize from UnityPlayer.currentActivity; every view, dp conversion and
     * inset lookup uses it, so a later activity is not picked up unless initialize runs again.
     */
    private Activity activity;
    private Handler mainHandler;

    /**
     * One entry per key, so a banner and an MREC can share a position but two banners cannot. It
     * is read and written only inside posted runnables, which keeps it on the main thread without
     * locking.
     */
    private HashMap<String, ViewHolder> activeViews = new HashMap<>();

    /**
     * Lazily creates the single shared instance with no locking, so the state set by initialize is
     * seen by every later caller of getInstance.
     */
    public static LanviTecBannerMrec getInstance() {
        if (instance == null) instance = new LanviTecBannerMrec();
        return instance;
    }

    public void initialize(String goName) {
        this.gameObjectName = goName;
        this.activity = UnityPlayer.currentActivity;
        // Posting to this handler from any thread moves view work onto the UI thread, where
        // Android requires it.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // ─── Banner Display Methods ───

    public void showBannerFormat1(final String position, final String iconPath,
                                   final String headline, final String description,
                                   final String ctaText, final String storeUrl,
                                   final int refreshRate) {
        // The caller returns at once; the banner is built later when the main looper runs this
        // runnable.
        mainHandler.post(new Runnable() { public void run() {
            String key = "banner_" + position;
            // Detaches and forgets any banner already at this position before the replacement is
            // built.
            removeView(key);

            // Container
            FrameLayout container = createPositionedContainer(position, dp(320), dp(50));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(8));
            bg.setColor(Color.parseColor("#1A1A2E"));
            container.setBackground(bg);

            // Horizontal layout
            LinearLayout hLayout = new LinearLayout(activity);
            hLayout.setOrientation(LinearLayout.HORIZONTAL);
            hLayout.setGravity(Gravity.CENTER_VERTICAL);
            hLayout.setPadding(dp(8), dp(4), dp(8), dp(4));

            // Icon
            if (iconPath != null && !iconPath.isEmpty()) {
                ImageView iconView = new ImageView(activity);
                // decodeFile returns null for a missing or undecodable file; the 36 dp icon slot
                // is still added, just empty.
                Bitmap bmp = BitmapFactory.decodeFile(iconPath);
                if (bmp != null) iconView.setImageBitmap(bmp);
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // This drawable has no colour; it only supplies the 6 dp rounded outline that
                // setClipToOutline uses to clip the bitmap's corners.
                GradientDrawable iconBg = new GradientDrawable();
                iconBg.setCornerRadius(dp(6));
                iconView.setBackground(iconBg);
                iconView.setClipToOutline(true);
                LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(36), dp(36));
                iconLp.setMarginEnd(dp(8));
                hLayout.addView(iconView, iconLp);
            }

            // Text layout
            LinearLayout textLayout = new LinearLayout(activity);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 gives the text column whatever width the icon and CTA leave,
            // so a long headline is cut to one line instead of pushing the CTA out.
            hLayout.addView(textLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView headlineView = new TextView(activity);
            // A null headline is shown as an empty line so the text column keeps its height.
            headlineView.setText(headline != null ? headline : "");
            headlineView.setTextColor(Color.WHITE);
            headlineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            headlineView.setTypeface(null, Typeface.BOLD);
            headlineView.setMaxLines(1);
            textLayout.addView(headlineView);

            if (description != null && !description.isEmpty()) {
                TextView descView = new TextView(activity);
                descView.setText(description);
                descView.setTextColor(Color.parseColor("#AAAAAA"));
                descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                descView.setMaxLines(1);
                textLayout.addView(descView);
            }

            // CTA pill
            TextView ctaView = createCtaPill(ctaText != null ? ctaText : "Install");
            LinearLayout.LayoutParams ctaLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(30));
            ctaLp.setMarginStart(dp(8));
            hLayout.addView(ctaView, ctaLp);

            container.addView(hLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Click handler
            container.setOnClickListener(v -> {
                sendMessage("OnBannerClicked", key);
                if (storeUrl != null && !storeUrl.isEmpty()) openUrl(storeUrl);
            });

            addToActivity(container);

            ViewHolder holder = new ViewHolder();
            holder.container = container;
            holder.isVideo = false;
            // Registered after attaching so hideBanner, hideAllBanners and a later show at this
            // position can find and detach it.
            activeViews.put(key, holder);

            // The impression is sent as soon as the view is attached, not when it is first drawn.
            sendMessage("OnBannerImpression", key);
        }});
    }

    public void showBannerFormat2(final String position, final String imagePath,
                                   final String ctaText, final String storeUrl,
                                   final int refreshRate) {
        mainHandler.post(new Runnable() { public void run() {
            String key = "banner_" + position;
            removeView(key);

            FrameLayout container = createPositionedContainer(position, dp(320), dp(50));

            // Image filling the banner
            ImageView imgView = new ImageView(activity);
            // A missing or unreadable file leaves the image empty, and with no background colour
            // the banner then shows only the CTA, if any.
            Bitmap bmp = BitmapFactory.decodeFile(imagePath);
            if (bmp != null) imgView.setImageBitmap(bmp);
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(8));
            // The background has no colour; it only supplies the 8 dp rounded outline that
            // clipping applies to the full-bleed image.
            container.setBackground(bg);
            container.setClipToOutline(true);
            container.addView(imgView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // CTA pill overlay
            if (ctaText != null && !ctaText.isEmpty()) {
                TextView ctaView = createCtaPill(ctaText);
                FrameLayout.LayoutParams ctaLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, dp(30));
                // The pill sits over the right edge of the image, vertically centred, 6 dp in from
                // the end.
                ctaLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                ctaLp.setMarginEnd(dp(6));
                container.addView(ctaView, ctaLp);
            }

            container.setOnClickListener(v -> {
                sendMessage("OnBannerClicked", key);
                if (storeUrl != null && !storeUrl.isEmpty()) openUrl(storeUrl);
            });

            addToActivity(container);

            ViewHolder holder = new ViewHolder();
            holder.container = container;
            holder.isVideo = false;
            activeViews.put(key, holder);

            sendMessage("OnBannerImpression", key);
        }});
    }

    // ─── MREC ───

    public void showMrecImage(final String position, final String imagePath,
                               final String ctaText, final String storeUrl,
                               final int refreshRate) {
        mainHandler.post(new Runnable() { public void run() {
            String key = "mrec_" + position;
            removeView(key);

            // Same placement rules as banners, but 300x300 dp and keyed with "mrec_", so it can
            // coexist with a banner at the same position.
            FrameLayout container = createPositionedContainer(position, dp(300), dp(300));

            // Image
            ImageView imgView = new ImageView(activity);
            Bitmap bmp = BitmapFactory.decodeFile(imagePath);
            if (bmp != null) imgView.setImageBitmap(bmp);
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(10));
            container.setBackground(bg);
            container.setClipToOutline(true);
            container.addView(imgView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // CTA pill
            if (ctaText != null && !ctaText.isEmpty()) {
                TextView ctaView = createCtaPill(ctaText);
                FrameLayout.LayoutParams ctaLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, dp(34));
                // Bottom-right corner, inset 8 dp on both sides by the margins below.
                ctaLp.gravity = Gravity.END | Gravity.BOTTOM;
                ctaLp.setMargins(0, 0, dp(8), dp(8));
                container.addView(ctaView, ctaLp);
            }

            container.setOnClickListener(v -> {
                sendMessage("OnMrecClicked", key);
                if (storeUrl != null && !storeUrl.isEmpty()) openUrl(storeUrl);
            });

            addToActivity(container);

            ViewHolder holder = new ViewHolder();
            holder.container = container;
            holder.isVideo = false;
            activeViews.put(key, holder);

            sendMessage("OnMrecImpression", key);
        }});
    }

    public void showMrecVideo(final String position, final String videoPath,
                               final String ctaText, final String storeUrl) {
        mainHandler.post(new Runnable() { public void run() {
            String key = "mrec_" + position;
            removeView(key);

            FrameLayout container = createPositionedContainer(position, dp(300), dp(300));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(10));
            // Black fill is what shows until the first video frame arrives, or for good if
            // playback never starts.
            bg.setColor(Color.BLACK);
            container.setBackground(bg);
            container.setClipToOutline(true);

            Log.d("LanviTec", "showMrecVideo: creating SurfaceView, videoPath=" + videoPath);

            // SurfaceView for media playback
            SurfaceView surfaceView = new SurfaceView(activity);
            // Added first so the CTA pill, added after it, is drawn on top of the video.
            container.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // CTA pill
            TextView ctaView = createCtaPill(ctaText != null ? ctaText : "Install");
            FrameLayout.LayoutParams ctaLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(34));
            ctaLp.gravity = Gravity.END | Gravity.BOTTOM;
            ctaLp.setMargins(0, 0, dp(8), dp(8));
            container.addView(ctaView, ctaLp);

            container.setOnClickListener(v -> {
                sendMessage("OnMrecClicked", key);
                if (storeUrl != null && !storeUrl.isEmpty()) openUrl(storeUrl);
            });

            // Unlike the image formats, the holder is registered before the surface exists, so the
            // callback can store its player here and removeView can stop it even if the MREC is
            // removed before playback starts.
            ViewHolder vh = new ViewHolder();
            vh.container = container;
            vh.isVideo = true;
            activeViews.put(key, vh);

            // The player is created only once the surface exists, since setDisplay needs a live
            // SurfaceHolder; this happens after the container is attached below.
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.d("LanviTec", "MREC SurfaceView surface created");
                    MediaPlayer player = null;
                    try {
                        // Release any existing player from a previous surface
                        if (vh.mediaPlayer != null) {
                            try { vh.mediaPlayer.release(); } catch (Exception e) {}
                        }

                        player = new MediaPlayer();
                        // An unreadable file throws here and is caught below, where the player is
                        // released. The overlay then stays black with only the CTA.
                        player.setDataSource(activity, Uri.fromFile(new File(videoPath)));
                        player.setDisplay(holder);
                        player.setLooping(true);
                        // Both channels are set to zero, so the video always plays muted.
                        player.setVolume(0, 0);
                        // Playback and the impression start only after async preparation; a
                        // surface that is created again prepares a fresh player and so sends
                        // another OnMrecImpression.
                        player.setOnPreparedListener(mp -> {
                            Log.d("LanviTec", "MREC video prepared, starting playback");
                            mp.start();
                            sendMessage("OnMrecImpression", key);
                        });
                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to call a completion listener; the overlay simply stays black.
                        player.setOnErrorListener((mp, what, extra) -> {
                            Log.e("LanviTec", "MREC MediaPlayer error: " + what + "/" + extra);
                            return true;
                        });
                        player.prepareAsync();
                        vh.mediaPlayer = player;
                    } catch (Exception e) {
                        Log.e("LanviTec", "MREC video error: " + e.getMessage());
                        if (player != null) player.release();
                    }
                }
                public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}
                // The player is only paused here, not released; the next surfaceCreated releases
                // it and builds a new one for the new surface.
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (vh.mediaPlayer != null) {
                        try { vh.mediaPlayer.pause(); } catch (Exception e) {}
                    }
                }
            });

            addToActivity(container);
        }});
    }

    // ─── Hide Methods ───

    public void hideBanner(final String position) {
        // Removal goes through the same posted queue as showing, so a hide issued after a show
        // always runs after it.
        mainHandler.post(() -> removeView("banner_" + position));
    }

    public void hideAllBanners() {
        // Removes every banner whatever its position, leaving MRECs in place.
        mainHandler.post(() -> removeAllByPrefix("banner_"));
    }

    public void hideMrec(final String position) {
        mainHandler.post(() -> removeView("mrec_" + position));
    }

    public void hideAllMrecs() {
        mainHandler.post(() -> removeAllByPrefix("mrec_"));
    }

    /**
     * Hides without removing: visible overlays become INVISIBLE and keep their holders, and
     * wasVisible marks the ones restoreAll should bring back. Overlays that were already hidden
     * are left unmarked, so a second call changes nothing.
     */
    public void hideAllTemporary() {
        mainHandler.post(new Runnable() { public void run() {
            for (ViewHolder vh : activeViews.values()) {
                if (vh.container != null && vh.container.getVisibility() == View.VISIBLE) {
                    vh.wasVisible = true;
                    vh.container.setVisibility(View.INVISIBLE);
                    if (vh.mediaPlayer != null && vh.mediaPlayer.isPlaying()) {
                        vh.mediaPlayer.pause();
                    }
                }
            }
        }});
    }

    /**
     * Shows only overlays marked by hideAllTemporary and clears the mark, so a repeated call does
     * nothing; overlays removed in between are gone from the map and stay gone.
     */
    public void restoreAll() {
        mainHandler.post(new Runnable() { public void run() {
            for (ViewHolder vh : activeViews.values()) {
                if (vh.wasVisible && vh.container != null) {
                    vh.container.setVisibility(View.VISIBLE);
                    vh.wasVisible = false;
                    if (vh.mediaPlayer != null && !vh.mediaPlayer.isPlaying()) {
                        // A player that cannot start, for example after an error, is skipped
                        // silently so the remaining overlays are still restored.
                        try { vh.mediaPlayer.start(); } catch (Exception e) {}
                    }
                }
            }
        }});
    }

    // ─── Helpers ───

    private FrameLayout createPositionedContainer(String position, int width, int height) {
        FrameLayout container = new FrameLayout(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);

        // Account for display cutout safe area insets
        int topInset = getTopSafeInset();
        int bottomInset = getBottomSafeInset();
        int margin = dp(8);

        // Position strings are matched exactly; any value not listed falls through to the
        // BottomRight placement.
        switch (position) {
            case "TopLeft":
                lp.gravity = Gravity.TOP | Gravity.START;
                lp.setMargins(margin, topInset + margin, 0, 0);
                break;
            case "TopCenter":
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                lp.setMargins(0, topInset + margin, 0, 0);
                break;
            case "TopRight":
                lp.gravity = Gravity.TOP | Gravity.END;
                lp.setMargins(0, topInset + margin, margin, 0);
                break;
            case "BottomLeft":
                lp.gravity = Gravity.BOTTOM | Gravity.START;
                lp.setMargins(margin, 0, 0, bottomInset + margin);
                break;
            case "BottomCenter":
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                lp.setMargins(0, 0, 0, bottomInset + margin);
                break;
            case "BottomRight":
            default:
                lp.gravity = Gravity.BOTTOM | Gravity.END;
                lp.setMargins(0, 0, margin, bottomInset + margin);
                break;
        }

        // The params are stored on the view so addToActivity can pass them to addContentView.
        container.setLayoutParams(lp);
        container.setElevation(dp(4));
        return container;
    }

    private TextView createCtaPill(String text) {
        TextView pill = new TextView(activity);
        pill.setText(text);
        pill.setTextColor(Color.WHITE);
        pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        pill.setTypeface(null, Typeface.BOLD);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(dp(12), dp(4), dp(12), dp(4));

        GradientDrawable bg = new GradientDrawable();
        // A 15 dp radius on a 30 dp tall pill gives fully round ends; on the 34 dp MREC pills the
        // ends are slightly flatter.
        bg.setCornerRadius(dp(15));
        bg.setColor(Color.parseColor("#2196F3"));
        pill.setBackground(bg);

        return pill;
    }

    private void addToActivity(View view) {
        // addContentView adds the view to the activity's content frame above what is already
        // there, so a newer overlay draws over an older one that overlaps it.
        activity.addContentView(view, view.getLayoutParams());
    }

    private void removeView(String key) {
        // remove returns null for an unknown key, so hiding an empty position does nothing.
        ViewHolder vh = activeViews.remove(key);
        if (vh != null) {
            if (vh.refreshTimer != null) vh.refreshTimer.cancel();
            if (vh.mediaPlayer != null) {
                // Player exceptions are ignored so the container is still detached below. stop
                // throws in the error state, so release has its own try.
                try { vh.mediaPlayer.stop(); } catch (Exception e) {}
                try { vh.mediaPlayer.release(); } catch (Exception e) {}
            }
            // The parent check lets a container that was never attached, or was already detached,
            // leave the map without error.
            if (vh.container != null && vh.container.getParent() != null) {
                ((ViewGroup) vh.container.getParent()).removeView(vh.container);
            }
        }
    }

    private void removeAllByPrefix(String prefix) {
        // Iterates over a copy of the keys because removeView deletes from activeViews, which
        // would break iteration over the live key set.
        for (String key : new ArrayList<>(activeViews.keySet())) {
            if (key.startsWith(prefix)) removeView(key);
        }
    }

    /**
     * Returns 0 below API 28 and also when the decor view has no root insets yet, which is the
     * case before it is attached.
     */
    private int getTopSafeInset() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (activity.getWindow().getDecorView() != null
                && activity.getWindow().getDecorView().getRootWindowInsets() != null) {
                DisplayCutout cutout = activity.getWindow().getDecorView()
                    .getRootWindowInsets().getDisplayCutout();
                if (cutout != null) return cutout.getSafeInsetTop();
            }
        }
        return 0;
    }

    /**
     * Same lookup as the top inset, used for the Bottom placements.
     */
    private int getBottomSafeInset() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (activity.getWindow().getDecorView() != null
                && activity.getWindow().getDecorView().getRootWindowInsets() != null) {
                DisplayCutout cutout = activity.getWindow().getDecorView()
                    .getRootWindowInsets().getDisplayCutout();
                if (cutout != null) return cutout.getSafeInsetBottom();
            }
        }
        return 0;
    }

    /**
     * Converts with the current display density and truncates: at density 2.625, dp(50) is 131.25
     * and becomes 131 px.
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dp, activity.getResources().getDisplayMetrics());
    }

    /**
     * Any failure, such as no app able to handle the link, is logged and swallowed so a bad URL
     * does not crash the click.
     */
    private void openUrl(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.e("LanviTec", "Failed to open URL: " + e.getMessage());
        }
    }

    /**
     * A null messageId is sent as an empty string.
     */
    private void sendMessage(String method, String messageId) {
        if (gameObjectName != null) {
            UnityPlayer.UnitySendMessage(gameObjectName, method, messageId != null ? messageId : "");
        }
    }

    /**
     * Per-key state: container is what removeView detaches, mediaPlayer is set only by the video
     * MREC, and wasVisible carries the hideAllTemporary mark until restoreAll clears it.
     */
    private static class ViewHolder {
        FrameLayout container;
        MediaPlayer mediaPlayer;
        Timer refreshTimer;
        boolean isVideo;
        boolean wasVisible;
    }
}
