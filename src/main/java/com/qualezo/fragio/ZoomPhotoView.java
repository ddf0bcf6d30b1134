/*
 * Shows one bitmap fitted to the view with pinch zoom from 1x to 5x, panning while zoomed, and
 * horizontal dragging that asks a PageListener to change photo. setPhoto requests a decode from
 * the thumbnail loader and present swaps the result in, sliding the old bitmap out and the new one
 * in when a page direction was given. Touches feed the scale detector and a velocity tracker, and
 * one ValueAnimator slot serves both the page slide and the spring-back of a released drag. While
 * a decode is pending or a slide runs, touches are ignored.
 */
package com.qualezo.fragio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

/// Custom pinch/pan bitmap view with horizontal paging between photos.
public final class ZoomPhotoView extends View {

    public interface PageListener { void onPage(int direction); }
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF destination = new RectF();
    private final PhotoThumbnailLoader thumbnails;
    private final ScaleGestureDetector scaleDetector;
    private final int slop;
    private final int minimumSpeed;

    private Bitmap bitmap;
    private Future<?> decoding;
    private ValueAnimator motion;
    private PageListener pageListener;
    /**
     * Bumped on every request and on detach; a decode result is shown only if its serial still
     * matches, so late results for an older photo are dropped.
     */
    private int generation;
    /**
     * Old bitmap, kept on screen only while a page slide runs.
     */
    private Bitmap previous;
    private boolean unavailable;
    private boolean loading;

    private float scale = 1f;
    private float panX;
    private float panY;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private VelocityTracker velocity;
    private boolean moved;
    private boolean scaling;
    private boolean paging;
    private float pageDrag;
    private float outgoing;
    private float incoming;

