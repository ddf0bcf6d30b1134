/*
 * Runs at most one flashback session at a time. It shows an animated overlay, prepares a photo on
 * the executor, saves it as a memory, loads that year's memories and timeline rows, and navigates
 * to them before letting the overlay finish. saveIfCovered is tried after both the overlay's
 * covered event and the photo load, which can arrive in either order, and errors go through fail
 * into the overlay's normal finish. Session fields change on the main thread; background work
 * posts back through main and acts only while owns holds, and the shared CancellationSignal stops
 * work once the session ends.
 */
package com.qualezo.fragio;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.os.Trace;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/** Owns one cancellable flashback animation from entry to destination handoff. */
public final class FlashbackCoordinator {
    /**
     * navigate runs on the main thread and should call onArrived once the destination is shown;
     * the overlay is released only from that callback, and finishing without arrival ends with a
     * not-ready message.
     */
    public interface Navigator {
        void navigate(@NonNull MemoryStore.Memory memory,
                         @NonNull List<MemoryStore.Memory> memories,
                         @NonNull List<WeekRulerLogic.Row> timelineRows,
                         @NonNull Runnable onArrived);
    }

    @NonNull
    private final Activity activity;
    @NonNull
    private final MemoryStore store;
    @NonNull
    private final ExecutorService io;
    @NonNull
    private final PhotoThumbnailLoader thumbnails;
    @NonNull
    private final Navigator navigator;
    @NonNull
    private final Consumer<String> notice;
    @NonNull
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Session in progress, or null; set in start and cleared only by finish.
     */
    @Nullable
    private Session current;

    public FlashbackCoordinator(@NonNull Activity activity, @NonNull MemoryStore store,
                         @NonNull ExecutorService io, @NonNull PhotoThumbnailLoader thumbnails,
                         @NonNull Navigator navigator, @NonNull Consumer<String> notice) {
        this.activity = activity;
        this.store = store;
        this.io = io;
        this.thumbnails = thumbnails;
        this.navigator = navigator;
        this.notice = notice;
    }

    public boolean isActive() {
        return current != null;
    }

    /**
     * Callbacks act only while their session is current, not fading out, still active in its
     * state, and the activity alive; this drops late posts from background work.
     */
    private boolean owns(@NonNull Session session) {
        return current == session && !session.exiting && session.state.isActive()
                && !activity.isDestroyed();
    }

