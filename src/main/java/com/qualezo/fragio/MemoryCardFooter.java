/*
 * Builds a horizontal footer row with two tappable labels: the memory's timestamp and a pluralized
 * comment count. refresh recomputes both labels' text and visibility from the memory, the selected
 * flag and the stored time format. It hides the whole footer when neither label shows, and hands
 * the visible text to the content-changed callback. Tapping the timestamp opens a popup of
 * formats; the choice is saved in shared preferences and read back on each refresh. Tapping the
 * count runs the comments callback.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.ZoneId;
import java.util.function.Consumer;

/** Footer showing a memory's timestamp and comment count. */
public final class MemoryCardFooter extends LinearLayout {
    /**
     * The memory's blur flag and comment list are read fresh on every refresh, so each call
     * reflects their current values.
     */
    private final MemoryStore.Memory memory;
    private final SharedPreferences preferences;
    private final TextView time;
    private final TextView count;
    /**
     * Null until setOnContentChanged is called; refresh skips the notification while it is null.
     */
    private Consumer<String> contentChanged;
    /**
     * The most recently shown format popup, kept so the next tap or a detach can dismiss it.
     */
    private PopupMenu menu;
    /**
     * False until setMemorySelected(true), so the timestamp starts hidden.
     */
    private boolean memorySelected;

    public MemoryCardFooter(Context context, MemoryStore.Memory memory, Runnable comments) {
        super(context);
        this.memory = memory;
        // The preference file name is constant, so every footer shares one stored format, and a
        // choice made on one card shows on the others when they refresh.
        preferences = context.getSharedPreferences("fragio-card", Context.MODE_PRIVATE);
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(HORIZONTAL);
        setPadding(0, dp(8), 0, 0);

        time = label();
        // The 48dp minimum height gives the label a full-size touch target.
        time.setMinHeight(dp(48));
        time.setGravity(Gravity.CENTER_VERTICAL);
        time.setOnClickListener(view -> showFormats());
        time.setFocusable(true);
        // Zero width with weight 1 lets the timestamp take all leftover space, which pushes the
        // count to the end of the row.
        addView(time, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        count = label();
        count.setMinHeight(dp(48));
        count.setGravity(Gravity.CENTER_VERTICAL);
        count.setOnClickListener(view -> comments.run());
        count.setFocusable(true);
        LayoutParams countParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countParams.setMarginStart(dp(8));
        addView(count, countParams);

        // This runs before any callback is set, so no content notification goes out until
        // setOnContentChanged refreshes again.
        refresh();
    }

    public void setOnContentChanged(Consumer<String> changed) {
        contentChanged = changed;
        // Refreshing here hands the new callback the current text straight away.
        refresh();
    }

    public void setMemorySelected(boolean selected) {
        memorySelected = selected;
        refresh();
    }

    public void refresh() {
        // The timestamp shows only for a selected, unblurred memory; the count shows only when
        // there is at least one comment.
        boolean showTime = memorySelected && !memory.blur;
        boolean showCount = !memory.comments.isEmpty();
        time.setText(MemoryCardPresentation.timestamp(
                memory.date, memory.createTime, ZoneId.systemDefault(), format()));
        time.setVisibility(showTime ? VISIBLE : GONE);
        // The spoken description wraps the displayed timestamp in a format string resource.
        time.setContentDescription(
                getContext().getString(R.string.memory_time_format, time.getText()));
        count.setText(getResources().getQuantityString(
                R.plurals.comment_count, memory.comments.size(), memory.comments.size()));
        count.setVisibility(showCount ? VISIBLE : GONE);
        ((LayoutParams) count.getLayoutParams()).setMarginStart(showTime ? dp(8) : 0);
        setVisibility(showTime || showCount ? VISIBLE : GONE);
        // The combined text mirrors what is visible: both labels joined by three spaces, either
        // label alone, or an empty string when the footer is gone.
        String measure = (showTime ? time.getText().toString() : "")
                + (showTime && showCount ? "   " : "")
                + (showCount ? count.getText().toString() : "");
        if (contentChanged != null) {
            contentChanged.accept(measure);
        }
    }

    private MemoryCardPresentation.TimeFormat format() {
        // A missing or unrecognized stored id resolves to DATE.
        return MemoryCardPresentation.TimeFormat.fromId(preferences.getString("timestampFormat", MemoryCardPresentation.TimeFormat.DATE.id));
    }

    private void showFormats() {
        // Dismissing the previous popup keeps at most one format menu open.
        if (menu != null) {
            menu.dismiss();
        }
        menu = new PopupMenu(getContext(), time);
        for (MemoryCardPresentation.TimeFormat format : MemoryCardPresentation.TimeFormat.values()) {
            // The ordinal serves as both the item id and its order, so the items appear in enum
            // order.
            menu.getMenu().add(Menu.NONE, format.ordinal(), format.ordinal(), format.label)
                    .setCheckable(true)
                    .setChecked(format == format())
                    .setOnMenuItemClickListener(item -> {
                        // The preference is written only when the format actually changes, but the
                        // footer refreshes either way.
                        if (format != format()) {
                            preferences.edit().putString("timestampFormat", format.id).apply();
                        }
                        refresh();
                        return true;
                    });
        }
        // Making the group exclusive gives the checkmarks radio-button behavior.
        menu.getMenu().setGroupCheckable(Menu.NONE, true, true);
        menu.show();
    }

    @Override protected void onDetachedFromWindow() {
        // Dismissing the popup stops it from outliving the detached footer.
        if (menu != null) {
            menu.dismiss();
        }
        super.onDetachedFromWindow();
    }

    private TextView label() {
        TextView view = new TextView(getContext());
        view.setTextSize(13);
        view.setTextColor(0xff6d6c64);
        view.setTypeface(FragioTypography.body(getContext()));
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels at the screen density and rounds; for example, 8dp at density 2.75
        // gives 22px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
