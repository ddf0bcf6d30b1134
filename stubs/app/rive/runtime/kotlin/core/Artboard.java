package app.rive.runtime.kotlin.core;

/**
 * Stand-in for the Rive Android runtime (a native renderer not served here): the loaded artboard.
 * It has a view model instance only when the file was loaded with auto-binding.
 */
public class Artboard {
    private final ViewModelInstance viewModelInstance;

    public Artboard(ViewModelInstance viewModelInstance) {
        this.viewModelInstance = viewModelInstance;
    }

    /** Null when nothing is bound. */
    public ViewModelInstance getViewModelInstance() {
        return viewModelInstance;
    }
}
