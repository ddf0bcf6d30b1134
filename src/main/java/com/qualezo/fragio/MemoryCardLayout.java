/*
 * Builds a card that shrinks to fit its content, except that memories with photos take the full
 * available width. The constructor measures a natural width from the text lines, mood emoji and
 * comment label. setFooterText adds another candidate width, and onMeasure uses the larger one,
 * capped at the space available. A long press cancels the children's touches, lifts the card and
 * runs the menu action; the card then swallows touches until endMenuPresentation. Blurred memories
 * block child focus and touch, and are blurred by RenderEffect on API 31 and up, or otherwise by a
 * downscaled pixel pass in draw.
 */
package com.qualezo.fragio;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/** Inline card whose cached width fits short notes and wraps longer text. */
public final class MemoryCardLayout extends FrameLayout {
    private final boolean blurred;
    /**
     * Cards with photos always measure to the full available width.
     */
    private final boolean fullWidth;
    /**
     * Content width in pixels, including 36dp of padding, and never less than 72dp.
     */
    private final int preferredWidth;
    private final Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect destination = new Rect();
    private final GestureDetector menuGesture;
    /**
     * Stays 0 until setFooterText is called.
     */
    private int footerWidth;
    /**
     * The sample bitmap, its canvas and the two pixel arrays are reused across frames while the
     * size holds; they are freed on a resize or on detach.
     */
    private Bitmap sampled;
    private Canvas sampleCanvas;
    private int[] pixels;
    private int[] scratch;
    /**
     * Set by performLongClick and cleared on the next ACTION_DOWN, so the rest of a long-press
     * gesture never reaches the children.
     */
    private boolean longPressConsumed;
    /**
     * True from performLongClick until endMenuPresentation or detach.
     */
    private boolean menuVisible;
    private Runnable menuAction;

