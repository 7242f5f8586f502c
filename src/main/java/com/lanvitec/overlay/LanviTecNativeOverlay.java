/*
 * Shows full-screen image or video ads as a native view layer over the current Unity activity, and
 * reports each stage back to a named Unity game object through UnitySendMessage. The public show,
 * dismiss, pause and resume calls post their work to the main looper. There, createOverlay tears
 * down any earlier overlay and builds a fresh view tree, and the show methods then set up the
 * close, skip, CTA and reward-countdown controls from their delay arguments. Video playback
 * follows the SurfaceView holder callbacks: surfaceCreated starts or resumes a MediaPlayer, and
 * onPrepared sizes the surface and starts playback. Completion, or a close or skip tap during
 * playback, switches to an end card with a companion image and a three-second timer before the
 * close button returns. All state lives in fields of one lazily created instance, so initialize
 * must run before any other public call, and dismissInternal resets that state.
 */
package com.lanvitec.overlay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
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
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.File;

/**
 * Registers itself as the callback of the video SurfaceView's holder, so surface lifecycle events
 * drive when the MediaPlayer is created, reattached or paused.
 */
public class LanviTecNativeOverlay implements SurfaceHolder.Callback {

    private static LanviTecNativeOverlay instance;

    /**
     * Creates the instance on first call; it has no activity or handler until initialize runs.
     */
    public static LanviTecNativeOverlay getInstance() {
        if (instance == null) {
            instance = new LanviTecNativeOverlay();
        }
        return instance;
    }

    /**
     * Captured once in initialize; the overlay is always attached to this activity, even if Unity
     * later switches activities.
     */
    private Activity activity;
    private Handler mainHandler;
    /**
     * While this is null, sendMessage drops every event.
     */
    private String gameObjectName;

    /**
     * Non-null only between createOverlay and dismissInternal; dismissInternal detaches it from
     * its parent before clearing it.
     */
    private FrameLayout rootOverlay;

    // Content layers
    private ImageView imageView;
    private FrameLayout videoContainer;
    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private TextView loadingLabel;

    // UI elements
    private TextView closeButton;
    private TextView skipButton;
    private TextView ctaButton;
    private TextView countdownLabel;

    // Timers
    private CountDownTimer closeTimer;
    private CountDownTimer skipTimer;
    private CountDownTimer rewardTimer;
    private CountDownTimer endCardTimer;

    // State
    private boolean isShowing;
    private boolean isVideoAd;
    private boolean isOnEndCard;
    private String currentCtaText;
    private boolean ctaIsEmpty;
    private String currentVideoPath;
    private boolean isPlaying;
    private boolean isPrepared;
    private int savedPosition;
    private boolean pendingRewardTimerFromVideo;
    private int videoWidth;
    private int videoHeight;

