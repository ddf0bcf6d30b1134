package app.rive.runtime.kotlin.core.errors;

/**
 * Stand-in for the Rive Android runtime (a native renderer not served here): thrown when a view
 * model or one of its properties cannot be found.
 */
public class ViewModelException extends Exception {
    private static final long serialVersionUID = 1L;

    public ViewModelException(String message) {
        super(message);
    }
}
