/*
 * Shows photos as a stack of tilted paper prints: a front print for the current index and a back
 * container holding up to two neighbor prints in the current drag direction. onTouchEvent decides
 * once per gesture whether the drag is horizontal. A horizontal drag moves and tilts the front
 * print while the exposed print underneath grows. On release, PhotoPagingLogic.direction chooses
 * between paging with commit and springing back with settle, and a gesture that never passes the
 * touch slop counts as a tap. The animating flag blocks touches until the animations finish, and
 * detaching resets the front print.
 */
package com.qualezo.fragio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.List;
import java.util.function.IntConsumer;

/** Swipeable stack of photo prints; the front print pages to the next or previous photo. */
public final class MemoryPhotoStackView extends FrameLayout {
    private final List<MemoryStore.Photo> photos;
    private final PhotoThumbnailLoader thumbnails;
    private final IntConsumer selected;
    private final IntConsumer tap;
    private final FrameLayout back;
    private FrameLayout front;
    /**
     * The depth-1 print in back, which becomes the front print on commit; it is null when there is
     * only one photo.
     */
    private FrameLayout exposed;
    private int index;
    /**
     * Whether the back prints show the photos that follow (1) or precede (-1); the back is rebuilt
     * when the drag direction flips.
     */
    private int backDirection = 1;
    private final int slop;
    private final int minimumSpeed;
    private float downX;
    private float downY;
    private VelocityTracker velocity;
    private boolean horizontal;
    private boolean vertical;
    private boolean animating;
    private ValueAnimator motion;

