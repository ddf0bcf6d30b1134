package com.qualezo.fragio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BiConsumer;
import java.util.function.IntFunction;

public final class MemoryTodoTextView extends LinearLayout {
    private final IntFunction<String> toggle;
    private final BiConsumer<Character, String> open;

    public MemoryTodoTextView(
            Context context,
            String content,
            IntFunction<String> toggle
    ) {
        // With no open callback, tokens are colored but not tappable.
        this(context, content, toggle, null);
    }

    public MemoryTodoTextView(
            Context context,
            String content,
            IntFunction<String> toggle,
            BiConsumer<Character, String> open
    ) {
        super(context);
        this.toggle = toggle;
        this.open = open;
        setOrientation(VERTICAL);
        render(content);
    }

    private void render(String content) {
        // Clears the previous rows so each render shows only the given content.
        removeAllViews();
        for (MemoryTodoLine line : MemoryTodoLine.lines(content)) {
            if (!line.todo) {
                // Empty lines also get a label, which keeps blank lines as spacing.
                addView(label(line.title, false), new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                continue;
            }
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(48));
            CheckBox checkbox = new CheckBox(getContext());
            checkbox.setChecked(line.completed);
            checkbox.setButtonDrawable(R.drawable.todo_checkbox);
            checkbox.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // Checked boxes use the deep accent color, and unchecked ones a fixed grey.
            checkbox.setButtonTintList(new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[0]
                    },
                    new int[]{FragioTheme.deep(FragioTheme.accent(getContext()).color), 0xFF6D6C64}
            ));
            // Zeroing the minimum sizes and padding lets the 48dp layout params alone size the
            // checkbox.
            checkbox.setMinHeight(0);
            checkbox.setMinWidth(0);
            checkbox.setMinimumHeight(0);
            checkbox.setMinimumWidth(0);
            checkbox.setPadding(0, 0, 0, 0);
            // The description names the action a tap will perform and the item title.
            checkbox.setContentDescription(getContext().getString(
                    line.completed ? R.string.uncomplete_todo : R.string.complete_todo,
                    line.title
            ));
            checkbox.setOnClickListener(view -> render(toggle.apply(line.index)));
            row.addView(checkbox, new LayoutParams(dp(48), dp(48)));
            TextView title = label(line.title, line.completed);
            title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 gives the title all the space left after the checkbox.
            row.addView(title, new LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            addView(row, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }
    }

    private TextView label(String text, boolean completed) {
        TextView view = new TextView(getContext());
        MemoryTextStyler.set(view, text, open);
        view.setTextSize(FragioTypography.MEMORY_BODY_SP);
        // This base color does not change token spans, which carry their own color.
        view.setTextColor(completed ? 0xFF6D6C64 : 0xFF141413);
        view.setTypeface(FragioTypography.body(getContext()));
        view.setGravity(Gravity.START | Gravity.TOP);
        if (completed) {
            view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        return view;
    }

    private int dp(int value) {
        // Example: 48 at density 2.75 gives 132 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