    public void start(@NonNull LocalDate minimum) {
        // A second start while one runs is ignored, as is a start on a closing activity.
        if (isActive() || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Session session = new Session();
        current = session;
        // Thumbnails stay suppressed during the animation; arrival, fail and finish each lift it.
        thumbnails.setPresentationSuppressed(true);
        try {
            session.overlay = new FlashbackOverlay(activity,
                    activity.getString(R.string.flashback_accessibility), event -> {
                if (!owns(session)) {
                    return;
                }
                // covered is ignored once failing, so a failed session starts no save.
                if (event.equals("covered") && !session.failing) {
                    session.state.covered();
                    saveIfCovered(session);
                } else if (event.equals("finished")) {
                    String error = session.error;
                    // Reaching the end of the animation without arrival is reported as an error
                    // even if none was recorded.
                    if (error == null && !session.state.hasArrived()) {
                        error = activity.getString(R.string.flashback_photo_not_ready);
                    }
                    exit(session, error);
                }
            });
            session.overlay.setCanceledOnTouchOutside(false);
            // Cancelling the overlay ends the session with no notice.
            session.overlay.setOnCancelListener(dialog -> finish(session, null));
            session.overlay.start();
        } catch (Exception | LinkageError error) {
            finish(session, activity.getString(R.string.flashback_animation_error));
            return;
        }

        // After 10 seconds the session ends with any recorded error, else the timeout message;
        // exit removes it so the fade is not cut short.
        Runnable timeout = () -> finish(session, session.error != null
                ? session.error : activity.getString(R.string.flashback_timeout));
        session.timeout = timeout;
        main.postDelayed(timeout, 10_000L);
        LocalDate today = LocalDate.now();
        session.loading = io.submit(() -> {
            try {
                FlashbackPhotoService.PreparedPhoto prepared = FlashbackPhotoService.prepare(
                        activity.getApplicationContext(), minimum, today, session.cancellation);
                main.post(() -> {
                    // A photo arriving for a session that has ended or failed is discarded rather
                    // than kept.
                    if (owns(session) && !session.failing) {
                        session.photo = prepared;
                        session.state.loaded();
                        saveIfCovered(session);
                    } else {
                        prepared.discard();
                    }
                });
            } catch (OperationCanceledException ignored) {
                // The session ended before a photo was prepared.
            } catch (Exception error) {
                String message;
                // Only the message is chosen here; fail runs on the main thread, where the session
                // fields are changed.
                if (error instanceof FlashbackPhotoService.NoPhotosException) {
                    message = activity.getString(R.string.flashback_no_photos);
                } else if (error instanceof SecurityException) {
                    message = activity.getString(R.string.photo_access_error);
                } else {
                    message = activity.getString(R.string.flashback_photo_error);
                }
                main.post(() -> fail(session, message));
            }
        });
    }

    private void saveIfCovered(@NonNull Session session) {
        // Reached from both the covered event and the photo load; claimSave decides whether this
        // call starts the save.
        if (!owns(session) || session.failing || !session.state.claimSave()) {
            return;
        }
        FlashbackPhotoService.PreparedPhoto prepared = session.photo;
        // Cleared so fail or finish will not discard a photo now handed to the save task.
        session.photo = null;
        io.execute(() -> {
            boolean committed = false;
            try {
                MemoryStore.Memory saved = store.addPhotoMemory(prepared.date, prepared.path,
                        session.cancellation);
                // Once the memory is added, the photo belongs to it and is no longer discarded,
                // even if cancellation follows.
                committed = true;
                session.cancellation.throwIfCanceled();
                Trace.beginSection("Fragio.flashback.prepareDestination");
                List<MemoryStore.Memory> memories;
                List<WeekRulerLogic.Row> timelineRows;
                try {
                    memories = store.list(saved.date.getYear());
                    timelineRows = WeekRulerLogic.rows(saved.date.getYear(), memories);
                    // Prefers the stored memory's first photo path, falling back to the prepared
                    // file, and prefetches its 700-pixel thumbnail before navigating.
                    String destinationPath = saved.photos.isEmpty()
                            ? prepared.path : saved.photos.get(0).path();
                    thumbnails.prefetch(destinationPath, 700);
                } finally {
                    Trace.endSection();
                }
                session.cancellation.throwIfCanceled();
                main.post(() -> {
                    // Checked again on the main thread because the session may have ended while
                    // the lists were built.
                    if (owns(session) && !session.failing) {
                        session.overlay.preparingDestination();
                        Trace.beginSection("Fragio.flashback.attachDestination");
                        try {
                            navigator.navigate(saved, memories, timelineRows, () -> {
                                // arrived() is called last, so arrival is recorded only for a
                                // live, non-failing session.
                                if (owns(session) && !session.failing && session.state.arrived()) {
                                    thumbnails.setPresentationSuppressed(false);
                                    session.overlay.ready();
                                }
                            });
                        } finally {
                            Trace.endSection();
                        }
                    }
                });
            } catch (OperationCanceledException ignored) {
                // Exiting intentionally discards a write that had not yet committed.
            } catch (Exception error) {
                main.post(() -> fail(session, activity.getString(R.string.memory_save_error)));
            } finally {
                if (!committed) {
                    prepared.discard();
                }
            }
        });
    }

    /**
     * Marks the session failing instead of closing it: background work is cancelled, a pending
     * photo discarded, and the overlay told ready so it plays to finished, where session.error
     * becomes the exit message.
     */
    private void fail(@NonNull Session session, @NonNull String message) {
        if (!owns(session) || session.failing) {
            return;
        }
        session.failing = true;
        session.error = message;
        session.cancellation.cancel();
        if (session.photo != null) {
            session.photo.discard();
            session.photo = null;
        }
        thumbnails.setPresentationSuppressed(false);
        session.overlay.ready();
    }

    private void exit(@NonNull Session session, @Nullable String message) {
        if (!owns(session)) {
            return;
        }
        // exiting makes owns false, so overlay events, loads and arrivals during the fade are
        // ignored.
        session.exiting = true;
        if (session.timeout != null) {
            main.removeCallbacks(session.timeout);
        }
        session.overlay.fadeOut(() -> finish(session, message));
    }

    private void finish(@NonNull Session session, @Nullable String message) {
        // Clearing current first makes a repeat call for this session return at once, so teardown
        // runs once.
        if (current != session) {
            return;
        }
        current = null;
        session.state.end();
        session.cancellation.cancel();
        if (session.loading != null) {
            // Interrupts the photo load in addition to signalling cancellation.
            session.loading.cancel(true);
        }
        if (session.timeout != null) {
            main.removeCallbacks(session.timeout);
        }
        if (session.photo != null) {
            session.photo.discard();
            session.photo = null;
        }
        thumbnails.setPresentationSuppressed(false);
        if (session.overlay != null) {
            session.overlay.close();
        }
        // The notice is skipped when the activity is going away.
        if (message != null && !activity.isDestroyed() && !activity.isFinishing()) {
            notice.accept(message);
        }
    }

    /**
     * Forwarded to the running overlay only.
     */
    public void pause() {
        if (current != null) {
            current.overlay.pause();
        }
    }

    public void resume() {
        if (current != null) {
            current.overlay.resume();
        }
    }

    /**
     * Ends any running session without a message.
     */
    public void cancel() {
        if (current != null) {
            finish(current, null);
        }
    }

    /**
     * A new Session per start keeps stale callbacks, checked through owns, from acting on a newer
     * one.
     */
    private static final class Session {
        final FlashbackState state = new FlashbackState();
        final CancellationSignal cancellation = new CancellationSignal();
        FlashbackOverlay overlay;
        Future<?> loading;
        FlashbackPhotoService.PreparedPhoto photo;
        Runnable timeout;
        String error;
        /**
         * failing is set by fail, exiting by exit before the fade.
         */
        boolean failing;
        boolean exiting;
    }
}
