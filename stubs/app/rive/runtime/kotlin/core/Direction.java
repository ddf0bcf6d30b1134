package app.rive.runtime.kotlin.core;

/** Stand-in for the Rive Android runtime (a native renderer not served here): play direction. */
public enum Direction {
    AUTO
}
