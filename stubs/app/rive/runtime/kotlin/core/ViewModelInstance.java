package app.rive.runtime.kotlin.core;

import app.rive.runtime.kotlin.core.errors.ViewModelException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Rive Android runtime (a native renderer not served here): a bound view model
 * instance. Properties are created on first lookup and keep their values; nothing is drawn.
 */
public class ViewModelInstance {
    private final Map<String, ViewModelColorProperty> colors = new HashMap<>();

    public ViewModelColorProperty getColorProperty(String path) throws ViewModelException {
        if (path == null || path.isEmpty()) {
            throw new ViewModelException("No color property at an empty path");
        }
        return colors.computeIfAbsent(path, key -> new ViewModelColorProperty());
    }
}
