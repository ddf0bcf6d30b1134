/*
 * Builds a rounded, bordered vertical panel with a header row and then either an empty-state row
 * or one row per comment, each holding the comment's text, a localized timestamp and a delete
 * button. refresh throws away and rebuilds every child from the list it is given. Tapping the
 * header runs the collapse callback, and each delete button hands its own comment to the delete
 * consumer. expand and collapse drive the panel's layout height through one shared ValueAnimator,
 * and each cancels any running animation before it starts. Detaching from the window cancels the
 * animation too.
 */
package com.qualezo.fragio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.function.Consumer;

/** Collapsible panel listing a memory's comments, each with a delete button. */
public final class MemoryCommentsDrawer extends LinearLayout {
    /**
     * Opaque ARGB colors; INK and SECONDARY color the text and icons, and BORDER colors both the
     * outline stroke and the dividers between rows.
     */
    private static final int INK = 0xff141413;
    private static final int SECONDARY = 0xff6d6c64;
    private static final int BORDER = 0xffdcdacf;
    /**
     * Run when the header row is tapped; it is separate from the collapse(boolean, Runnable)
     * method, which the header never calls directly.
     */
    private final Runnable collapse;
    /**
     * Receives the comment whose delete button was tapped; the row stays on screen until refresh
     * is called with a new list.
     */
    private final Consumer<MemoryStore.Comment> delete;

    public MemoryCommentsDrawer(
        Context context,
        List<MemoryStore.Comment> comments,
        Runnable collapse,
        Consumer<MemoryStore.Comment> delete
    ) {
        super(context);
        this.collapse = collapse;
        this.delete = delete;
        setOrientation(VERTICAL);
        setPadding(dp(10), dp(16), dp(10), dp(16));
        GradientDrawable surface = shape(0xfff5f4ed, 12);
        surface.setStroke(dp(1), BORDER);
        setBackground(surface);
        // Clips the children to the rounded background outline, so rows stay inside the 12dp
        // corners while the height shrinks or grows.
        setClipToOutline(true);
        refresh(comments);
    }

    /** Rebuilds the header and comment rows from the given list. */
    public void refresh(List<MemoryStore.Comment> comments) {
        // Every call removes all children, the header included, so refresh can be called any
        // number of times with a changed list.
        removeAllViews();
        var heading = row();
        heading.setPadding(0, dp(5), 0, 0);
        heading.setMinimumHeight(dp(44));
        var heart = new ImageView(getContext());
        heart.setImageResource(R.drawable.ic_comments);
        heart.setImageTintList(ColorStateList.valueOf(FragioTheme.deep(FragioTheme.accent(getContext()).color)));
        heading.addView(heart, new LayoutParams(dp(18), dp(18)));
        var title = label(getContext().getString(R.string.comments), 15, INK);
        title.setTypeface(FragioTypography.semibold(getContext()));
        var params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        params.setMarginStart(dp(8));
        heading.addView(title, params);
        // The count badge appears only for a non-empty list; for example, three comments show a
        // pill reading 3.
        if (!comments.isEmpty()) {
            var count = label(Integer.toString(comments.size()), 11, SECONDARY);
            count.setGravity(Gravity.CENTER);
            count.setPadding(dp(7), dp(3), dp(7), dp(3));
            count.setBackground(shape(0xffe8e5d9, 12));
            var countParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            countParams.setMarginEnd(dp(10));
            heading.addView(count, countParams);
        }
        heading.setContentDescription(getContext().getString(R.string.collapse_comments));
        // The whole header is the tap target, and its content description names the collapse
        // action for screen readers.
        heading.setOnClickListener(ignored -> this.collapse.run());
        addView(heading, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // An empty list shows the placeholder row and returns early, so no formatter or comment
        // rows are built.
        if (comments.isEmpty()) {
            var empty = row();
            empty.setPadding(0, dp(14), 0, dp(2));
            var gray = new ImageView(getContext());
            gray.setImageResource(R.drawable.ic_comments_empty);
            gray.setImageTintList(ColorStateList.valueOf(SECONDARY));
            empty.addView(gray, new LayoutParams(dp(24), dp(24)));
            var text = label(getContext().getString(R.string.no_comments), 14, SECONDARY);
            var textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textParams.setMarginStart(dp(10));
            empty.addView(text, textParams);
            addView(empty);
            return;
        }
        // Medium date plus short time in the app's locale, built once per refresh and shared by
        // every row.
        var formatter = DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(AppLocale.current(getContext()));
        for (int i = 0; i < comments.size(); i++) {
            MemoryStore.Comment item = comments.get(i);
            var line = row();
            line.setGravity(Gravity.TOP);
            // The first row gets 14dp top padding and the others 12dp, and only the last row has
            // no bottom padding; with two comments that gives 14/12 and then 12/0.
            line.setPadding(dp(8), dp(i == 0 ? 14 : 12), 0, dp(i == comments.size() - 1 ? 0 : 12));
            var body = new LinearLayout(getContext());
            body.setOrientation(VERTICAL);
            var content = label(item.content(), 16, INK);
            content.setTypeface(FragioTypography.editorial(getContext()));
            content.setLineSpacing(dp(4), 1f);
            body.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // createTime is read as epoch milliseconds and shown in the device's default time
            // zone.
            var time = label(
                Instant.ofEpochMilli(item.createTime())
                    .atZone(ZoneId.systemDefault())
                    .format(formatter),
                11,
                SECONDARY
            );
            var timeParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            timeParams.topMargin = dp(6);
            body.addView(time, timeParams);
            line.addView(body, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            // A 48dp delete button whose lambda captures this row's item, so each button reports
            // its own comment.
            line.addView(
                FragioIcons.button(getContext(), R.drawable.ic_delete,
                    getContext().getString(R.string.delete_comment), 0xffb94036,
                    () -> delete.accept(item)),
                new LayoutParams(dp(48), dp(48))
            );
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // A 1dp divider goes between rows only, never after the last one.
            if (i < comments.size() - 1) {
                var rule = new View(getContext());
                rule.setBackgroundColor(BORDER);
                addView(rule, new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));
            }
        }
    }

    /**
     * Shared by expand and collapse; cancelling it sets the listener's canceled flag, so an
     * interrupted animation never runs its callback.
     */
    private ValueAnimator animation;

    /** Shows the drawer, growing it from zero height when animations are enabled. */
    public void expand(boolean animate, Runnable ready) {
        if (animation != null) animation.cancel();
        setVisibility(VISIBLE);
        var params = getLayoutParams();
        if (animate && ValueAnimator.areAnimatorsEnabled()) {
            // Measures the content at the parent's width less 20dp with an unspecified height,
            // which gives the full content height as the target; Math.max keeps the width at 1 or
            // more when the parent has no width yet.
            int width = Math.max(1, ((View) getParent()).getWidth() - dp(20));
            measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
            animateHeight(0, getMeasuredHeight(), true, ready);
        } else {
            // Without animation the drawer goes straight to WRAP_CONTENT and full view, undoing
            // what an earlier collapse left, and ready runs synchronously.
            params.height = LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);
            setTranslationY(0);
            setAlpha(1);
            if (ready != null) ready.run();
        }
    }

