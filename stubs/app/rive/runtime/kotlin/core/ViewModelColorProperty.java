package app.rive.runtime.kotlin.core;

/**
 * Stand-in for the Rive Android runtime (a native renderer not served here): a color property of
 * a view model instance, holding an ARGB value.
 */
public class ViewModelColorProperty {
    private int value;

    public void setValue(int value) {
        this.value = value;
    }
}
