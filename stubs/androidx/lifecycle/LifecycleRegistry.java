package androidx.lifecycle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for androidx.lifecycle's LifecycleRegistry (lifecycle-runtime is not served here; the
 * Lifecycle base class comes from the real lifecycle-common). The state follows the events
 * handled, and every observer is walked one event at a time up or down to the new state:
 * LifecycleEventObserver gets onStateChanged, DefaultLifecycleObserver its matching callback.
 * Observers added later are first brought up to the current state.
 */
public class LifecycleRegistry extends Lifecycle {
    private final WeakReference<LifecycleOwner> owner;
    private final Map<LifecycleObserver, State> observers = new LinkedHashMap<>();
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner provider) {
        owner = new WeakReference<>(provider);
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (observers.containsKey(observer)) return;
        observers.put(observer, state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        sync(observer);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    public void handleLifecycleEvent(Event event) {
        State next = event.getTargetState();
        if (next == state) return;
        state = next;
        // Observers may add or remove observers while being told; each is checked before use.
        for (LifecycleObserver observer : new ArrayList<>(observers.keySet())) {
            sync(observer);
        }
    }

    private void sync(LifecycleObserver observer) {
        State observed;
        while ((observed = observers.get(observer)) != null && observed != state) {
            Event event = observed.compareTo(state) < 0
                    ? Event.upFrom(observed) : Event.downFrom(observed);
            if (event == null) {
                observers.put(observer, state);
                return;
            }
            observers.put(observer, event.getTargetState());
            dispatch(observer, event);
        }
    }

    private void dispatch(LifecycleObserver observer, Event event) {
        LifecycleOwner source = owner.get();
        if (source == null) return;
        if (observer instanceof DefaultLifecycleObserver) {
            DefaultLifecycleObserver callbacks = (DefaultLifecycleObserver) observer;
            switch (event) {
                case ON_CREATE: callbacks.onCreate(source); break;
                case ON_START: callbacks.onStart(source); break;
                case ON_RESUME: callbacks.onResume(source); break;
                case ON_PAUSE: callbacks.onPause(source); break;
                case ON_STOP: callbacks.onStop(source); break;
                case ON_DESTROY: callbacks.onDestroy(source); break;
                default: break;
            }
        }
        if (observer instanceof LifecycleEventObserver) {
            ((LifecycleEventObserver) observer).onStateChanged(source, event);
        }
    }
}