    /**
     * Must run before any other public method, because each of them posts to mainHandler, which
     * stays null until this line sets it.
     */
    public void initialize(String gameObjectName) {
        this.gameObjectName = gameObjectName;
        this.activity = UnityPlayer.currentActivity;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Delay arguments are in seconds. For close and skip, a negative value hides the control, zero
     * shows its end state at once, and a positive value waits that long. A positive rewardTimerSec
     * shows a countdown that reports the reward when it ends.
     */
    public void showImageAd(final String imagePath, final String ctaText,
                            final float closeDelaySec, final float skipDelaySec,
                            final float rewardTimerSec, final boolean showCta) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    createOverlay();

                    isVideoAd = false;
                    currentVideoPath = null;

                    // Decodes the full file on the main thread; a missing or unreadable file
                    // returns null rather than throwing.
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    if (bitmap == null) {
                        // Returns before any control is set up or isShowing is set, so
                        // OnNativeAdShown is never sent for a failed image.
                        sendMessage("OnNativeAdError", "Failed to load image: " + imagePath);
                        return;
                    }

                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    videoContainer.setVisibility(View.GONE);
                    loadingLabel.setVisibility(View.GONE);

                    // Kept so that showEndCard can rebuild the CTA with the same text.
                    currentCtaText = ctaText;
                    setupCtaButton(ctaText, showCta);
                    setupCloseButton(closeDelaySec);
                    setupSkipButton(skipDelaySec);
                    // Zero or negative values start no countdown for image ads.
                    if (rewardTimerSec > 0) {
                        startRewardTimer(rewardTimerSec);
                    }

                    isShowing = true;
                    sendMessage("OnNativeAdShown", "image");

                } catch (Exception e) {
                    sendMessage("OnNativeAdError", e.getMessage());
                }
            }
        });
    }

    /**
     * Null when the caller passed null or an empty path; showEndCard then shows no companion
     * image.
     */
    private String currentCompanionImagePath;

    /**
     * Does not start playback itself. Making videoContainer visible lets the SurfaceView create
     * its surface, and surfaceCreated then builds the player. A rewardTimerSec of -2 or less
     * defers the countdown until onPrepared knows the video's length; values between -2 and 0
     * start no countdown.
     */
    public void showVideoAd(final String videoPath, final String companionImagePath,
                            final String ctaText, final float closeDelaySec,
                            final float skipDelaySec, final float rewardTimerSec,
                            final boolean showCta) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    createOverlay();

                    isVideoAd = true;
                    currentVideoPath = videoPath;
                    currentCompanionImagePath = (companionImagePath != null && !companionImagePath.isEmpty()) ? companionImagePath : null;
                    // Makes the new video start from its beginning, not from a position saved
                    // during an earlier ad.
                    savedPosition = 0;

                    Log.d("LanviTec", "showVideoAd: videoPath=" + videoPath);
                    Log.d("LanviTec", "showVideoAd: companionImagePath input='" + companionImagePath + "'");
                    Log.d("LanviTec", "showVideoAd: stored companionPath=" + currentCompanionImagePath);

                    imageView.setVisibility(View.GONE);
                    videoContainer.setVisibility(View.VISIBLE);
                    // Stays visible until onPrepared or the error listener hides it.
                    loadingLabel.setVisibility(View.VISIBLE);

                    currentCtaText = ctaText;
                    setupCtaButton(ctaText, showCta);
                    setupCloseButton(closeDelaySec);
                    setupSkipButton(skipDelaySec);
                    if (rewardTimerSec > 0) {
                        startRewardTimer(rewardTimerSec);
                    } else if (rewardTimerSec <= -2) {
                        // Read and cleared in onPrepared. For example, -2 with a 30,500 ms video
                        // gives a 30.5 s countdown.
                        pendingRewardTimerFromVideo = true;
                    }

                    isShowing = true;
                    sendMessage("OnNativeAdShown", "video");

                } catch (Exception e) {
                    sendMessage("OnNativeAdError", e.getMessage());
                }
            }
        });
    }

    /**
     * Closes without sending OnNativeAdClosed; only taps on close or skip report that event.
     */
    public void dismiss() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissInternal();
            }
        });
    }

    /**
     * Cancels every timer so no pending onFinish touches views after the overlay is gone. It also
     * stops the CTA pulse and releases the player. Every step checks for null, so calling it with
     * nothing showing has no effect, which lets createOverlay call it unconditionally.
     */
    private void dismissInternal() {
        isShowing = false;
        isVideoAd = false;
        isOnEndCard = false;
        pendingRewardTimerFromVideo = false;
        currentVideoPath = null;
        currentCompanionImagePath = null;
        savedPosition = 0;

        if (closeTimer != null) { closeTimer.cancel(); closeTimer = null; }
        if (skipTimer != null) { skipTimer.cancel(); skipTimer = null; }
        if (rewardTimer != null) { rewardTimer.cancel(); rewardTimer = null; }
        if (endCardTimer != null) { endCardTimer.cancel(); endCardTimer = null; }
        if (ctaButton != null) { ctaButton.clearAnimation(); }
        releaseMediaPlayer();

        if (rootOverlay != null) {
            if (rootOverlay.getParent() != null) {
                ((ViewGroup) rootOverlay.getParent()).removeView(rootOverlay);
            }
        }
        rootOverlay = null;
    }

    /**
     * Errors from stop or release are swallowed, since MediaPlayer throws IllegalStateException in
     * some states. The field is cleared either way.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        // Cleared even when there was no player, so later pause, resume and surface callbacks
        // treat playback as not ready.
        isPrepared = false;
        isPlaying = false;
    }

    /**
     * Records whether playback was running, so that resumeVideo restarts only a video that was
     * actually playing.
     */
    public void pauseVideo() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A pause while the video is still preparing holds the start in onPrepared until
                // resumeVideo.
                pausedWhilePreparing = mediaPlayer != null && !isPrepared;
                if (mediaPlayer == null || !isPrepared) return;
                wasPlayingBeforePause = isPlaying;
                if (isPlaying) {
                    // Also used by surfaceCreated if the surface is recreated while paused.
                    savedPosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.pause();
                    isPlaying = false;
                }
            }
        });
    }

    /**
     * Also set by surfaceDestroyed and onPrepared; resumeVideo reads it to decide whether to call
     * start.
     */
    private boolean wasPlayingBeforePause;
    /**
     * Checked in onPrepared: when set, onPrepared marks the video as wanting to play but does not
     * start it.
     */
    private boolean pausedWhilePreparing;

    /**
     * Clears any hold from a pause during preparation. If the player is still preparing,
     * onPrepared will then start normally; if it is already prepared, playback restarts only when
     * it was playing before the pause.
     */
    public void resumeVideo() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pausedWhilePreparing = false;
                // On the end card or after dismissal the player has been released, so nothing is
                // restarted.
                if (!isShowing || !isVideoAd || isOnEndCard) return;
                if (mediaPlayer == null || !isPrepared) return;
                if (wasPlayingBeforePause) {
                    mediaPlayer.start();
                    isPlaying = true;
                }
            }
        });
    }

    // ========== Safe area insets ==========

    private int getTopSafeInset() {
        // DisplayCutout exists only from API 28. Earlier versions, and windows whose insets are
        // not yet available, get 0, so margins fall back to the fixed dp padding alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decor = activity.getWindow().getDecorView();
            if (decor != null && decor.getRootWindowInsets() != null) {
                DisplayCutout cutout = decor.getRootWindowInsets().getDisplayCutout();
                if (cutout != null) return cutout.getSafeInsetTop();
            }
        }
        return 0;
    }

    /**
     * Same lookup as the top inset, for the bottom edge; the CTA margin uses it.
     */
    private int getBottomSafeInset() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decor = activity.getWindow().getDecorView();
            if (decor != null && decor.getRootWindowInsets() != null) {
                DisplayCutout cutout = decor.getRootWindowInsets().getDisplayCutout();
                if (cutout != null) return cutout.getSafeInsetBottom();
            }
        }
        return 0;
    }

    /**
     * Same lookup for the left edge; only the countdown label uses it.
     */
    private int getLeftSafeInset() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decor = activity.getWindow().getDecorView();
            if (decor != null && decor.getRootWindowInsets() != null) {
                DisplayCutout cutout = decor.getRootWindowInsets().getDisplayCutout();
                if (cutout != null) return cutout.getSafeInsetLeft();
            }
        }
        return 0;
    }

    /**
     * Same lookup for the right edge; the close, skip and CTA buttons use it.
     */
    private int getRightSafeInset() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decor = activity.getWindow().getDecorView();
            if (decor != null && decor.getRootWindowInsets() != null) {
                DisplayCutout cutout = decor.getRootWindowInsets().getDisplayCutout();
                if (cutout != null) return cutout.getSafeInsetRight();
            }
        }
        return 0;
    }

    // ========== Overlay creation ==========

    private void createOverlay() {
        // Guarantees that only one overlay is attached at a time: a new show replaces any ad
        // already on screen.
        dismissInternal();

        // Each edge gets the cutout inset plus fixed padding. For example, an 80 px top cutout at
        // density 2.0 gives 80 + 24 = 104 px, and the close button's top margin is then 104 + 16 =
        // 120 px.
        int topInset = getTopSafeInset() + dp(12);
        int bottomInset = getBottomSafeInset() + dp(12);
        int leftInset = getLeftSafeInset() + dp(8);
        int rightInset = getRightSafeInset() + dp(8);

        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;

        // Root overlay
        rootOverlay = new FrameLayout(activity);
        rootOverlay.setBackgroundColor(Color.BLACK);

        // Content layers
        imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setVisibility(View.GONE);
        // Children are drawn in the order added, so the content layers added first sit beneath the
        // labels and buttons added later.
        rootOverlay.addView(imageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        videoContainer = new FrameLayout(activity);
        videoContainer.setVisibility(View.GONE);
        rootOverlay.addView(videoContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Surface view for video
        surfaceView = new SurfaceView(activity);
        // surfaceCreated fires only once the SurfaceView is attached and visible. Image ads keep
        // videoContainer GONE, so they never create a surface or a player.
        surfaceView.getHolder().addCallback(this);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceParams.gravity = Gravity.CENTER;
        videoContainer.addView(surfaceView, surfaceParams);

        // Loading label
        loadingLabel = createPillLabel("Loading...", 20);
        loadingLabel.setVisibility(View.GONE);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        loadingParams.gravity = Gravity.CENTER;
        rootOverlay.addView(loadingLabel, loadingParams);

        // Close button (top-right)
        closeButton = createRoundButton("\u2715", 18);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During video playback a close tap counts as a skip and leads to the end card; on
                // an image ad or on the end card it closes the overlay.
                if (isVideoAd && !isOnEndCard) {
                    sendMessage("OnNativeAdSkipped", "");
                    showEndCard();
                } else {
                    sendMessage("OnNativeAdClosed", "");
                    dismissInternal();
                }
            }
        });
        // Fixed 36 dp square, matching the minimum size set in createRoundButton.
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(36), dp(36));
        closeParams.gravity = Gravity.TOP | Gravity.END;
        // The right margin adds 12 dp to rightInset, which already includes 8 dp. With no cutout
        // at density 3.0 that is 36 + 24 = 60 px.
        closeParams.setMargins(0, topInset + dp(8), dp(12) + rightInset, 0);
        rootOverlay.addView(closeButton, closeParams);

        // Skip button (top-right, below close)
        skipButton = createPillButton("Skip \u25b8", 14);
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVideoAd && !isOnEndCard) {
                    sendMessage("OnNativeAdSkipped", "");
                    showEndCard();
                } else {
                    sendMessage("OnNativeAdClosed", "");
                    dismissInternal();
                }
            }
        });
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(32));
        skipParams.gravity = Gravity.TOP | Gravity.END;
        // The 48 dp top offset puts the skip pill just under the close button, which starts at 8
        // dp and is 36 dp tall.
        skipParams.setMargins(0, topInset + dp(48), dp(12) + rightInset, 0);
        rootOverlay.addView(skipButton, skipParams);

        // CTA button (bottom-right)
        ctaButton = createCtaButton("Install");
        ctaButton.setVisibility(View.GONE);
        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reports the tap; nothing here opens a link or leaves the app.
                sendMessage("OnNativeAdCtaClicked", "");
            }
        });
        FrameLayout.LayoutParams ctaParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(44));
        ctaParams.gravity = Gravity.BOTTOM | Gravity.END;
        // Bottom-right, lifted by the bottom cutout inset plus padding so it clears gesture or
        // cutout areas.
        ctaParams.setMargins(0, 0, dp(12) + rightInset, dp(12) + bottomInset);
        rootOverlay.addView(ctaButton, ctaParams);

        // Countdown label (top-left)
        countdownLabel = createPillLabel("", 14);
        countdownLabel.setVisibility(View.GONE);
        FrameLayout.LayoutParams countdownParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        countdownParams.gravity = Gravity.TOP | Gravity.START;
        // The top offset matches the close button's, so the countdown sits level with it on the
        // opposite side.
        countdownParams.setMargins(dp(12) + leftInset, topInset + dp(8), 0, 0);
        rootOverlay.addView(countdownLabel, countdownParams);

        // Add root overlay to activity
        activity.addContentView(rootOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    // ========== UI Setup ==========

    private void setupCloseButton(float delay) {
        if (delay < 0) {
            closeButton.setVisibility(View.GONE);
        } else if (delay == 0) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
            closeTimer = new CountDownTimer((long)(delay * 1000), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {}

                @Override
                public void onFinish() {
                    // Guards against the overlay having been closed while the timer ran.
                    if (isShowing) {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                }
            };
            closeTimer.start();
        }
    }

    /**
     * Runs after setupCloseButton, so a zero skip delay shows the close button even when the close
     * delay was negative. A positive delay shows a dimmed, disabled pill whose text counts down
     * and is then replaced by the close button.
     */
    private void setupSkipButton(float delay) {
        if (delay < 0) {
            skipButton.setVisibility(View.GONE);
        } else if (delay == 0) {
            skipButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
        } else {
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setEnabled(false);
            skipButton.setAlpha(0.7f);
            skipTimer = new CountDownTimer((long)(delay * 1000), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Adds one so the label never shows 0. For example, a 5 s timer ticks first at
                    // about 4999 ms left, which reads as 5s.
                    int seconds = (int)(millisUntilFinished / 1000) + 1;
                    skipButton.setText(seconds + "s");
                }

                @Override
                public void onFinish() {
                    if (isShowing) {
                        skipButton.setVisibility(View.GONE);
                        closeButton.setVisibility(View.VISIBLE);
                    }
                }
            };
            skipTimer.start();
        }
    }

    /**
     * With empty or null text, the CTA button stays hidden and a tap anywhere on the overlay not
     * taken by a child view counts as a CTA click. With text, the overlay-wide listener is removed
     * and showCta decides whether the button appears.
     */
    private void setupCtaButton(String ctaText, boolean showCta) {
        ctaIsEmpty = (ctaText == null || ctaText.isEmpty());

        if (ctaIsEmpty) {
            ctaButton.setVisibility(View.GONE);
            rootOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage("OnNativeAdCtaClicked", "");
                }
            });
        } else {
            rootOverlay.setOnClickListener(null);
            // Needed because setOnClickListener makes a view clickable and passing null does not
            // undo that, so the root would otherwise still swallow taps.
            rootOverlay.setClickable(false);

            ctaButton.setText(ctaText);
            if (showCta) {
                ctaButton.setVisibility(View.VISIBLE);
                startCtaPulse();
            } else {
                ctaButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scales between 100 and 106 percent around the button's centre, 600 ms each way, forever;
     * dismissInternal stops it through clearAnimation.
     */
    private void startCtaPulse() {
        ScaleAnimation pulse = new ScaleAnimation(1.0f, 1.06f, 1.0f, 1.06f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(600);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        ctaButton.startAnimation(pulse);
    }

    /**
     * The label counts down with the same plus-one rounding as the skip timer, reading Close in 5s
     * at the start of a 5 s timer. When it finishes, the reward is reported and the close button
     * revealed; showEndCard may report the reward sooner by cancelling this timer.
     */
    private void startRewardTimer(float duration) {
        countdownLabel.setVisibility(View.VISIBLE);
        rewardTimer = new CountDownTimer((long)(duration * 1000), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int)(millisUntilFinished / 1000) + 1;
                countdownLabel.setText("Close in " + seconds + "s");
            }

            @Override
            public void onFinish() {
                // A finished timer is cleared so showEndCard does not report its reward again.
                rewardTimer = null;
                countdownLabel.setVisibility(View.GONE);
                if (isShowing) {
                    sendMessage("OnNativeRewardEarned", "");
                    closeButton.setVisibility(View.VISIBLE);
                }
            }
        };
        rewardTimer.start();
    }

    /**
     * Entered from a close or skip tap during playback, or from video completion. Setting
     * isOnEndCard makes later close and skip taps close the overlay, and stops surfaceCreated and
     * resumeVideo from restarting the released player.
     */
    private void showEndCard() {
        Log.d("LanviTec", "showEndCard called. isShowing=" + isShowing);
        if (!isShowing) return;
        isOnEndCard = true;

        // Hide the video area
        videoContainer.setVisibility(View.GONE);

        // Release media player
        releaseMediaPlayer();

        // Display companion image if available
        Log.d("LanviTec", "showEndCard: companionPath=" + currentCompanionImagePath);
        // When decoding fails, the image layer stays hidden and the end card shows only the black
        // background and its controls.
        if (currentCompanionImagePath != null && !currentCompanionImagePath.isEmpty()) {
            File f = new File(currentCompanionImagePath);
            Log.d("LanviTec", "showEndCard: file exists=" + f.exists() + " length=" + f.length() + " canRead=" + f.canRead());
            Bitmap bitmap = BitmapFactory.decodeFile(currentCompanionImagePath);
            Log.d("LanviTec", "showEndCard: bitmap=" + (bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "NULL"));
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
                Log.d("LanviTec", "showEndCard: companion image displayed");
            } else {
                Log.w("LanviTec", "showEndCard: BitmapFactory.decodeFile returned null for: " + currentCompanionImagePath);
            }
        } else {
            Log.d("LanviTec", "showEndCard: no companion image path set");
        }

        // Show CTA if available
        setupCtaButton(currentCtaText, true);

        // Hide video-specific UI
        closeButton.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);

        // Cancel all video timers, report reward complete
        if (rewardTimer != null) {
            rewardTimer.cancel();
            rewardTimer = null;
            sendMessage("OnNativeRewardEarned", "");
        }
        if (closeTimer != null) {
            closeTimer.cancel();
            closeTimer = null;
        }
        if (skipTimer != null) {
            skipTimer.cancel();
            skipTimer = null;
        }

        // End card display timer (3s countdown)
        endCardTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int)(millisUntilFinished / 1000) + 1;
                countdownLabel.setText(seconds + "s");
                countdownLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                if (isShowing) {
                    countdownLabel.setVisibility(View.GONE);
                    closeButton.setVisibility(View.VISIBLE);
                }
            }
        };
        endCardTimer.start();
    }

    // ========== SurfaceHolder.Callback ==========

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!isShowing || !isVideoAd || currentVideoPath == null || isOnEndCard) return;
        if (mediaPlayer != null && isPrepared) {
            mediaPlayer.setDisplay(holder);
            if (savedPosition > 0) {
                mediaPlayer.seekTo(savedPosition);
            }
            mediaPlayer.start();
            isPlaying = true;
            loadingLabel.setVisibility(View.GONE);
        } else {
            startMediaPlayer(currentVideoPath, holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        adjustVideoAspect();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null && isPrepared) {
            try {
                savedPosition = mediaPlayer.getCurrentPosition();
                wasPlayingBeforePause = isPlaying;
                if (isPlaying) {
                    mediaPlayer.pause();
                    isPlaying = false;
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Builds a new player for a local file and prepares it asynchronously. The listeners run on
     * the main thread that created the player, so they may touch views directly. Any exception
     * during setup is reported as OnNativeAdError.
     */
    private void startMediaPlayer(String videoPath, SurfaceHolder holder) {
        try {
            releaseMediaPlayer();

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(activity, Uri.fromFile(new File(videoPath)));
            mediaPlayer.setDisplay(holder);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    isPrepared = true;
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();
                    // Scale to fit the aspect-fit surface size computed in adjustVideoAspect.
                    try { mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT); } catch (Exception ignored) {}
                    adjustVideoAspect();
                    loadingLabel.setVisibility(View.GONE);

                    // If deferred reward timer was requested, start from video duration
                    if (pendingRewardTimerFromVideo) {
                        pendingRewardTimerFromVideo = false;
                        // getDuration is in milliseconds, so 30500 becomes 30.5 s. An unknown
                        // duration, which is zero or negative, starts no countdown.
                        float videoDuration = mp.getDuration() / 1000f;
                        Log.d("LanviTec", "Starting reward timer from video duration: " + videoDuration + "s");
                        if (videoDuration > 0) {
                            startRewardTimer(videoDuration);
                        }
                    }

                    // Continues from an earlier saved position when one exists; after showVideoAd
                    // reset it to 0, playback starts at the beginning.
                    if (savedPosition > 0) {
                        mp.seekTo(savedPosition);
                    }
                    if (pausedWhilePreparing) {
                        // Marks the video as playing so that the later resumeVideo call starts it.
                        wasPlayingBeforePause = true;
                    } else {
                        mp.start();
                        isPlaying = true;
                    }

                    // Sent after playback has started, or after it was held by a pause.
                    sendMessage("OnNativeVideoPrepared", "");
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isPlaying = false;
                    sendMessage("OnNativeVideoComplete", "");
                    showEndCard();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    isPlaying = false;
                    loadingLabel.setVisibility(View.GONE);
                    sendMessage("OnNativeAdError", "MediaPlayer error: " + what + "/" + extra);
                    return true;
                }
            });

            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            sendMessage("OnNativeAdError", e.getMessage());
        }
    }

    /**
     * Sizes the surface to the largest rectangle with the video's aspect ratio that fits the
     * container, centred. For example, 1920x1080 video in a 1080x2340 container is wider, so the
     * surface becomes 1080x607. 1080x1920 video in a 2340x1080 container becomes 607x1080.
     */
    private void adjustVideoAspect() {
        if (surfaceView == null || videoContainer == null) return;
        // Both dimensions are 0 until a player reports them in onPrepared, so early surfaceChanged
        // calls do nothing.
        if (videoWidth == 0 || videoHeight == 0) return;

        int containerWidth = videoContainer.getWidth();
        int containerHeight = videoContainer.getHeight();
        // Before the first layout pass the container has no size, so the method posts itself to
        // retry once layout has run.
        if (containerWidth == 0 || containerHeight == 0) {
            videoContainer.post(new Runnable() {
                @Override
                public void run() {
                    adjustVideoAspect();
                }
            });
            return;
        }

        float videoAspect = (float) videoWidth / (float) videoHeight;
        float containerAspect = (float) containerWidth / (float) containerHeight;

        int newWidth, newHeight;
        if (videoAspect > containerAspect) {
            newWidth = containerWidth;
            newHeight = (int) (containerWidth / videoAspect);
        } else {
            newHeight = containerHeight;
            newWidth = (int) (containerHeight * videoAspect);
        }

        Log.d("LanviTec", "adjustVideoAspect: video=" + videoWidth + "x" + videoHeight +
                " container=" + containerWidth + "x" + containerHeight +
                " final=" + newWidth + "x" + newHeight);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, newHeight);
        params.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(params);
    }

    /**
     * True from a successful show call until dismissInternal runs; it stays false when an image
     * fails to decode.
     */
    public boolean getIsShowing() {
        return isShowing;
    }

    // ========== UI helpers ==========

    private TextView createLabel(String text, int textSizeSp, int color) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    /**
     * White text on a rounded black background with alpha 180 of 255, so the ad shows through
     * slightly.
     */
    private TextView createPillLabel(String text, int textSizeSp) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        label.setGravity(Gravity.CENTER);
        label.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        bg.setColor(Color.argb(180, 0, 0, 0));
        label.setBackground(bg);
        return label;
    }

    /**
     * Oval background; with the equal width and height set in createOverlay it draws as a circle.
     */
    private TextView createRoundButton(String text, int textSizeSp) {
        TextView btn = new TextView(activity);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        btn.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.argb(180, 0, 0, 0));
        btn.setBackground(bg);
        btn.setClickable(true);
        btn.setMinimumWidth(dp(36));
        btn.setMinimumHeight(dp(36));
        return btn;
    }

    /**
     * Rounded pill with a 20 dp radius, used for the skip control; its text is overwritten by the
     * countdown ticks.
     */
    private TextView createPillButton(String text, int textSizeSp) {
        TextView btn = new TextView(activity);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(12), dp(4), dp(12), dp(4));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(20));
        bg.setColor(Color.argb(180, 0, 0, 0));
        btn.setBackground(bg);
        btn.setClickable(true);
        return btn;
    }

    /**
     * Bold 16 sp text with a 4 dp elevation, so it casts a shadow above the content layers.
     */
    private TextView createCtaButton(String text) {
        TextView btn = new TextView(activity);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btn.setTypeface(null, android.graphics.Typeface.BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(24), dp(8), dp(24), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(24));
        bg.setColor(Color.parseColor("#2196F3"));
        btn.setBackground(bg);
        btn.setClickable(true);
        btn.setElevation(dp(4));
        return btn;
    }

    /**
     * Converts dp to pixels for the current density, truncating the fraction. For example, at
     * density 2.75, dp(12) is 33 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }

    /**
     * Does nothing until initialize has set a target object. Null data, such as a null exception
     * message, is sent as an empty string.
     */
    private void sendMessage(String method, String data) {
        if (gameObjectName != null) {
            UnityPlayer.UnitySendMessage(gameObjectName, method, data != null ? data : "");
        }
    }
}