    public ZoomPhotoView(Context context, PhotoThumbnailLoader thumbnails) {
        super(context);
        this.thumbnails = thumbnails;
        setBackgroundColor(Color.BLACK);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        slop = configuration.getScaledTouchSlop();
        minimumSpeed = configuration.getScaledMinimumFlingVelocity() * 8;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(1f, Math.min(5f, scale * detector.getScaleFactor()));
                // Scales within 1.01 snap to exactly 1 and recentre, so the scale == 1f check on
                // release can allow paging again.
                if (scale <= 1.01f) { scale = 1f; panX = panY = 0f; }
                pageDrag = 0f;
                // Marks the gesture as a pinch so it no longer pages until the next down clears
                // the flag.
                scaling = true;
                invalidate();
                return true;
            }
        });
    }

    public void setOnPage(PageListener listener) { pageListener = listener; }

    public void setPhoto(String filename) { setPhoto(filename, 0); }

    public void setPhoto(String filename, int pageDirection) {
        int serial = ++generation;
        if (decoding != null) decoding.cancel(true);
        if (motion != null) motion.cancel();
        loading = true;
        unavailable = false;
        // The callback holds the view only weakly, so a pending decode does not keep a detached
        // view reachable.
        WeakReference<ZoomPhotoView> viewReference = new WeakReference<>(this);
        decoding = thumbnails.request(filename, 2000, bitmap -> {
            ZoomPhotoView view = viewReference.get();
            if (view != null && view.generation == serial) view.present(bitmap, pageDirection);
        });
    }

    private void present(Bitmap next, int direction) {
        loading = false;
        previous = bitmap;
        bitmap = next;
        unavailable = bitmap == null;
        scale = 1f;
        panX = panY = 0f;
        // A slide needs a direction, an old bitmap to slide out and animators enabled; otherwise
        // the new photo simply replaces the old.
        if (direction != 0 && previous != null && ValueAnimator.areAnimatorsEnabled()) {
            paging = true;
            float fromDrag = pageDrag;
            pageDrag = 0f;
            incoming = getWidth() * direction;
            outgoing = fromDrag;
            // Example at width 1000, direction 1 and a release at pageDrag -300: at t=0.5 the
            // incoming photo sits at 500 and the outgoing one at -650, ending at 0 and -1000.
            animateProgress(220, t -> {
                incoming = getWidth() * direction * (1f - t);
                outgoing = fromDrag + (-direction * getWidth() - fromDrag) * t;
                invalidate();
            }, () -> { previous = null; outgoing = incoming = 0f; paging = false; invalidate(); });
        } else {
            previous = null;
            outgoing = incoming = pageDrag = 0f;
            paging = false;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (previous != null) drawPhoto(canvas, previous, outgoing, 1f, 0f, 0f);
        // The current photo is shifted by both the slide offset and any live drag.
        if (bitmap != null) drawPhoto(canvas, bitmap, incoming + pageDrag, scale, panX, panY);
        else if (unavailable) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(16f * getResources().getDisplayMetrics().scaledDensity);
            paint.setTypeface(FragioTypography.body(getContext()));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(getContext().getString(R.string.photo_unavailable), getWidth() / 2f, getHeight() / 2f, paint);
        }
    }

    private void drawPhoto(Canvas canvas, Bitmap source, float offset, float zoom, float panOffsetX, float panOffsetY) {
        // Fits the whole bitmap inside the view: a 2000x1000 bitmap in a 1080x1920 view gets fit
        // 0.54, drawing 1080x540 with its top at 690 when not zoomed or panned.
        float fit = Math.min(getWidth() / (float) source.getWidth(), getHeight() / (float) source.getHeight());
        float width = source.getWidth() * fit * zoom;
        float height = source.getHeight() * fit * zoom;
        float left = (getWidth() - width) / 2f + panOffsetX + offset;
        float top = (getHeight() - height) / 2f + panOffsetY;
        destination.set(left, top, left + width, top + height);
        canvas.drawBitmap(source, null, destination, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (loading || paging) return true;
        // The detector sees every event, including those the switch below returns early for.
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            recycleVelocity();
            velocity = VelocityTracker.obtain();
        }
        if (velocity != null) velocity.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                scaling = moved = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                scaling = true;
                pageDrag = 0f;
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Panning goes on from the finger that stays down.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                return true;
            case MotionEvent.ACTION_MOVE:
                // With two or more fingers the detector alone handles the move.
                if (event.getPointerCount() > 1) { scaling = true; return true; }
                float deltaX = event.getX() - lastX;
                float deltaY = event.getY() - lastY;
                float totalX = event.getX() - downX;
                float totalY = event.getY() - downY;
                if (Math.hypot(totalX, totalY) > slop) moved = true;
                // While zoomed the finger pans by its step since the last move; at 1x, a move at
                // least 1.2 times more horizontal than vertical sets the page drag to the total
                // distance from the down point.
                if (scale > 1f) { panX += deltaX; panY += deltaY; }
                else if (!scaling && Math.abs(totalX) > Math.abs(totalY) * 1.2f) pageDrag = totalX;
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                settleDrag();
                recycleVelocity();
                return true;
            case MotionEvent.ACTION_UP:
                float speed = 0f;
                if (velocity != null) { velocity.computeCurrentVelocity(1000); speed = velocity.getXVelocity(); }
                // Paging is considered only for a one-finger, unzoomed, mostly horizontal release;
                // PhotoPagingLogic then decides from the distance, x speed in px/s, width, a 48dp
                // value and the fling speed.
                int direction = !scaling && scale == 1f && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY) * 1.2f
                    ? PhotoPagingLogic.direction(event.getX() - downX, speed, getWidth(), dp(48), minimumSpeed)
                    : 0;
                // On a page the drag offset is left in place so present can start the outgoing
                // slide from it.
                if (direction != 0 && pageListener != null) pageListener.onPage(direction);
                else if (!moved && scale > 1f) { scale = 1f; panX = panY = 0f; invalidate(); }
                else settleDrag();
                recycleVelocity();
                performClick();
                return true;
            default:
                return true;
        }
    }

    public void settleDrag() {
        float from = pageDrag;
        if (from == 0f) return;
        if (!ValueAnimator.areAnimatorsEnabled()) { pageDrag = 0f; invalidate(); return; }
        // paging blocks touches until the 170ms spring-back ends.
        paging = true;
        animateProgress(170, t -> {
            pageDrag = from * (1f - t);
            invalidate();
        }, () -> { pageDrag = 0f; paging = false; invalidate(); });
    }

    private void animateProgress(long duration, Progress progress, Runnable end) {
        // Only one animation runs at a time; cancelling the old one skips its end action, because
        // the listener below runs end only for runs that were not cancelled.
        if (motion != null) motion.cancel();
        motion = ValueAnimator.ofFloat(0f, 1f);
        motion.setDuration(duration);
        motion.setInterpolator(new DecelerateInterpolator(2f));
        motion.addUpdateListener(a -> progress.update((Float) a.getAnimatedValue()));
        motion.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;
            @Override public void onAnimationCancel(Animator a) { cancelled = true; }
            @Override public void onAnimationEnd(Animator a) { if (!cancelled) end.run(); }
        });
        motion.start();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void recycleVelocity() { if (velocity != null) { velocity.recycle(); velocity = null; } }

    @Override
    protected void onDetachedFromWindow() {
        // Bumping the generation makes any decode still in flight skip present.
        generation++;
        if (decoding != null) decoding.cancel(true);
        if (motion != null) motion.cancel();
        bitmap = previous = null;
        recycleVelocity();
        super.onDetachedFromWindow();
    }

    /**
     * Receives the eased animation fraction from 0 to 1.
     */
    private interface Progress { void update(float value); }
}
