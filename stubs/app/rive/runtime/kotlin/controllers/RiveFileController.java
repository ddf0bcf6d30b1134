package app.rive.runtime.kotlin.controllers;

import android.os.Handler;
import android.os.Looper;

import app.rive.runtime.kotlin.core.Artboard;
import app.rive.runtime.kotlin.core.RiveEvent;
import app.rive.runtime.kotlin.core.ViewModelInstance;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Rive Android runtime (a native renderer not served here): the controller
 * behind a RiveAnimationView. Nothing is rendered. The first play after a load reports "covered",
 * and the state machine input "ready" set to true reports "finished". Events are posted to the
 * main thread and sent to the listeners only while playing; pause and stop hold back the ones
 * not yet sent until the next play.
 */
public class RiveFileController {
    public interface RiveEventListener {
        void notifyEvent(RiveEvent event);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<RiveEventListener> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<String> pending = new ArrayDeque<>();
    private final Runnable deliver = this::deliverPending;
    private Artboard activeArtboard;
    private boolean playing;
    private boolean covered;
    private boolean finished;

    public Artboard getActiveArtboard() {
        return activeArtboard;
    }

    public void addEventListener(RiveEventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeEventListener(RiveEventListener listener) {
        listeners.remove(listener);
    }

    /** Replaces the loaded file. Events of the previous file that were not sent are dropped. */
    public void load(boolean autoBind) {
        halt();
        pending.clear();
        covered = false;
        finished = false;
        activeArtboard = new Artboard(autoBind ? new ViewModelInstance() : null);
    }

    public void play() {
        if (activeArtboard == null) return;
        playing = true;
        if (!covered) {
            covered = true;
            pending.add("covered");
        }
        schedule();
    }

    public void setBooleanState(String inputName, boolean value) {
        if (activeArtboard == null || finished || !value || !"ready".equals(inputName)) return;
        finished = true;
        pending.add("finished");
        schedule();
    }

    public void pause() {
        halt();
    }

    public void stop() {
        halt();
    }

    /** Drops listeners and every event not yet sent. */
    public void release() {
        halt();
        pending.clear();
        listeners.clear();
        activeArtboard = null;
    }

    private void halt() {
        playing = false;
        main.removeCallbacks(deliver);
    }

    private void schedule() {
        if (!playing || pending.isEmpty()) return;
        main.removeCallbacks(deliver);
        main.post(deliver);
    }

    private void deliverPending() {
        // A listener may pause or stop playback; the remaining events then wait for play.
        while (playing && !pending.isEmpty()) {
            RiveEvent event = new RiveEvent(pending.removeFirst());
            for (RiveEventListener listener : listeners) {
                listener.notifyEvent(event);
            }
        }
    }
}
