package app.rive.runtime.kotlin.core;

/**
 * Stand-in for the Rive Android runtime (a native renderer not served here): an event reported by
 * a playing state machine, known by its name.
 */
public class RiveEvent {
    private final String name;

    public RiveEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
