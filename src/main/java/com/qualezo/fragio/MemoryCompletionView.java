/*
 * Shows a scrolling popup of tag and person completions for the token at the editor's cursor. It
 * listens to the editor's selection, focus and text changes. Each text change first restyles the
 * text through MemoryTextStyler and then rebuilds the rows in refresh. The changing flag keeps the
 * view from reacting to its own edits and restyling. Tapping a row recomputes the completion from
 * the current text and cursor and inserts the name only if that completion is unchanged.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.BaseInputConnection;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/** Lists completion candidates for the token at the editor's cursor. */
public final class MemoryCompletionView extends ScrollView {
    private final MemoryTextEditor editor;
    private final LinearLayout rows;
    /**
     * Name lists passed to the completion lookup; both stay empty until setNames is called.
     */
    private List<String> tags = Collections.emptyList();
    private List<String> people = Collections.emptyList();
    private boolean enabled = true;
    /**
     * True while this view is changing or restyling the editor text itself; during that time the
     * watcher and refresh return at once.
     */
    private boolean changing;

    public MemoryCompletionView(Context context, MemoryTextEditor editor) {
        super(context);
        this.editor = editor;
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xfffaf9f5);
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), 0xffdcdacf);
        setBackground(background);
        setVisibility(GONE);
        setFillViewport(false);
        editor.setSelectionChanged(this::refresh);
        // This replaces any focus listener the editor already had; losing focus hides the popup,
        // because refresh needs the editor to have focus.
        editor.setOnFocusChangeListener((view, focused) -> refresh());
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Applying styles changes the Editable, which would call afterTextChanged again;
                // the flag stops that loop.
                if (changing) return;
                changing = true;
                MemoryTextStyler.apply(context, editable);
                changing = false;
                refresh();
            }
        });
        MemoryTextStyler.apply(context, editor.getText());
    }

    public void setNames(List<String> tags, List<String> people) {
        this.tags = tags;
        this.people = people;
        // Restyles under the flag so the watcher stays quiet, then refreshes once with the new
        // names.
        changing = true;
        MemoryTextStyler.apply(getContext(), editor.getText());
        changing = false;
        refresh();
    }

    public void setCompletionEnabled(boolean enabled) {
        this.enabled = enabled;
        refresh();
    }

    public void refresh() {
        if (changing) return;
        // A completion is looked up only when completion is enabled and the editor has focus;
        // otherwise the null result hides the popup.
        MemoryTextMetadata.Completion completion = enabled && editor.hasFocus()
            ? MemoryTextMetadata.completion(
                editor.getText().toString(), editor.getSelectionStart(),
                editor.getSelectionEnd(), tags, people)
            : null;
        rows.removeAllViews();
        if (completion == null) {
            setVisibility(GONE);
            return;
        }
        // Each row is at least 48dp high, or 1.4 times the editor's text size plus 18dp if that is
        // larger; with 50px text at density 2 that gives max(96, 70 + 36) = 106px.
        int rowHeight = Math.max(
            dp(48),
            (int) (editor.getTextSize() * 1.4f) + dp(18)
        );
        for (MemoryTextMetadata.Candidate candidate : completion.candidates()) {
            TextView row = new TextView(getContext());
            row.setTextSize(15);
            row.setTextColor(0xff141413);
            // The row shows the marker followed by the name; new candidates are wrapped in the
            // entity_new_candidate string.
            String inserted = completion.marker() + candidate.name();
            row.setText(candidate.isNew()
                ? getContext().getString(R.string.entity_new_candidate, inserted) : inserted);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(8), dp(12), dp(8));
            row.setMaxLines(2);
            row.setEllipsize(TextUtils.TruncateAt.END);
            TypedValue ripple = new TypedValue();
            getContext().getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, ripple, true);
            row.setBackgroundResource(ripple.resourceId);
            // Snapshot of the completion these rows were built for, so a tap can tell whether the
            // text or cursor has since moved.
            MemoryTextMetadata.Completion initial = completion;
            row.setOnClickListener(ignored -> {
                String text = editor.getText().toString();
                int selectionStart = editor.getSelectionStart();
                int selectionEnd = editor.getSelectionEnd();
                MemoryTextMetadata.Completion current = MemoryTextMetadata.completion(
                    text, selectionStart, selectionEnd, tags, people);
                // If the completion has disappeared or changed since the rows were built, the tap
                // inserts nothing and the rows are rebuilt instead.
                if (current == null || !current.equals(initial)) {
                    refresh();
                    return;
                }
                String updated = MemoryTextMetadata.replace(text, current, candidate.name());
                changing = true;
                // Clears the input method's composing region from the old text before the whole
                // text is replaced.
                BaseInputConnection.removeComposingSpans(editor.getText());
                editor.setText(updated);
                // The cursor offset counts one character before the name and one after it; with
                // start 10 and the name anna, the cursor lands at 16.
                editor.setSelection(current.start() + 1 + candidate.name().length() + 1);
                MemoryTextStyler.apply(getContext(), editor.getText());
                changing = false;
                refresh();
            });
            rows.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        }
        // The popup height is capped at 192dp; at density 1, three 48dp rows need 144dp, while
        // five rows are capped at 192dp and scroll. The height is set only once layout params
        // exist.
        if (getLayoutParams() != null) {
            getLayoutParams().height = Math.min(
                dp(192), completion.candidates().size() * rowHeight);
        }
        setVisibility(VISIBLE);
        requestLayout();
        // Scrolls back to the top so the first candidate shows after each rebuild.
        scrollTo(0, 0);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
