/*
 * Builds an Android page that lists to-do items grouped by date, loads them from a MemoryStore on
 * the io executor, and shows a summary card, a three-way filter, expandable item cards and step
 * editing. Each edit builds a copy of the item and saves it on the io executor; cancelling goes
 * through a separate store call. Afterwards, on the UI thread, both paths reload, and render
 * throws away and rebuilds the whole content view from the current fields. reload tags each
 * request with a generation number so that only the latest result is applied, and dispose stops
 * later reloads and result delivery.
 */
package com.qualezo.fragio;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public final class TodoListPage extends DestinationPage {
    /**
     * ARGB colour constants shared by render, the drawables and the nested tick view, which reads
     * GREEN.
     */
    private static final int BORDER = 0xFFDCDACF; private static final int CARD = 0xFFFAF9F5; private static final int INK = 0xFF141413;
    private static final int MUTED = 0xFF6D6C64; private static final int GREEN = 0xFF12A932; private static final int PAPER = 0xFFF5F4ED;
    private final MemoryStore store; private final ExecutorService io; private final Runnable changed; private final Random random = new Random();
    private final ScrollView scroll; private final LinearLayout content; private final Set<String> expanded = new HashSet<>();
    /**
     * filter 0 shows every item, 1 only incomplete items and 2 only completed ones; these values
     * match the chip indexes in filterBar. loading starts true, so the first render shows a
     * spinner instead of the empty message.
     */
    private List<MemoryStore.TodoGroup> groups = new ArrayList<>(); private int filter; private boolean loading = true; private String errorMessage;
    /**
     * reloadGeneration rises on each reload call, busy is true only while render is rebuilding,
     * and active is cleared by dispose.
     */
    private int reloadGeneration; private boolean busy; private boolean active = true;
    /**
     * render runs first with no groups and loading set, which shows the spinner, and then reload
     * starts the first fetch.
     */
    public TodoListPage(Activity activity, MemoryStore store, ExecutorService io, Runnable changed, Runnable showTimeline, Runnable openSidebar) {
        super(activity, activity.getString(R.string.todo), true, showTimeline, openSidebar); this.store = store; this.io = io; this.changed = changed;
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; zero height with weight 1 lets the scroll
        // view take the remaining height.
        scroll = new ScrollView(activity); scroll.setFillViewport(true); addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(16), 0, dp(16), dp(16)); scroll.addView(content, new ViewGroup.LayoutParams(-1, -2));
        render(); reload();
    }
    /**
     * After this, reload returns at once and pending load results are dropped when they arrive;
     * saves already queued on io still run.
     */
    public void dispose() { active = false; }
    private void reload() {
        if (!active) return;
        // Example: two quick reloads get request numbers 1 and 2; when the first load finishes, 1
        // no longer equals reloadGeneration, so its result is dropped.
        int request = ++reloadGeneration; loading = true; render();
        io.execute(() -> {
            List<MemoryStore.TodoGroup> loaded; String error = null;
            // A failed load yields an empty list plus a message, with toString as a fallback when
            // getMessage is null; render passes that message through errorText.
            try { loaded = store.todoGroups(); } catch (RuntimeException exception) { loaded = new ArrayList<>(); error = exception.getMessage() != null ? exception.getMessage() : exception.toString(); }
            // The local variables are reassigned in the try/catch, so these effectively final
            // copies are needed for the lambda to capture them.
            List<MemoryStore.TodoGroup> result = loaded; String failure = error;
            // Results of a superseded reload are dropped.
            activity.runOnUiThread(() -> { if (!active || request != reloadGeneration) return; groups = result; errorMessage = failure; loading = false; render(); });
        });
    }
    /**
     * Maps the filter value onto an item's completion flag; any value other than 1 or 2 passes
     * every item.
     */
    private boolean includes(boolean completed) {
        if (filter == 1) return !completed;
        if (filter == 2) return completed;
        return true;
    }
    private void render() {
        content.removeAllViews(); busy = true; List<TodoPlanDocument.Item> visible = new ArrayList<>();
        // Summary counts ignore the filter and skip blurred groups, so they always cover every
        // item in the visible groups.
        for (MemoryStore.TodoGroup group : groups) if (!group.blurred) visible.addAll(group.document.items);
        int incomplete = 0, completed = 0; for (TodoPlanDocument.Item item : visible) if (item.isCompleted) completed++; else incomplete++;
        content.addView(summary(incomplete, completed), margin(-1, -2)); content.addView(filterBar(), margin(-1, -2));
        // Groups with no item passing the filter are skipped entirely, date header included. A
        // blurred group with a passing item shows its date and a hidden-memory card in place of
        // its items.
        boolean any = false; for (MemoryStore.TodoGroup group : groups) {
            List<TodoPlanDocument.Item> items = new ArrayList<>(); for (TodoPlanDocument.Item item : group.document.items) if (includes(item.isCompleted)) items.add(item);
            if (items.isEmpty()) continue; any = true; TextView date = label(dateFormat().format(group.date), 13, MUTED, FragioTypography.medium(activity));
            LinearLayout.LayoutParams dateParams = margin(-1, -2); dateParams.topMargin = dp(4); content.addView(date, dateParams);
            if (group.blurred) { TextView hidden = label(getString(R.string.hidden_memory), 15, MUTED, null); hidden.setPadding(dp(18), dp(18), dp(18), dp(18)); hidden.setBackground(card()); content.addView(hidden, margin(-1, -2)); continue; }
            for (TodoPlanDocument.Item item : items) content.addView(itemCard(group, item), margin(-1, -2));
        }
        // Status order is error, then loading, then empty. A failed load has already cleared
        // groups, so the page then shows only a 0/0 summary, the filter, the error text and a
        // retry button.
        if (errorMessage != null) { TextView error = label(errorText(errorMessage), 15, 0xFFB3261E, null); content.addView(error, margin(-1, -2)); Button retry = new Button(activity); retry.setText(getString(R.string.retry)); retry.setOnClickListener(view -> reload()); content.addView(retry, margin(-1, -2)); }
        else if (loading) { ProgressBar progress = new ProgressBar(activity); LinearLayout.LayoutParams params = margin(-1, -2); params.gravity = Gravity.CENTER_HORIZONTAL; params.topMargin = dp(40); content.addView(progress, params); }
        else if (!any) { TextView empty = label(getString(R.string.no_todos), 22, INK, FragioTypography.semibold(activity)); empty.setGravity(Gravity.CENTER); content.addView(empty, margin(-1, -2)); TextView detail = label(getString(R.string.no_todos_hint), 15, MUTED, null); detail.setGravity(Gravity.CENTER); LinearLayout.LayoutParams detailParams = margin(-1, -2); detailParams.topMargin = dp(6); content.addView(detail, detailParams); }
        // Cleared at the end, so a chip click is ignored while this method is building views.
        busy = false;
    }
    /**
     * Builds the localized medium date style for the app's chosen locale on each call.
     */
    private DateTimeFormatter dateFormat() { return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(AppLocale.current(activity)); }
    /**
     * The large number is the incomplete count and the green number is the completed count. The
     * tick bar fills completed out of incomplete plus completed.
     */
    private View summary(int incomplete, int completed) {
        LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(20), dp(20), dp(20), dp(20)); card.setBackground(card());
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); card.addView(row, margin(-1, -2));
        LinearLayout left = new LinearLayout(activity); left.setOrientation(LinearLayout.VERTICAL); TextView count = label(Integer.toString(incomplete), 36, MUTED, FragioTypography.semibold(activity)); left.addView(count, margin(-2, -2));
        TextView remaining = label(getString(R.string.remaining), 15, MUTED, null); LinearLayout.LayoutParams remainingParams = margin(-2, -2); remainingParams.topMargin = dp(4); left.addView(remaining, remainingParams); row.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout right = new LinearLayout(activity); right.setOrientation(LinearLayout.VERTICAL); right.setGravity(Gravity.END); TextView completedCount = label(Integer.toString(completed), 24, GREEN, FragioTypography.medium(activity)); right.addView(completedCount, margin(-2, -2));
        TextView completedLabel = label(getString(R.string.completed), 15, MUTED, null); LinearLayout.LayoutParams completedParams = margin(-2, -2); completedParams.topMargin = dp(4); right.addView(completedLabel, completedParams); row.addView(right, new LinearLayout.LayoutParams(-2, -2));
        CompletionTicksView ticks = new CompletionTicksView(activity, completed, incomplete + completed, dp(28)); LinearLayout.LayoutParams tickParams = margin(-1, -2); tickParams.topMargin = dp(16); tickParams.bottomMargin = dp(16); card.addView(ticks, tickParams);
        card.addView(label(getString(R.string.todo_summary_detail), 12, MUTED, null), margin(-2, -2)); return card;
    }
    private View filterBar() {
        // Each chip's index in this array is the filter value it selects.
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setContentDescription(getString(R.string.todo_filter)); int[] names = { R.string.filter_all, R.string.filter_in_progress, R.string.filter_completed };
        for (int index = 0; index < names.length; index++) {
            // Selecting a chip only changes filter and re-renders; the expanded set is kept, so
            // open cards stay open.
            boolean selected = filter == index; String text = getString(names[index]); TextView chip = label(text, 17, selected ? INK : MUTED, selected ? FragioTypography.medium(activity) : null); chip.setPadding(dp(18), 0, dp(18), 0); chip.setMinHeight(dp(48)); chip.setGravity(Gravity.CENTER); chip.setBackground(selected ? capsule(0x0F141413) : null); chip.setContentDescription(text + (selected ? ", " + getString(R.string.accent_selected) : "")); chip.setSelected(selected); final int value = index; chip.setOnClickListener(view -> { if (busy) return; filter = value; render(); }); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(48)); params.rightMargin = dp(8); row.addView(chip, params);
        } return row;
    }
    private View itemCard(MemoryStore.TodoGroup group, TodoPlanDocument.Item item) {
        // Expansion is keyed by item id in a set that outlives render and reload; ids of items
        // that disappear stay in the set.
        LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(18), dp(18), dp(18), dp(18)); card.setBackground(card()); boolean isExpanded = expanded.contains(item.id);
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); card.addView(row, margin(-1, -2));
        // The new state comes from item.isCompleted, not from the checkbox, and every step copy is
        // set to match. Example: an incomplete item with 1 of 3 steps done is saved as completed
        // with 3 of 3.
        CheckBox checkBox = checkbox(item.title, item.isCompleted, checked -> { TodoPlanDocument.Item copy = item.copy(); copy.isCompleted = !item.isCompleted; copy.steps.clear(); for (TodoPlanDocument.Step step : item.steps) { TodoPlanDocument.Step stepCopy = step.copy(); stepCopy.isCompleted = copy.isCompleted; copy.steps.add(stepCopy); } save(copy, group, card); }); row.addView(checkBox, new LinearLayout.LayoutParams(dp(28), dp(44)));
        // isExpanded was captured when the card was built; this is sound because render rebuilds
        // the card after each toggle.
        LinearLayout text = new LinearLayout(activity); text.setOrientation(LinearLayout.VERTICAL); text.setPadding(0, dp(10), 0, dp(10)); text.setOnClickListener(view -> { if (isExpanded) expanded.remove(item.id); else expanded.add(item.id); render(); });
        // An empty title shows a placeholder string, and completed items are struck through.
        TextView title = label(item.title.isEmpty() ? getString(R.string.untitled_todo) : item.title, 17, INK, null); if (item.isCompleted) title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); text.addView(title, margin(-1, -2));
        // The progress row and ticks appear only for items with steps. The percentage is
        // item.completion() rounded; the tick bar uses the counted done steps.
        if (!item.steps.isEmpty()) { int done = 0; for (TodoPlanDocument.Step step : item.steps) if (step.isCompleted) done++; LinearLayout progressRow = new LinearLayout(activity); progressRow.setOrientation(LinearLayout.HORIZONTAL); TextView progress = label(activity.getString(R.string.todo_steps_count, done, item.steps.size()), 12, MUTED, null); progressRow.addView(progress, new LinearLayout.LayoutParams(0, -2, 1)); progressRow.addView(label(Math.round(item.completion() * 100.0) + "%", 12, MUTED, null), new LinearLayout.LayoutParams(-2, -2)); LinearLayout.LayoutParams progressRowParams = margin(-1, -2); progressRowParams.topMargin = dp(8); text.addView(progressRow, progressRowParams); CompletionTicksView ticks = new CompletionTicksView(activity, done, item.steps.size(), dp(18)); LinearLayout.LayoutParams ticksParams = margin(-1, -2); ticksParams.topMargin = dp(8); text.addView(ticks, ticksParams); }
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // The chevron points up when expanded; its description is picked from the collapsed and
        // expanded strings by the same flag.
        ImageView chevron = new ImageView(activity); chevron.setImageResource(R.drawable.ic_expand_more); chevron.setImageTintList(ColorStateList.valueOf(MUTED)); chevron.setRotation(isExpanded ? 180 : 0); chevron.setContentDescription(getString(isExpanded ? R.string.collapsed : R.string.expanded)); LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dp(24), dp(24)); chevronParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; chevronParams.topMargin = dp(10); row.addView(chevron, chevronParams);
        if (isExpanded) card.addView(expandedBody(group, item, card)); return card;
    }
    /**
     * Step edits change a local draft of step copies and then persist the whole draft as the
     * item's step list.
     */
    private View expandedBody(MemoryStore.TodoGroup group, TodoPlanDocument.Item item, View card) {
        LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); View line = new View(activity); line.setBackgroundColor(BORDER); LinearLayout.LayoutParams lineParams = margin(-1, 1); lineParams.topMargin = dp(12); lineParams.bottomMargin = dp(4); body.addView(line, lineParams);
        // The cancel action runs changed only on success and toasts on failure; it reloads in both
        // cases.
        TextView cancel = label(getString(R.string.cancel_todo), 17, accent(), null); cancel.setMinHeight(dp(44)); cancel.setGravity(Gravity.CENTER_VERTICAL); cancel.setOnClickListener(view -> io.execute(() -> { String error = null; try { store.cancelTodoPlanItem(item, group); } catch (RuntimeException exception) { error = exception.getMessage() != null ? exception.getMessage() : exception.toString(); } String failure = error; activity.runOnUiThread(() -> { if (failure != null) toast(errorText(failure)); else changed.run(); reload(); }); })); body.addView(cancel, margin(-1, -2));
        // The copies keep edits off the displayed item until the store accepts a save and a reload
        // brings fresh data.
        LinearLayout steps = new LinearLayout(activity); steps.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams stepParams = margin(-1, -2); stepParams.topMargin = dp(10); body.addView(steps, stepParams); List<TodoPlanDocument.Step> draft = new ArrayList<>(); for (TodoPlanDocument.Step step : item.steps) draft.add(step.copy());
        for (int index = 0; index < draft.size(); index++) {
            TodoPlanDocument.Step step = draft.get(index); LinearLayout stepRow = new LinearLayout(activity); stepRow.setOrientation(LinearLayout.HORIZONTAL); stepRow.setGravity(Gravity.TOP); steps.addView(stepRow, margin(-1, -2));
            // Flips the draft step and saves the whole draft, so any other changes already in the
            // draft are saved with it.
            CheckBox stepBox = checkbox(step.title, step.isCompleted, checked -> { step.isCompleted = !step.isCompleted; persistSteps(group, item, draft, card); }); stepRow.addView(stepBox, new LinearLayout.LayoutParams(dp(28), dp(44)));
            EditText title = new EditText(activity); title.setText(step.title); title.setTextSize(15); title.setTextColor(INK); title.setHint(getString(R.string.step_title_hint)); title.setBackground(null); title.setMinLines(1); title.setPadding(0, dp(11), 0, dp(11)); if (step.isCompleted) title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // A title is saved only when focus leaves the field and the text differs from the
            // draft; typing alone never saves.
            title.setOnFocusChangeListener((view, focused) -> { if (!focused && !title.getText().toString().equals(step.title)) { step.title = title.getText().toString(); persistSteps(group, item, draft, card); } }); stepRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            // Removes this step from the draft and saves the shortened list.
            ImageView delete = new ImageView(activity); delete.setImageResource(R.drawable.ic_delete); delete.setImageTintList(ColorStateList.valueOf(MUTED)); delete.setContentDescription(getString(R.string.delete_step)); delete.setOnClickListener(view -> { draft.remove(step); persistSteps(group, item, draft, card); }); LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(dp(36), dp(44)); deleteParams.gravity = Gravity.CENTER_VERTICAL; stepRow.addView(delete, deleteParams);
        }
        LinearLayout add = new LinearLayout(activity); add.setOrientation(LinearLayout.HORIZONTAL); add.setGravity(Gravity.CENTER_VERTICAL); add.setPadding(dp(12), 0, 0, 0); add.setBackground(rounded(PAPER, 10)); LinearLayout.LayoutParams addParams = margin(-1, -2); addParams.topMargin = dp(10); body.addView(add, addParams);
        // The hint is chosen at random each time the body is built, so it can change on every
        // render.
        EditText input = new EditText(activity); input.setHint(getString(random.nextBoolean() ? R.string.add_step : R.string.step_hint_break)); input.setTextSize(15); input.setTextColor(INK); input.setBackground(null); input.setSingleLine(true); add.addView(input, new LinearLayout.LayoutParams(0, dp(48), 1));
        // The input is stripped of surrounding whitespace. Empty input, or a draft already at
        // MAX_STEPS, does nothing. Otherwise the step is appended to the draft and the field is
        // cleared before the save finishes.
        TextView button = label("+", 22, accent(), null); button.setGravity(Gravity.CENTER); button.setContentDescription(getString(R.string.add_step)); Runnable append = () -> { String value = input.getText().toString().strip(); if (value.isEmpty() || draft.size() >= TodoPlanDocument.MAX_STEPS) return; draft.add(new TodoPlanDocument.Step(value)); TodoPlanDocument.Item copy = item.copy(); copy.steps.clear(); copy.steps.addAll(draft); input.setText(""); save(copy, group, card); };
        // The editor listener appends on any action and returns true, consuming it.
        input.setOnEditorActionListener((view, actionId, event) -> { append.run(); return true; }); button.setOnClickListener(view -> append.run()); add.addView(button, new LinearLayout.LayoutParams(dp(44), dp(44))); return body;
    }
    /**
     * Replaces the steps of a copy of the item with the given list and saves that copy; the
     * original item is left unchanged.
     */
    private void persistSteps(MemoryStore.TodoGroup group, TodoPlanDocument.Item item, List<TodoPlanDocument.Step> steps, View card) {
        TodoPlanDocument.Item copy = item.copy(); copy.steps.clear(); copy.steps.addAll(steps); save(copy, group, card);
    }
    /**
     * Unlike cancel, a failed save still runs changed after the toast, and the page reloads in
     * both cases.
     */
    private void save(TodoPlanDocument.Item item, MemoryStore.TodoGroup group, View card) {
        io.execute(() -> { String error = null; try { store.saveTodoPlanItem(item, group); } catch (RuntimeException exception) { error = exception.getMessage() != null ? exception.getMessage() : exception.toString(); } String failure = error; activity.runOnUiThread(() -> { if (failure != null) toast(errorText(failure)); changed.run(); reload(); }); });
    }
    /**
     * The checked value is passed on, but the listeners in this class work out the new state from
     * the model instead.
     */
    private interface OnToggle { void run(boolean checked); }
    /**
     * The tint is a deep accent when checked and MUTED otherwise. Minimum sizes and padding are
     * zeroed so the box fits the 28 by 44 dp slot it is given.
     */
    private CheckBox checkbox(String title, boolean checked, OnToggle listener) {
        CheckBox checkBox = new CheckBox(activity); checkBox.setChecked(checked); checkBox.setButtonDrawable(R.drawable.todo_checkbox); checkBox.setButtonTintList(new ColorStateList(new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} }, new int[] { FragioTheme.deep(accent()), MUTED }));
        checkBox.setMinHeight(0); checkBox.setMinWidth(0); checkBox.setMinimumHeight(0); checkBox.setMinimumWidth(0); checkBox.setPadding(0, 0, 0, 0); checkBox.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The description is fixed when the box is built; it is only updated when a later render
        // rebuilds the box.
        checkBox.setContentDescription(title + ", " + getString(checked ? R.string.completed : R.string.todo_incomplete)); checkBox.setOnClickListener(view -> listener.run(checkBox.isChecked())); return checkBox;
    }
    /**
     * Turns the store's "stale" and "invalid_json" keys into localized text. Any other message is
     * shown as-is, and null becomes an empty string.
     */
    private String errorText(String key) { if ("stale".equals(key)) return getString(R.string.todo_stale); if ("invalid_json".equals(key)) return getString(R.string.todo_invalid_json); return key == null ? "" : key; }
    /**
     * Each toast is prefixed with the unable-to-save text, including for cancel failures.
     */
    private void toast(String text) { Toast.makeText(activity, getString(R.string.unable_to_save) + "\n" + text, Toast.LENGTH_LONG).show(); }
    private int accent() { return FragioTheme.accent(activity).color; } private String getString(int id) { return activity.getString(id); }
    private TextView label(String text, int size, int color, Typeface typeface) { TextView textView = new TextView(activity); textView.setText(text); textView.setTextSize(size); textView.setTextColor(color); if (typeface != null) textView.setTypeface(typeface); return textView; }
    /**
     * The stroke is at least one pixel wide, so the border stays visible when half a dp rounds to
     * zero.
     */
    private GradientDrawable card() { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(CARD); drawable.setCornerRadius(dp(18)); drawable.setStroke(Math.max(1, dp(0.5f)), 0xA6F0EEE6); return drawable; }
    private GradientDrawable capsule(int color) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(24)); return drawable; }
    private GradientDrawable rounded(int color, float radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    /**
     * Every row added through this helper gets an 18 dp bottom margin.
     */
    private LinearLayout.LayoutParams margin(int width, int height) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height); params.bottomMargin = dp(18); return params; }
    /**
     * A horizontal bar of small rounded ticks, grey for the whole width and green over the
     * completed fraction.
     */
    static final class CompletionTicksView extends View {
        private final int completed, total; private final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Values are clamped so that 0 ≤ completed ≤ total. Example: completed 5 with total 3
         * gives 3 of 3, and a negative total gives 0 of 0.
         */
        CompletionTicksView(Context context, int completed, int total, int height) { super(context); setMinimumHeight(height); this.completed = Math.min(Math.max(0, completed), Math.max(0, total)); this.total = Math.max(0, total); base.setColor(0xFFD1D1D6); fill.setColor(GREEN); setContentDescription(context.getString(R.string.completed) + " " + this.completed + " / " + this.total); }
        /**
         * The tick count is one per 8 dp of width, capped at 100 and never below 1. Example: 640
         * px at density 2 gives 40 ticks with 8 px gaps, each (640 − 8 × 39) / 40 = 8.2 px wide. A
         * zero total gives progress 0.
         */
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); float density = getResources().getDisplayMetrics().density; float width = getWidth() - getPaddingLeft() - getPaddingRight(); if (width <= 0) return; int count = Math.max(1, (int)Math.min(100f, width / (8f * density))); float gap = count > 1 ? 4f * density : 0f; float tickWidth = (width - gap * (count - 1)) / count; float progress = total > 0 ? completed / (float)total : 0f; float top = getPaddingTop(); float height = getHeight() - getPaddingTop() - getPaddingBottom();
            for (int index = 0; index < count; index++) { float left = getPaddingLeft() + index * (tickWidth + gap); canvas.drawRoundRect(left, top, left + tickWidth, top + height, .5f * density, .5f * density, base); }
            // The green pass is clipped to progress times the width, so a tick can be partly
            // filled. Example: 1 of 3 fills the leftmost third of the bar.
            canvas.save(); canvas.clipRect(getPaddingLeft(), 0, getPaddingLeft() + width * progress, getHeight()); for (int index = 0; index < count; index++) { float left = getPaddingLeft() + index * (tickWidth + gap); canvas.drawRoundRect(left, top, left + tickWidth, top + height, .5f * density, .5f * density, fill); } canvas.restore(); }
    }
}