    public MemoryCardLayout(Context context, MemoryStore.Memory memory) {
        super(context);
        blurred = memory.blur;
        fullWidth = !memory.photos.isEmpty();
        TextPaint body = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        body.setTypeface(FragioTypography.body(context));
        body.setTextSize(sp(15));
        float natural = 0;
        for (MemoryTodoLine line : MemoryTodoLine.lines(memory.content)) {
            natural = Math.max(natural,
                    Layout.getDesiredWidth(MemoryTextStyler.styled(context, line.title, null), body)
                            + (line.todo ? dp(48) : 0));
        }
        if (memory.moodEmoji != null) {
            body.setTypeface(FragioTypography.body(context));
            body.setTextSize(sp(18));
            natural = Math.max(natural, body.measureText(memory.moodEmoji));
        }
        if (!memory.comments.isEmpty()) {
            body.setTypeface(FragioTypography.body(context));
            body.setTextSize(sp(13));
            natural = Math.max(natural, body.measureText(
                    context.getResources().getQuantityString(R.plurals.comment_count,
                            memory.comments.size(), memory.comments.size())));
        }
        // For example, at density 2 a natural width of 100.4px becomes 101 + 72 = 173px, which is
        // above the 144px minimum.
        preferredWidth = Math.max(dp(72), (int) Math.ceil(natural) + dp(36));
        setClipToOutline(true);
        menuGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown keeps the detector tracking the gesture so it can report
            // a long press.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public void onLongPress(MotionEvent event) {
                if (menuVisible || menuAction == null || !isAttachedToWindow()) return;
                // The children receive a cancel first, so a press already under way in a child
                // does not also end in its own click.
                cancelChildTouches(event);
                performLongClick();
            }
        });
        // Clears the double-tap listener that the SimpleOnGestureListener would otherwise
        // register, so the detector does not track double taps.
        menuGesture.setOnDoubleTapListener(null);
        if (blurred) {
            // Blurred content cannot be focused or read piece by piece; the card exposes one
            // description instead.
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setContentDescription(context.getString(R.string.blurred_memory_accessibility));
            if (Build.VERSION.SDK_INT >= 31) {
                setRenderEffect(RenderEffect.createBlurEffect(
                        dp(6), dp(6), Shader.TileMode.CLAMP));
            }
        }
    }

    public void setMenuAction(Runnable action) {
        menuAction = action;
        // The card becomes long-clickable only when there is an action, though it is made
        // focusable either way.
        setLongClickable(action != null);
        setFocusable(true);
    }

    public void setFooterText(String text) {
        TextPaint footer = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        footer.setTypeface(FragioTypography.body(getContext()));
        footer.setTextSize(sp(13));
        // The footer width carries the same 36dp padding as preferredWidth. requestLayout is
        // needed because onMeasure reads this value.
        footerWidth = (int) Math.ceil(Layout.getDesiredWidth(text, footer)) + dp(36);
        requestLayout();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            longPressConsumed = false;
        }
        // Touches go to the detector only while the menu is closed.
        if (!menuVisible) menuGesture.onTouchEvent(event);
        // While the menu is open, or after a long press in this gesture, the card claims every
        // event and the children get none.
        return menuVisible || longPressConsumed || super.dispatchTouchEvent(event);
    }

    private void cancelChildTouches(MotionEvent event) {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        // Calling super skips this class's override, so the gesture detector never sees the
        // synthetic cancel.
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    @Override public boolean performLongClick() {
        if (menuVisible) return true;
        if (menuAction == null || !isAttachedToWindow()) return false;
        // The flags are set before the action runs, so touches that arrive while the menu opens
        // are swallowed.
        longPressConsumed = true;
        menuVisible = true;
        animate().cancel();
        // When animators are disabled system-wide, the card snaps to rest instead of animating the
        // lift.
        if (ValueAnimator.areAnimatorsEnabled()) {
            animate().scaleX(1.025f).scaleY(1.025f)
                    .translationY(dp(-3)).translationZ(dp(6))
                    .setDuration(170).setInterpolator(new DecelerateInterpolator(2f)).start();
        } else resetLift();
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
        menuAction.run();
        return true;
    }

    /**
     * Callers must call this once the menu closes; until then menuVisible stays true and the card
     * keeps swallowing every touch.
     */
    public void endMenuPresentation() {
        menuVisible = false;
        animate().cancel();
        // A detached card, or one with animators disabled, snaps back at once instead of
        // animating.
        if (!isAttachedToWindow() || !ValueAnimator.areAnimatorsEnabled()) {
            resetLift();
            return;
        }
        animate().scaleX(1f).scaleY(1f).translationY(0).translationZ(0)
                .setDuration(140).setInterpolator(new DecelerateInterpolator(2f)).start();
    }

    private void resetLift() {
        setScaleX(1f);
        setScaleY(1f);
        setTranslationY(0);
        setTranslationZ(0);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // With an unspecified width, the screen width serves as the upper bound.
        int available = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? getResources().getDisplayMetrics().widthPixels : MeasureSpec.getSize(widthSpec);
        // For example, with 1000px available, a preferred width of 173 and a footer width of 300,
        // the card measures to exactly 300.
        int outer = fullWidth ? available : Math.min(available,
                Math.max(preferredWidth, footerWidth));
        // Forcing an exact width makes the children wrap to the card's chosen width.
        super.onMeasure(MeasureSpec.makeMeasureSpec(outer, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // A blurred card intercepts every touch, so its children never receive one.
        return blurred || super.onInterceptTouchEvent(event);
    }

    @Override public void draw(Canvas canvas) {
        // The manual blur runs only below API 31 and only once the view has a size.
        if (!blurred || Build.VERSION.SDK_INT >= 31 || getWidth() == 0 || getHeight() == 0) {
            super.draw(canvas);
            return;
        }
        // The scale is at most 1/6 and shrinks further so the longer side stays within 256px. For
        // example, 1080x400 gives 180x67, and 3000x600 gives 256x51.
        float scale = Math.min(1f / 6f, 256f / Math.max(getWidth(), getHeight()));
        int width = Math.max(1, Math.round(getWidth() * scale));
        int height = Math.max(1, Math.round(getHeight() * scale));
        if (sampled == null || sampled.getWidth() != width || sampled.getHeight() != height) {
            releaseSample();
            sampled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            sampleCanvas = new Canvas(sampled);
            pixels = new int[width * height];
            scratch = new int[pixels.length];
        }
        // Clearing the bitmap keeps the previous frame from showing through transparent areas.
        sampled.eraseColor(0);
        int saved = sampleCanvas.save();
        // Scaling the canvas draws the whole card into the small bitmap.
        sampleCanvas.scale(width / (float) getWidth(), height / (float) getHeight());
        super.draw(sampleCanvas);
        sampleCanvas.restoreToCount(saved);
        sampled.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels and a scratch array of the same size go to CardBlurPixels.apply, and the
        // pixels are then written back into the bitmap.
        CardBlurPixels.apply(pixels, scratch, width, height);
        sampled.setPixels(pixels, 0, width, 0, 0, width, height);
        destination.set(0, 0, getWidth(), getHeight());
        // The bitmap-filter paint smooths the stretch from the small sample back to full size.
        canvas.drawBitmap(sampled, null, destination, filter);
    }

    private void releaseSample() {
        if (sampled != null) sampled.recycle();
        sampled = null;
        sampleCanvas = null;
        scratch = null;
        pixels = null;
    }

    @Override protected void onDetachedFromWindow() {
        long now = SystemClock.uptimeMillis();
        // A synthetic cancel resets the detector so that a pending long press cannot fire after
        // detach.
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        menuGesture.onTouchEvent(cancel);
        cancel.recycle();
        // The menu state is reset here because endMenuPresentation may never be called for a
        // detached card.
        menuVisible = false;
        animate().cancel();
        resetLift();
        releaseSample();
        super.onDetachedFromWindow();
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private float sp(float value) {
        // Uses scaledDensity so that text sizes follow the user's font scale.
        return value * getResources().getDisplayMetrics().scaledDensity;
    }
}