    /** Shrinks the drawer to zero height, then runs the callback. */
    public void collapse(boolean animate, Runnable finished) {
        if (animation != null) animation.cancel();
        if (animate && ValueAnimator.areAnimatorsEnabled()) {
            // Animates from the current height down to 0 and leaves the layout height at 0; a
            // later expand restores it.
            animateHeight(getHeight(), 0, false, finished);
        } else {
            // The non-animated path runs finished at once, without a null check and without
            // touching the height, alpha or translation.
            finished.run();
        }
    }

    /**
     * Each frame writes the animated value into the layout height and moves alpha and translationY
     * together with it. While expanding, alpha goes from 0 to 1 and translationY from -8dp to 0;
     * collapsing reverses both. At fraction 0.5, for example, alpha is 0.5 and the offset is -4dp.
     * Expanding takes 240ms and collapsing takes 180ms.
     */
    private void animateHeight(int from, int to, boolean expanding, Runnable finished) {
        animation = ValueAnimator.ofInt(from, to);
        animation.setDuration(expanding ? 240 : 180);
        animation.setInterpolator(new DecelerateInterpolator(2f));
        animation.addUpdateListener(motion -> {
            var params = getLayoutParams();
            params.height = (Integer) motion.getAnimatedValue();
            setLayoutParams(params);
            float ratio = motion.getAnimatedFraction();
            setAlpha(expanding ? ratio : 1f - ratio);
            setTranslationY(dp(-8) * (expanding ? 1f - ratio : ratio));
        });
        animation.addListener(new AnimatorListenerAdapter() {
            // A fresh flag for each animation, so a cancel affects only the animation it belongs
            // to.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator ignored) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator ignored) {
                if (canceled) return;
                if (expanding) {
                    // After expanding, the height goes back to WRAP_CONTENT, so later content
                    // changes resize the panel instead of keeping the measured target.
                    getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                    requestLayout();
                    setTranslationY(0);
                    setAlpha(1);
                }
                if (finished != null) finished.run();
            }
        });
        animation.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops height updates and callbacks from running after the view has left
        // the window.
        if (animation != null) animation.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 10dp becomes 27.5 and rounds to 28.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A LinearLayout is horizontal by default, so this gives a horizontal row with its children
     * centered vertically.
     */
    private LinearLayout row() {
        var layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private TextView label(String text, int size, int color) {
        var view = new TextView(getContext());
        view.setText(text);
        // The int size is taken in sp units, since setTextSize(float) defaults to scaled pixels.
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * The radius is given in dp and converted to pixels.
     */
    private GradientDrawable shape(int color, int radius) {
        var drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
}
