/*
 * Shows a full-screen Dialog that hosts a Rive animation and serves as that view's LifecycleOwner,
 * moving its own LifecycleRegistry by hand. The constructor builds the view and forwards Rive
 * event names to a Consumer on the main looper. start loads the file, tints the view-model rings,
 * sets reduceMotion, configures the window, shows the dialog, attaches a FlashbackFrameProbe and
 * brings the lifecycle to RESUMED before playing. preparingDestination, ready and fadeOut stamp
 * probe phases as the flow advances, and pause and resume toggle playback. close tears everything
 * down once, and the released, paused and exit fields stop repeated calls and calls made after
 * close.
 */
package com.qualezo.fragio;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewTreeLifecycleOwner;

import app.rive.runtime.kotlin.RiveAnimationView;
import app.rive.runtime.kotlin.controllers.RiveFileController;
import app.rive.runtime.kotlin.core.Alignment;
import app.rive.runtime.kotlin.core.Direction;
import app.rive.runtime.kotlin.core.Fit;
import app.rive.runtime.kotlin.core.Loop;
import app.rive.runtime.kotlin.core.RendererType;
import app.rive.runtime.kotlin.core.Rive;
import app.rive.runtime.kotlin.core.ViewModelInstance;
import app.rive.runtime.kotlin.core.errors.ViewModelException;

import java.util.function.Consumer;

public final class FlashbackOverlay extends Dialog implements LifecycleOwner {
    /**
     * Guarded by the synchronized initializer, so Rive.init runs at most once per process however
     * many overlays are built.
     */
    private static boolean runtimeInitialized;

    private final Activity activity;
    private final RiveAnimationView animation;
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    /**
     * Main-looper handler that event delivery posts to; close clears its queue.
     */
    private final Handler callbacks = new Handler(Looper.getMainLooper());
    private final RiveFileController.RiveEventListener eventListener;
    /**
     * Null until start runs, so phase marks made before start are skipped.
     */
    private FlashbackFrameProbe frames;
    /**
     * Set once a fade has started; it blocks resume and a second fadeOut.
     */
    private ViewPropertyAnimator exit;
    private boolean paused;
    private boolean released;

    private static synchronized void initializeRuntime(Activity activity) {
        if (runtimeInitialized) return;
        // The application context is used, so the runtime does not hold on to this activity.
        Rive.INSTANCE.init(activity.getApplicationContext(), RendererType.Rive);
        runtimeInitialized = true;
    }

    public FlashbackOverlay(Activity activity, String label, Consumer<String> events) {
        super(activity);
        this.activity = activity;
        initializeRuntime(activity);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(activity);
        // Opaque background beneath the Rive view.
        root.setBackgroundColor(Color.WHITE);
        root.setFitsSystemWindows(false);
        // Lets lifecycle-aware code in the view tree find this dialog's registry instead of the
        // activity's.
        ViewTreeLifecycleOwner.set(root, this);
        setContentView(root);

        // The registry moves to CREATED before the view is built, because the view's context
        // reports this same lifecycle.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        // AnimationContext exposes this dialog's registry rather than the activity's, so the view
        // follows the overlay's lifecycle.
        animation = new RiveAnimationView.Builder(new AnimationContext(activity, lifecycle))
                .setRendererType(RendererType.Rive)
                .setAutoplay(false)
                .setShouldLoadCDNAssets(false)
                .build();
        animation.setContentDescription(label);
        animation.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Deliver Rive events on the main thread and ignore any that arrive after release.
        eventListener = event -> {
            String name = event.getName();
            // The name is read on the calling thread. The released check runs later on the main
            // thread, so events still queued at close are dropped.
            callbacks.post(() -> {
                if (!released) events.accept(name);
            });
        };
        animation.addEventListener(eventListener);
        root.addView(animation, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    public void start() throws ViewModelException {
        animation.setRiveResource(
                R.raw.flashback,
                null,
                null,
                "Flashback",
                false,
                true,
                Fit.COVER,
                Alignment.CENTER,
                Loop.AUTO
        );
        // The active artboard may have no view model instance; then the rings keep their authored
        // colors.
        ViewModelInstance viewModel = animation.getController().getActiveArtboard().getViewModelInstance();
        if (viewModel != null) {
            // Tint ring0..ring4 from the base blue, lightening toward lower indices.
            for (int level = 0; level < 5; level++) {
                // fade is 0.68 for ring0 and falls by 0.17 per level to 0 for ring4.
                float fade = (4 - level) / 4f * 0.68f;
                int red = channel(0, fade);
                int green = channel(0x8C, fade);
                // Example for ring4 (fade 0): red 0, green round(0.7 × 140) = 98, blue round(0.7 ×
                // 254) = 178. For ring0, red alone becomes round(0.68 × 255) = 173.
                int blue = channel(0xFE, fade);
                viewModel.getColorProperty("ring" + level).setValue(Color.rgb(red, green, blue));
            }
        }
        // reduceMotion is true when system animator durations are turned off.
        animation.setBooleanState("Flashback", "reduceMotion", !ValueAnimator.areAnimatorsEnabled());

        Window window = getWindow();
        if (window != null) {
            // Strip the dialog's own background, padding and window animations.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setWindowAnimations(0);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Required for the status and navigation bar colors set below to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Fixed white system bars with dark icons over a full-screen layout.
            window.setStatusBarColor(Color.WHITE);
            window.setNavigationBarColor(Color.WHITE);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            );
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams parameters = window.getAttributes();
                // Lets content extend into short-edge display cutouts, matching the full-screen
                // layout flags.
                parameters.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(parameters);
            }
            // Stretches the dialog window over the whole screen rather than wrapping its content.
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
        }

        // The dialog is shown before the probe is built, so the probe measures the live window.
        show();
        frames = new FlashbackFrameProbe(activity, window);
        // The lifecycle reaches RESUMED before play starts, in the same START then RESUME order an
        // activity follows.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        animation.play("Flashback", Loop.AUTO, Direction.AUTO, true, true);
    }

