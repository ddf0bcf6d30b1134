package androidx.lifecycle;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for androidx.lifecycle's ViewTreeLifecycleOwner (lifecycle-runtime is not served
 * here): records the LifecycleOwner for a view tree's root. Both sides are held weakly, so the
 * record never keeps a view or its owner alive.
 */
public final class ViewTreeLifecycleOwner {
    private static final Map<View, WeakReference<LifecycleOwner>> OWNERS = new WeakHashMap<>();

    private ViewTreeLifecycleOwner() {
    }

    public static void set(View view, LifecycleOwner owner) {
        synchronized (OWNERS) {
            if (owner == null) OWNERS.remove(view);
            else OWNERS.put(view, new WeakReference<>(owner));
        }
    }
}
