package app.rive.runtime.kotlin;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.rive.runtime.kotlin.controllers.RiveFileController;
import app.rive.runtime.kotlin.core.Alignment;
import app.rive.runtime.kotlin.core.Direction;
import app.rive.runtime.kotlin.core.Fit;
import app.rive.runtime.kotlin.core.Loop;
import app.rive.runtime.kotlin.core.RendererType;

/**
 * Stand-in for the Rive Android runtime (a native renderer not served here): a view that draws
 * nothing and forwards playback to its RiveFileController, which reports the file's events. When
 * its context is a LifecycleOwner, the controller is released once that lifecycle is destroyed.
 */
public class RiveAnimationView extends View {
    private final RiveFileController controller = new RiveFileController();

    private RiveAnimationView(Builder builder) {
        super(builder.context);
        if (builder.context instanceof LifecycleOwner) {
            ((LifecycleOwner) builder.context).getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(LifecycleOwner owner) {
                    controller.release();
                }
            });
        }
    }

    public RiveFileController getController() {
        return controller;
    }

    /**
     * Loads the raw resource resId. Nothing is parsed; autoBind decides whether the artboard gets
     * a view model instance, and autoplay starts playback at once.
     */
    public void setRiveResource(int resId, String artboardName, String animationName,
                                String stateMachineName, boolean autoplay, boolean autoBind,
                                Fit fit, Alignment alignment, Loop loop) {
        controller.load(autoBind);
        if (autoplay) controller.play();
    }

    public void play(String animationName, Loop loop, Direction direction,
                     boolean isStateMachine, boolean settleInitialState) {
        controller.play();
    }

    public void pause() {
        controller.pause();
    }

    public void stop() {
        controller.stop();
    }

    public void setBooleanState(String stateMachineName, String inputName, boolean value) {
        controller.setBooleanState(inputName, value);
    }

    public void addEventListener(RiveFileController.RiveEventListener listener) {
        controller.addEventListener(listener);
    }

    public void removeEventListener(RiveFileController.RiveEventListener listener) {
        controller.removeEventListener(listener);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setRendererType(RendererType rendererType) {
            return this;
        }

        /** Playback starts through setRiveResource's autoplay or play, so this is not kept. */
        public Builder setAutoplay(boolean autoplay) {
            return this;
        }

        public Builder setShouldLoadCDNAssets(boolean shouldLoadCDNAssets) {
            return this;
        }

        public RiveAnimationView build() {
            return new RiveAnimationView(this);
        }
    }
}