    public MemoryPhotoStackView(
        Context context,
        List<MemoryStore.Photo> photos,
        PhotoThumbnailLoader thumbnails,
        int initial,
        IntConsumer selected,
        IntConsumer tap
    ) {
        super(context);
        this.photos = photos;
        this.thumbnails = thumbnails;
        this.selected = selected;
        this.tap = tap;
        index = PhotoPagingLogic.next(initial, 0, photos.size(), false);
        var configuration = ViewConfiguration.get(context);
        slop = configuration.getScaledTouchSlop();
        // The release speed threshold is eight times the system's minimum fling velocity.
        minimumSpeed = configuration.getScaledMinimumFlingVelocity() * 8;
        // Clipping is off so rotated and translated prints can draw beyond this view's bounds.
        setClipChildren(false);
        setClipToPadding(false);
        back = new FrameLayout(context);
        back.setClipChildren(false);
        // The back container is added first, so the front print, added after it, sits above it.
        addView(back, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        front = print(index, 0);
        addView(front, printParams(0));
        rebuildBack(1);
        updateDescription();
        setOnClickListener(ignored -> tap.accept(index));
    }

    private FrameLayout print(int photoIndex, int depth) {
        var paper = new FrameLayout(getContext());
        paper.setPadding(dp(5), dp(5), dp(5), dp(5));
        var shape = new GradientDrawable();
        shape.setColor(0xfffaf9f5);
        shape.setCornerRadius(dp(2));
        paper.setBackground(shape);
        paper.setElevation(dp(2));
        // The front print tilts -1°, depth 1 tilts 3° and depth 2 tilts -4°.
        paper.setRotation(depth == 0 ? -1f : depth % 2 == 0 ? -4f : 3f);
        paper.addView(
            thumbnails.view(getContext(), photos.get(photoIndex).path(), 700),
            new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        );
        return paper;
    }

    private LayoutParams printParams(int depth) {
        // Prints are 183dp high, and the side and top margins grow by 2dp per depth so deeper
        // prints look inset; depth 2 gets 18dp sides, a 14dp top and the constant 10dp bottom.
        var params = new LayoutParams(LayoutParams.MATCH_PARENT, dp(183), Gravity.CENTER);
        params.leftMargin = dp(14 + depth * 2);
        params.rightMargin = dp(14 + depth * 2);
        params.topMargin = dp(10 + depth * 2);
        params.bottomMargin = dp(10);
        return params;
    }

    private void rebuildBack(int direction) {
        backDirection = direction;
        back.removeAllViews();
        exposed = null;
        // Works from the deepest print toward depth 1 so depth 1 is added last and sits on top;
        // one photo builds no back prints, and two photos build only depth 1.
        for (int depth = Math.min(2, photos.size() - 1); depth >= 1; depth--) {
            int photoIndex = PhotoPagingLogic.next(index, direction * depth, photos.size(), true);
            var paper = print(photoIndex, depth);
            back.addView(paper, printParams(depth));
            if (depth == 1) exposed = paper;
        }
    }

    private void drag(float x) {
        front.setTranslationX(x);
        // The print rests at -1° and tilts 12° more per full width of drag; with width 1000 and x
        // = 250, the rotation is 2°.
        front.setRotation(-1f + 12f * x / Math.max(1, getWidth()));
        if (exposed != null) {
            // The exposed print scales from 0.98 to 1 as the drag reaches half the width; with
            // width 1000 and x = -250, progress is 0.5 and the scale is 0.99.
            float progress = Math.min(1f, Math.abs(x) / Math.max(1f, getWidth() * 0.5f));
            exposed.setScaleX(0.98f + progress * 0.02f);
            exposed.setScaleY(0.98f + progress * 0.02f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While an animation runs, every event is consumed and ignored, and none is added to the
        // velocity tracker.
        if (animating) return true;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            recycleVelocity();
            velocity = VelocityTracker.obtain();
            downX = event.getX();
            downY = event.getY();
            horizontal = false;
            vertical = false;
            // The parent is asked not to intercept, so a possible horizontal swipe is not taken
            // away; permission is returned once the gesture proves vertical.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (velocity != null) velocity.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE -> {
                float x = event.getX() - downX;
                float y = event.getY() - downY;
                if (!horizontal && !vertical && Math.max(Math.abs(x), Math.abs(y)) > slop) {
                    // Decided once, after the slop is passed: the drag is horizontal when |x| is
                    // more than 1.2·|y|. For example, x = 30 and y = 20 gives 30 > 24, so it is
                    // horizontal.
                    horizontal = Math.abs(x) > Math.abs(y) * 1.2f;
                    vertical = !horizontal;
                    if (vertical) getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (horizontal && photos.size() > 1) {
                    // A leftward drag targets the next photo (1) and a rightward drag the previous
                    // one (-1); the back is rebuilt only when that target changes.
                    int target = x < 0 ? 1 : -1;
                    if (backDirection != target) rebuildBack(target);
                    drag(x);
                }
                return true;
            }
            case MotionEvent.ACTION_UP -> {
                float x = event.getX() - downX;
                float currentVelocity = 0f;
                if (velocity != null) {
                    velocity.computeCurrentVelocity(1000);
                    currentVelocity = velocity.getXVelocity();
                }
                // direction stays 0 unless the drag was horizontal over two or more photos;
                // otherwise PhotoPagingLogic.direction weighs the distance, the velocity in px/s,
                // the width, 48dp and the speed threshold.
                int direction = horizontal && photos.size() > 1
                    ? PhotoPagingLogic.direction(
                        x, currentVelocity, getWidth(), dp(48), minimumSpeed)
                    : 0;
                // A nonzero direction pages; a horizontal drag that falls short springs back; a
                // gesture that never passed the slop calls performClick, whose listener reports a
                // tap at the current index.
                if (direction != 0) commit(direction);
                else if (horizontal) settle();
                else if (!vertical) performClick();
            }
            case MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> {
                // A second finger or a cancel ends the gesture; marking it vertical keeps a later
                // ACTION_UP from paging or counting as a tap.
                vertical = true;
                horizontal = false;
                settle();
            }
            default -> {
            }
        }
        // Each way a gesture ends frees the velocity tracker and lets the parent intercept again.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
            || event.getActionMasked() == MotionEvent.ACTION_CANCEL
            || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            recycleVelocity();
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }

    private void commit(int direction) {
        if (backDirection != direction) rebuildBack(direction);
        animating = true;
        // Slides the front print 1.15 widths against the direction so it clears the edge even
        // while rotated; commit is reached only with two or more photos, so exposed is set.
        animateOffset(-direction * getWidth() * 1.15f, 180, () -> {
            // After the slide, the index advances and is reported, and the old front print is
            // dropped.
            index = PhotoPagingLogic.next(index, direction, photos.size(), true);
            selected.accept(index);
            removeView(front);
            front = exposed;
            // The exposed print must leave back before it is added here, because a view can have
            // only one parent.
            back.removeView(front);
            addView(front, printParams(0));
            // The new front print starts 3dp lower and at 0.98 scale, then settles to its resting
            // pose.
            front.setTranslationY(dp(3));
            front.setScaleX(0.98f);
            front.setScaleY(0.98f);
            rebuildBack(direction);
            updateDescription();
            // With animators disabled, the resting pose is applied at once and touches are
            // unblocked.
            if (!ValueAnimator.areAnimatorsEnabled()) {
                front.setRotation(-1f);
                front.setTranslationY(0);
                front.setScaleX(1f);
                front.setScaleY(1f);
                animating = false;
                return;
            }
            front.animate()
                .rotation(-1f)
                .translationY(0)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(150)
                .setInterpolator(new DecelerateInterpolator(2f))
                .withEndAction(() -> animating = false)
                .start();
        });
    }

    private void settle() {
        animating = true;
        animateOffset(0f, 180, () -> {
            drag(0f);
            animating = false;
        });
    }

    private void animateOffset(float target, long duration, Runnable finished) {
        // Cancelling the previous slide skips its finished callback, because the canceled flag is
        // set.
        if (motion != null) motion.cancel();
        if (!ValueAnimator.areAnimatorsEnabled()) {
            drag(target);
            finished.run();
            return;
        }
        // Starts from the current translation, so a release mid-drag carries on from where the
        // finger left the print.
        motion = ValueAnimator.ofFloat(front.getTranslationX(), target);
        motion.setDuration(duration);
        motion.setInterpolator(new DecelerateInterpolator(2f));
        motion.addUpdateListener(animation -> drag((Float) animation.getAnimatedValue()));
        motion.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) finished.run();
            }
        });
        motion.start();
    }

    /**
     * Uses a one-based position; index 1 of five photos passes 2 and 5 to the string.
     */
    private void updateDescription() {
        setContentDescription(getContext().getString(
            R.string.photo_stack_accessibility, index + 1, photos.size()));
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void recycleVelocity() {
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // An interrupted commit never runs its completion, so the index stays unchanged; the front
        // print returns to rest and animating is cleared so touches work after reattaching.
        if (motion != null) motion.cancel();
        front.animate().cancel();
        front.setTranslationY(0);
        front.setScaleX(1f);
        front.setScaleY(1f);
        animating = false;
        drag(0f);
        recycleVelocity();
        super.onDetachedFromWindow();
    }

    /**
     * Converts dp to pixels with rounding, the same as in the drawer.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
