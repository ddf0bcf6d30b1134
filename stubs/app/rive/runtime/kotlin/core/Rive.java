package app.rive.runtime.kotlin.core;

import android.content.Context;

/**
 * Stand-in for the Rive Android runtime (a native renderer not served here): the process-wide
 * entry point. There is no native library to load, so init only checks its arguments.
 */
public final class Rive {
    public static final Rive INSTANCE = new Rive();

    private Rive() {
    }

    public void init(Context context, RendererType rendererType) {
        if (context == null || rendererType == null) {
            throw new IllegalArgumentException("context and renderer type are required");
        }
    }
}
