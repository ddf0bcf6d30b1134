/*
 * Wraps child content so that a sideways drag slides it and, on release, switches to a
 * neighbouring year through the Listener. dispatchTouchEvent starts tracking and velocity on each
 * down, onInterceptTouchEvent and onTouchEvent decide between vertical motion, left to the
 * children, and horizontal paging, and settle animates the content out and back in, calling
 * onSwipe midway. While settling every event is swallowed, so no gesture can start until the
 * animation chain finishes.
 */
package com.qualezo.fragio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/// Year-swipe gesture shell. Horizontal drags are intercepted before the child can treat
/// them as a normal tap; vertical motion stops tracking and reaches scroll views.
public final class YearSwipeFrame extends FrameLayout {

    /**
     * canSwipe is asked during the drag and on release with 1 for a leftward drag and -1 for a
     * rightward one; onSwipe runs only once a swipe is accepted.
     */
    public interface Listener {
        boolean canSwipe(int direction);
        void onSwipe(int direction);
    }

    private final int touchSlop;
    private final int minimumFling;
    private float downX;
    private float downY;
    private boolean paging;
    private boolean settling;
    private float offset;
    private boolean tracking;
    private ValueAnimator animator;
    private VelocityTracker velocity;
    private Listener listener;

    public YearSwipeFrame(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // Six times the platform fling threshold, so a release must be clearly fast to count as a
        // flick.
        minimumFling = configuration.getScaledMinimumFlingVelocity() * 6;
    }

    public void setListener(Listener listener) { this.listener = listener; }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (settling) return true;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            recycleVelocity();
            velocity = VelocityTracker.obtain();
            downX = event.getX();
            downY = event.getY();
            paging = false;
            // Touches that begin within 50dp of the right edge are never tracked and so never
            // page.
            tracking = downX < getWidth() - 50f * getResources().getDisplayMetrics().density;
        }
        if (velocity != null) velocity.addMovement(event);
        boolean dispatched = super.dispatchTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP
            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Recycling happens after dispatch, so onTouchEvent still reads the velocity of the
            // release it is handling.
            recycleVelocity();
            tracking = false;
        }
        return dispatched;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && tracking) {
            float deltaX = event.getX() - downX;
            float deltaY = event.getY() - downY;
            // With a slop of 8: dx 20, dy 10 starts paging since 20 exceeds 13; dx 12, dy 10 does
            // neither and keeps waiting; dx 10, dy 20 ends tracking for the gesture.
            if (Math.abs(deltaY) > touchSlop && Math.abs(deltaY) >= Math.abs(deltaX)) {
                tracking = false;
            } else if (Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(deltaY) * 1.3f) {
                paging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                // Returning true sends a cancel to the child and routes the rest of the gesture to
                // onTouchEvent.
                return true;
            }
        }
        return paging || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true while tracking keeps the rest of the gesture coming to this frame, which
        // then sees no intercept call, so its moves are checked for paging here.
        if (!paging && !onInterceptTouchEvent(event)) return tracking || super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getX() - downX;
                int candidate = deltaX < 0 ? 1 : -1;
                boolean allowed = listener != null && listener.canSwipe(candidate);
                // A direction the listener refuses still follows the finger, but at only 18% of
                // the distance.
                move(allowed ? deltaX : deltaX * 0.18f);
                return true;
            case MotionEvent.ACTION_UP:
                float speed = 0f;
                if (velocity != null) {
                    velocity.computeCurrentVelocity(1000);
                    speed = velocity.getXVelocity();
                }
                int direction = YearPagingLogic.direction(event.getX() - downX, speed, getWidth(), minimumFling);
                settle(listener != null && direction != 0 && listener.canSwipe(direction) ? direction : 0);
                paging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                settle(0);
                paging = false;
                tracking = false;
                return true;
            default:
                return true;
        }
    }

    private void move(float value) {
        offset = value;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setTranslationX(value);
    }

    private void settle(int direction) {
        settling = true;
        if (!ValueAnimator.areAnimatorsEnabled()) {
            complete(direction);
            settling = false;
            return;
        }
        // Content slides off toward the drag side, onSwipe runs, then content jumps to the
        // opposite edge and slides back; for direction 1 at width 1000 that is current offset to
        // -1000, then 1000 to 0.
        animateTo(direction == 0 ? 0f : -direction * getWidth(), direction == 0 ? 180 : 140, () -> {
            if (direction == 0) { settling = false; return; }
            complete(direction);
            move(direction * getWidth());
            animateTo(0f, 200, () -> settling = false);
        });
    }

    private void complete(int direction) {
        move(0f);
        if (direction != 0 && listener != null) listener.onSwipe(direction);
    }

    private void animateTo(float value, long duration, Runnable end) {
        // Starts from the current offset so a settle picks up wherever the drag left the content.
        animator = ValueAnimator.ofFloat(offset, value);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator(2f));
        animator.addUpdateListener(anim -> move((Float) anim.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;
            // ValueAnimator calls onAnimationEnd after a cancel too; the flag keeps a cancelled
            // step from running the next stage.
            @Override public void onAnimationCancel(Animator anim) { cancelled = true; }
            @Override public void onAnimationEnd(Animator anim) { if (!cancelled) end.run(); }
        });
        animator.start();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private void recycleVelocity() {
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        move(0f);
        paging = false;
        // Cancelling skips the end callback that would clear settling, so the flag is reset here
        // directly.
        settling = false;
        tracking = false;
        recycleVelocity();
        super.onDetachedFromWindow();
    }
}
