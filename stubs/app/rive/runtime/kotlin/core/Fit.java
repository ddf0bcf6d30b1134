package app.rive.runtime.kotlin.core;

/** Stand-in for the Rive Android runtime (a native renderer not served here): artboard fit. */
public enum Fit {
    COVER
}
