/*
 * Collects per-frame rendering metrics for a window in debuggable builds and logs one summary line
 * per phase when closed. The constructor registers a frame-metrics listener that runs on its own
 * HandlerThread. For each frame, the listener compares the frame's intended vsync time with the
 * timestamps recorded by mark, picks the matching phase, and adds the frame into that phase's
 * Totals. mark publishes a new stamps array through a volatile field, so the worker reads a fully
 * built array. close removes the listener, then posts the summary to the worker so it runs after
 * callbacks already queued there, and finally quits the thread.
 */
package com.qualezo.fragio;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.FrameMetrics;
import android.view.Window;

import java.util.Arrays;
import java.util.Locale;

public final class FlashbackFrameProbe implements AutoCloseable {
    /**
     * Totals are indexed by each phase's ordinal, and the summary loops over values(), so adding a
     * constant also adds a Totals slot and a log line.
     */
    public enum Phase {
        PLAYBACK,
        DESTINATION,
        REVEAL,
        FADE
    }

    private static final String TAG = "FragioFlashbackFrames";
    /**
     * Top histogram bucket: every frame longer than 199 ms lands in bucket 200, which is why p95
     * at this value is printed as "200+".
     */
    private static final int MAX_MILLIS = 200;

    private final Window window;
    private final HandlerThread thread;
    private final Handler worker;
    private final Window.OnFrameMetricsAvailableListener listener;
    /**
     * Uptime at construction, printed on the header line and on every summary line to tie them to
     * one probe.
     */
    private final long session = SystemClock.uptimeMillis();
    /**
     * Frame budget in nanoseconds derived from the refresh rate, used below SDK 31 where
     * FrameMetrics has no deadline; 0 turns off over-budget counting there.
     */
    private final long fallbackBudget;
    /**
     * Filled only when the probe is active; read and written on the worker thread, by callbacks
     * and by the close summary.
     */
    private final Totals[] totals = new Totals[Phase.values().length];
    /**
     * Starts with PLAYBACK stamped at construction, so every frame maps to some phase; mark
     * replaces the array and never changes one in place.
     */
    private volatile Stamp[] stamps = {new Stamp(Phase.PLAYBACK)};
    /**
     * Set on the caller's thread by close or by a failed registration; it turns later mark and
     * close calls into no-ops.
     */
    private boolean closed;
    /**
     * Touched only on the worker thread, so a frame callback that runs after the summary adds
     * nothing to totals that were already logged.
     */
    private boolean workerClosed;