    private int channel(int value, float fade) {
        // The channel is scaled to 70%, then blended toward white by fade.
        float flat = 0.7f * (value / 255f);
        return Math.round((fade + flat * (1f - fade)) * 255f);
    }

    public void preparingDestination() {
        // No released check is needed here: after close, the probe's mark returns without effect.
        if (frames != null) frames.mark(FlashbackFrameProbe.Phase.DESTINATION);
    }

    public void ready() {
        if (released) return;
        // REVEAL is stamped before the input flips, so frames drawn for the reveal are counted
        // under it.
        if (frames != null) frames.mark(FlashbackFrameProbe.Phase.REVEAL);
        animation.setBooleanState("Flashback", "ready", true);
    }

    public void pause() {
        if (released || paused) return;
        paused = true;
        animation.pause();
        // ON_PAUSE takes the registry down from RESUMED to STARTED after playback stops.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    public void resume() {
        // Refused once a fade has begun, so the paused animation is not restarted mid-fade.
        if (released || !paused || exit != null) return;
        paused = false;
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        animation.play("Flashback", Loop.AUTO, Direction.AUTO, true, true);
    }

    public void fadeOut(Runnable completed) {
        if (released || exit != null) return;
        if (frames != null) frames.mark(FlashbackFrameProbe.Phase.FADE);
        animation.pause();
        Window window = getWindow();
        // With no window or with animators disabled, completion runs at once and exit stays null.
        if (window == null || !ValueAnimator.areAnimatorsEnabled()) {
            completed.run();
            return;
        }
        exit = window.getDecorView().animate()
                .alpha(0f)
                .setDuration(280L)
                .setInterpolator(new DecelerateInterpolator(1.5f))
                // Fade through a hardware layer.
                .withLayer()
                // Report completion on the next animation frame after the fade ends.
                .withEndAction(() -> window.getDecorView().postOnAnimation(() -> {
                    if (!released) completed.run();
                }));
        exit.start();
    }

    public void close() {
        if (released) return;
        released = true;
        // The probe logs its summary from its own thread.
        if (frames != null) frames.close();
        if (exit != null) exit.cancel();
        // Pending event posts are removed; the released flag also covers any post that still runs.
        callbacks.removeCallbacksAndMessages(null);
        animation.removeEventListener(eventListener);
        // Stop the view before driving the lifecycle down.
        animation.stop();
        // Each lifecycle event moves the registry one state. These checks also cover close before
        // start, when the registry is only CREATED.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        }
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        }
        dismiss();
        // ON_DESTROY is sent last, after dismiss.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    private static final class AnimationContext extends ContextThemeWrapper implements LifecycleOwner {
        private final Lifecycle lifecycle;

        AnimationContext(Activity activity, Lifecycle lifecycle) {
            super(activity, 0);
            this.lifecycle = lifecycle;
        }

        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }
    }
}