    public FlashbackFrameProbe(Activity activity, Window window) {
        this.window = window;
        // Inactive in non-debuggable builds or without a window: worker stays null, which makes
        // mark and close return at once.
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 || window == null) {
            thread = null;
            worker = null;
            listener = null;
            fallbackBudget = 0;
            return;
        }
        Display display = window.getDecorView().getDisplay();
        // The decor view reports no display until it is attached, so the activity's default
        // display is used instead.
        if (display == null) display = activity.getWindowManager().getDefaultDisplay();
        float refresh = display.getRefreshRate();
        // Example: at 60 Hz the budget is round(1e9 / 60) = 16,666,667 ns; a refresh rate of 0 or
        // less leaves it at 0.
        fallbackBudget = refresh > 0 ? Math.round(1_000_000_000.0 / refresh) : 0;
        for (int i = 0; i < totals.length; i++) totals[i] = new Totals();
        thread = new HandlerThread("FragioFrameMetrics");
        thread.start();
        worker = new Handler(thread.getLooper());
        listener = (source, metrics, drops) -> {
            if (workerClosed) return;
            long intendedVsync = metrics.getMetric(FrameMetrics.INTENDED_VSYNC_TIMESTAMP);
            // Read the volatile field once so the whole scan sees a single array.
            Stamp[] marks = stamps;
            Phase phase = marks[0].phase;
            // Scan from newest to oldest and take the last stamp at or before the frame's vsync.
            // Example: with PLAYBACK at 100 and DESTINATION at 500, a frame at 450 counts as
            // PLAYBACK. A frame earlier than every stamp keeps the first phase.
            for (int i = marks.length - 1; i >= 0; i--) {
                if (intendedVsync >= marks[i].nanos) {
                    phase = marks[i].phase;
                    break;
                }
            }
            totals[phase.ordinal()].add(metrics, drops, fallbackBudget);
        };
        try {
            // Passing the worker handler delivers callbacks on the HandlerThread rather than the
            // main thread.
            window.addOnFrameMetricsAvailableListener(listener, worker);
            Log.d(TAG, "session=" + session + " path=view-layer-v1 renderer=Rive"
                    + " refreshHz=" + refresh + " model=" + Build.MODEL
                    + " sdk=" + Build.VERSION.SDK_INT);
        } catch (RuntimeException error) {
            // Frame metrics are diagnostics only; playback continues without them.
            closed = true;
            // The thread is quit here because close returns early once closed is set.
            thread.quitSafely();
            Log.w(TAG, "Frame metrics unavailable; playback continues", error);
        }
    }

    public void mark(Phase phase) {
        // Marking the phase that is already last is ignored, so repeated calls add no stamps.
        if (worker == null || closed || stamps[stamps.length - 1].phase == phase) return;
        // Copy-on-write: the longer array is filled completely before the volatile write publishes
        // it.
        Stamp[] next = Arrays.copyOf(stamps, stamps.length + 1);
        next[stamps.length] = new Stamp(phase);
        stamps = next;
    }

    @Override
    public void close() {
        if (worker == null || closed) return;
        closed = true;
        try {
            // Removing the listener first stops new callbacks; if the window is already detached
            // this throws, and the failure is only logged.
            window.removeOnFrameMetricsAvailableListener(listener);
        } catch (RuntimeException error) {
            Log.w(TAG, "Frame metrics window already detached", error);
        }
        // Posting to the worker keeps all totals access on one thread and runs the summary after
        // the frames already queued.
        worker.post(() -> {
            workerClosed = true;
            for (Phase phase : Phase.values()) {
                Totals results = totals[phase.ordinal()];
                // GPU time is read only from SDK 31 on, so the mean is "unavailable" when no frame
                // supplied it.
                String gpuMean = results.gpuSamples == 0
                        ? "unavailable"
                        : String.format(Locale.ROOT, "%.2f",
                        results.gpu / (double) results.gpuSamples / 1_000_000.0);
                Log.d(TAG, String.format(Locale.ROOT,
                        "session=%d phase=%s frames=%d overBudget=%d/%d meanMs=%.2f"
                                + " p95CeilMs=%s maxMs=%.2f gpuMeanMs=%s layoutMeanMs=%.2f"
                                + " issueMeanMs=%.2f uiWaitMeanMs=%.2f firstDraws=%d callbackDrops=%d",
                        session, phase, results.frames, results.overBudget,
                        results.budgetSamples,
                        results.frames == 0 ? 0 : results.total / (double) results.frames / 1_000_000.0,
                        results.frames == 0 ? "unavailable" : results.p95() == MAX_MILLIS
                                ? MAX_MILLIS + "+" : Integer.toString(results.p95()),
                        results.maximum / 1_000_000.0,
                        gpuMean,
                        results.frames == 0 ? 0 : results.layout / (double) results.frames / 1_000_000.0,
                        results.frames == 0 ? 0 : results.issue / (double) results.frames / 1_000_000.0,
                        results.frames == 0 ? 0 : results.wait / (double) results.frames / 1_000_000.0,
                        results.firstDraws,
                        results.callbackDrops));
            }
            // quitSafely lets messages that are already due finish before the looper stops.
            thread.quitSafely();
        });
    }

    private static final class Stamp {
        final Phase phase;
        /**
         * Taken when mark creates the stamp, on the same clock base as the frame's intended vsync
         * timestamp.
         */
        final long nanos = System.nanoTime();

        Stamp(Phase phase) {
            this.phase = phase;
        }
    }

    private static final class Totals {
        /**
         * Histogram of frame durations rounded up to whole milliseconds, indexed 0 to 200.
         */
        final long[] milliseconds = new long[MAX_MILLIS + 1];
        long frames;
        long firstDraws;
        long overBudget;
        long budgetSamples;
        long gpuSamples;
        long total;
        long maximum;
        long gpu;
        long layout;
        long issue;
        long wait;
        long callbackDrops;

        void add(FrameMetrics metrics, int callbackDrops, long fallbackBudget) {
            // Dropped callbacks are added for every report, including first draws and skipped
            // durations.
            this.callbackDrops += callbackDrops;
            // First draws are counted separately and kept out of the
            // steady-state distribution.
            if (metrics.getMetric(FrameMetrics.FIRST_DRAW_FRAME) == 1) {
                firstDraws++;
                return;
            }
            long duration = metrics.getMetric(FrameMetrics.TOTAL_DURATION);
            // Negative durations are dropped before frames is incremented, so they affect no mean,
            // maximum or percentile.
            if (duration < 0) return;
            frames++;
            total += duration;
            maximum = Math.max(maximum, duration);
            // Example: 16,000,001 ns goes to bucket 17, exactly 16,000,000 ns goes to 16, and 250
            // ms is clamped to 200.
            milliseconds[(int) Math.min(MAX_MILLIS, (duration + 999_999) / 1_000_000)]++;
            // From SDK 31 the frame's own deadline is used; below that, the refresh-based
            // fallback.
            long budget = Build.VERSION.SDK_INT >= 31
                    ? metrics.getMetric(FrameMetrics.DEADLINE) : fallbackBudget;
            // Only frames that have a positive budget enter overBudget/budgetSamples, so the ratio
            // never mixes in frames without one.
            if (budget > 0) {
                budgetSamples++;
                if (duration >= budget) overBudget++;
            }
            if (Build.VERSION.SDK_INT >= 31) {
                long gpuDuration = metrics.getMetric(FrameMetrics.GPU_DURATION);
                if (gpuDuration >= 0) {
                    gpu += gpuDuration;
                    gpuSamples++;
                }
            }
            // A negative component duration counts as zero.
            layout += Math.max(0, metrics.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION));
            issue += Math.max(0, metrics.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION));
            wait += Math.max(0, metrics.getMetric(FrameMetrics.UNKNOWN_DELAY_DURATION));
        }

        int p95() {
            // Ceiling of 95% of frames. Example: 21 frames give (1995 + 99) / 100 = 20, so the
            // result is the bucket that holds the 20th-shortest frame.
            long target = (frames * 95 + 99) / 100;
            long cumulative = 0;
            for (int i = 0; i < milliseconds.length; i++) {
                cumulative += milliseconds[i];
                if (cumulative >= target) return i;
            }
            return 0;
        }
    }
}
