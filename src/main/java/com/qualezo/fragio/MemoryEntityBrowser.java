/*
 * Shows either the list of one marker's people or tags, or a single entity's page, inside a
 * scrolling column that is rebuilt from fields on every render. Navigation goes through open and
 * back, which keep a stack of list routes, and each route change resets the loaded data before
 * starting a load. Loads and writes both run on the io executor and come back through
 * runOnUiThread. The generation counter and the active flag decide whether a result still applies.
 * Every menu action goes through write, which tells the host, then reloads the page so it shows
 * the store's new state.
 */
package com.qualezo.fragio;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * People ('@') and tags ('#'): the list of one marker's entities, and one entity's page with its
 * info, photos and memories. A route with a null name is the list; otherwise it is one entity.
 */
public final class MemoryEntityBrowser extends DestinationPage {
    /**
     * MAX_PHOTOS only blocks opening the picker in addPhotos; the other three constants are the
     * row background, main text and secondary text colours used by render.
     */
    private static final int CARD = 0xFFFAF9F5; private static final int INK = 0xFF141413; private static final int MUTED = 0xFF6D6C64; private static final int MAX_PHOTOS = 5;
    /**
     * Routes compare by marker and name, so target.equals(route) in the write callbacks tells
     * whether the page still shows the entity the action was started for.
     */
    public record Route(char marker, String name) {
        /**
         * Record-style toString: the type's simple name, then each name from the semicolon-separated
         * list paired with the value at the same index, as Type[a=1, b=2].
         */
        static String describe(Object[] values, Class<?> type, String names) {
            // An empty names string needs its own case: "".split(";") yields one empty label,
            // which would print "=" and read values[0]. For example, LegacyRelation("m1", "@",
            // "ann") gives LegacyRelation[memoryId=m1, kind=@, key=ann]. Each label needs a value
            // at the same index.
            String[] labels = names.isEmpty() ? new String[0] : names.split(";");
            StringBuilder text = new StringBuilder(type.getSimpleName()).append('[');
            for (int i = 0; i < labels.length; i++) {
                if (i > 0) text.append(", ");
                text.append(labels[i]).append('=').append(values[i]);
            }
            return text.append(']').toString();
        }
    }
    /**
     * Callbacks the browser needs from its owner; the browser calls them only on the UI thread.
     */
    public interface Host {
        /**
         * Both methods are handed straight to DestinationPage's constructor as header actions.
         */
        void showTimeline(); void openSidebar();
        /** Leaves the browser to where it was opened from. */
        void back();
        /** Store data changed: the timeline reloads. */
        void changed();
        /** A timeline-style card for one memory. */
        View card(MemoryStore.Memory memory);
        /** Picks and imports images, then calls back on the main thread with the imported paths (empty when cancelled). */
        void pickPhotos(Consumer<List<String>> imported);
    }
    /**
     * stack holds only list routes, pushed when leaving a list for one of its entities.
     */
    private final MemoryStore store; private final ExecutorService io; private final PhotoThumbnailLoader thumbnails; private final Host host;
    private final LinearLayout content; private final ImageButton more; private final Deque<Route> stack = new ArrayDeque<>();
    /**
     * generation is bumped by every reload and compared when a result arrives; loaded and failed
     * pick what render shows; active is cleared only by dispose.
     */
    private Route route; private boolean loaded; private boolean failed; private int generation; private boolean active = true;
    private List<MemoryStore.Entity> entities = new ArrayList<>(); private MemoryStore.Entity entity; private List<MemoryStore.EntityPhoto> photos = new ArrayList<>(); private List<MemoryStore.Memory> memories = new ArrayList<>();
    public MemoryEntityBrowser(Activity activity, MemoryStore store, ExecutorService io, PhotoThumbnailLoader thumbnails, Route route, Host host) {
        // title is static because it runs before any field is assigned, as an argument to the
        // super constructor.
        super(activity, title(activity, route), true, host::showTimeline, host::openSidebar); this.store = store; this.io = io; this.thumbnails = thumbnails; this.host = host; this.route = route;
        // The more button sits in the header between the title and the return button; only an
        // entity's page shows it.
        more = FragioIcons.button(activity, R.drawable.ic_more, activity.getString(R.string.entity_more), INK, this::showMenu); ((ViewGroup) getChildAt(0)).addView(more, 1, new LinearLayout.LayoutParams(dp(44), dp(44)));
        // Zero height with weight 1 gives the scroll view whatever the header leaves; fill
        // viewport lets the content column cover that space even when it is short.
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(16), 0, dp(16), dp(16)); scroll.addView(content, new ViewGroup.LayoutParams(-1, -2));
        // The first show sets the more button's visibility and starts the first load.
        show(route);
    }
    private static String title(Activity activity, Route route) { return route.name() == null ? activity.getString(route.marker() == '@' ? R.string.friends : R.string.tags) : route.marker() + route.name(); }
    public Route route() { return route; }
    /**
     * Moving from a list to one of its entities remembers the list, so back returns to it. A list
     * route forgets what was remembered; another entity keeps it.
     */
    public void open(Route next) {
        // Trace: list '@' to "@Ann" pushes the list; "@Ann" to "@Bob" takes neither branch and
        // keeps it; "@Ann" to "#work", or any move to a list, clears it. Back from "#work"
        // therefore never returns to the friends list.
        if (next.name() != null && route.name() == null && next.marker() == route.marker()) stack.push(route);
        else if (next.name() == null || next.marker() != route.marker()) stack.clear();
        show(next);
    }
    /** Returns false when nothing inside the browser is left to go back to. */
    public boolean back() { if (stack.isEmpty()) return false; show(stack.pop()); return true; }
    /** After this call, reloads do nothing and pending results are dropped. */
    public void dispose() { active = false; }
    private void show(Route next) {
        // All data is cleared so render shows the loading text rather than the previous route's
        // entities; the more button is hidden on lists.
        route = next; loaded = false; failed = false; entities = new ArrayList<>(); entity = null; photos = new ArrayList<>(); memories = new ArrayList<>(); retitle(); more.setVisibility(next.name() == null ? GONE : VISIBLE); reload();
    }
    private void retitle() { setTitle(title(activity, route)); }
    /**
     * Loads on io and applies on the UI thread; only the latest request applies. Data already
     * shown stays until the new data arrives.
     */
    public void reload() {
        // request and target are captured before the io task runs, so a later show or reload
        // cannot change what this task loads or whether it is treated as the latest. The render
        // here shows loading after show, or the current data on a plain reload.
        if (!active) return; int request = ++generation; Route target = route; render();
        io.execute(() -> {
            List<MemoryStore.Entity> list = new ArrayList<>(); MemoryStore.Entity found = null; List<MemoryStore.EntityPhoto> pictures = new ArrayList<>(); List<MemoryStore.Memory> mentions = new ArrayList<>(); boolean error = false;
            try {
                list = store.entities(target.marker());
                // Matching is on MemoryTextMetadata.key, so a name typed in another case still
                // finds its entity; if several match, the last one wins, and with none found stays
                // null and the page still renders photos and memories.
                if (target.name() != null) { String key = MemoryTextMetadata.key(target.name()); for (MemoryStore.Entity candidate : list) if (candidate.key().equals(key)) found = candidate; pictures = store.entityPhotos(target.marker(), target.name()); mentions = store.entityMemories(target.marker(), target.name()); }
            } catch (RuntimeException exception) { error = true; }
            // Effectively final copies are needed for capture by the UI-thread lambda.
            List<MemoryStore.Entity> resultList = list; MemoryStore.Entity resultEntity = found; List<MemoryStore.EntityPhoto> resultPhotos = pictures; List<MemoryStore.Memory> resultMemories = mentions; boolean resultError = error;
            activity.runOnUiThread(() -> {
                // Stale results are dropped: if reloads 3 and 4 are both pending, result 3 sees
                // generation 4 and returns without touching fields.
                if (!active || request != generation) return;
                // On failure loaded is left as it was, and render shows the error and retry button
                // instead of any data.
                failed = resultError; if (resultError) { render(); return; }
                loaded = true; entities = resultList; entity = resultEntity; photos = resultPhotos; memories = resultMemories;
                // A name typed in another case follows the stored display name.
                if (entity != null && !entity.name().equals(route.name())) { route = new Route(route.marker(), entity.name()); retitle(); }
                // The route replaced above does not change the stack, which holds only list
                // routes.
                render();
            });
        });
    }
    /**
     * Order matters: an error hides everything, then an unfinished load shows loading, and only
     * then is the route's content drawn.
     */
    private void render() {
        content.removeAllViews();
        // Retry clears failed before reloading so the render inside reload does not show the error
        // again.
        if (failed) { content.addView(label(getString(R.string.entity_load_error), 15, 0xFFB3261E, null), margin(-2, -2)); Button retry = new Button(activity); retry.setText(getString(R.string.entity_retry)); retry.setOnClickListener(view -> { failed = false; reload(); }); content.addView(retry, margin(-2, -2)); return; }
        if (!loaded) { TextView loading = label(getString(R.string.entity_loading), 15, MUTED, null); loading.setGravity(Gravity.CENTER); LinearLayout.LayoutParams params = margin(-1, -2); params.topMargin = dp(40); content.addView(loading, params); return; }
        if (route.name() == null) renderList(); else renderEntity();
    }
    private void renderList() {
        if (entities.isEmpty()) { TextView empty = label(getString(route.marker() == '@' ? R.string.entity_no_friends : R.string.entity_no_tags), 17, MUTED, null); empty.setGravity(Gravity.CENTER); LinearLayout.LayoutParams params = margin(-1, -2); params.topMargin = dp(40); content.addView(empty, params); return; }
        for (MemoryStore.Entity item : entities) {
            LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(14), dp(12), dp(14), dp(12)); row.setBackground(rounded(CARD, 18));
            row.addView(avatar(item.name(), item.previewPath()), new LinearLayout.LayoutParams(dp(48), dp(48)));
            LinearLayout text = new LinearLayout(activity); text.setOrientation(LinearLayout.VERTICAL); text.setPadding(dp(14), 0, 0, 0);
            text.addView(label(item.marker() + item.name(), 17, INK, FragioTypography.medium(activity)), new LinearLayout.LayoutParams(-1, -2));
            text.addView(label(count(item.memoryCount()), 13, MUTED, null), new LinearLayout.LayoutParams(-1, -2)); row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            // Tapping a row opens the entity from the list, which pushes the list onto the stack.
            row.setOnClickListener(view -> open(new Route(item.marker(), item.name()))); content.addView(row, margin(-1, -2));
        }
    }
    private void renderEntity() {
        // A missing entity or null info both become an empty string, so no info line is shown.
        String info = entity == null || entity.info() == null ? "" : entity.info();
        if (!info.isBlank()) content.addView(label(info, 15, INK, null), margin(-1, -2));
        // The count line appears only with memories; the no-memories text further down covers the
        // empty case.
        if (!memories.isEmpty()) content.addView(label(count(memories.size()), 13, MUTED, null), margin(-1, -2));
        if (!photos.isEmpty()) {
            HorizontalScrollView strip = new HorizontalScrollView(activity); strip.setHorizontalScrollBarEnabled(false); LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); strip.addView(row, new ViewGroup.LayoutParams(-2, -2));
            for (MemoryStore.EntityPhoto photo : photos) {
                FrameLayout frame = new FrameLayout(activity); frame.setBackground(rounded(0xFFE9E7DC, 14)); frame.setClipToOutline(true);
                // Tapping a photo opens the replace and delete menu anchored at that thumbnail.
                frame.addView(thumbnails.view(activity, photo.path(), dp(192)), new FrameLayout.LayoutParams(-1, -1)); frame.setOnClickListener(view -> showPhotoMenu(view, photo));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(96), dp(96)); params.rightMargin = dp(8); row.addView(frame, params);
            }
            content.addView(strip, margin(-1, -2));
        }
        // This return comes after the info and photos, so an entity with photos but no memories
        // still shows them above the empty message.
        if (memories.isEmpty()) { TextView empty = label(getString(R.string.entity_no_memories), 17, MUTED, null); empty.setGravity(Gravity.CENTER); LinearLayout.LayoutParams params = margin(-1, -2); params.topMargin = dp(24); content.addView(empty, params); return; }
        for (MemoryStore.Memory memory : memories) content.addView(host.card(memory), margin(-1, -2));
    }
    /**
     * The count is passed both as the plural quantity and as the format argument, so 3 selects the
     * plural form and prints 3.
     */
    private String count(int value) { return getResources().getQuantityString(R.plurals.entity_memory_count, value, value); }
    /** The preview photo in a circle, or the name's first character when there is none. */
    private View avatar(String name, String previewPath) {
        FrameLayout frame = new FrameLayout(activity); GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(0xFFE9E7DC); frame.setBackground(circle); frame.setClipToOutline(true);
        if (previewPath != null) frame.addView(thumbnails.view(activity, previewPath, dp(96)), new FrameLayout.LayoutParams(-1, -1));
        else { TextView initial = label(name.isEmpty() ? "" : name.substring(0, Character.charCount(name.codePointAt(0))), 17, MUTED, null); initial.setGravity(Gravity.CENTER); frame.addView(initial, new FrameLayout.LayoutParams(-1, -1)); }
        return frame;
    }
    private void showMenu() {
        // The menu opens only after a load, so info and memories belong to the current route;
        // target is captured so actions started from a dialog still act on this entity if the page
        // moves on.
        if (route.name() == null || !loaded) return; Route target = route; char marker = target.marker(); String name = target.name(); String info = entity == null || entity.info() == null ? "" : entity.info();
        // Reveal all is offered only when every memory is blurred; with 3 memories of which 2 are
        // blurred, or with none, the item blurs all.
        boolean allBlurred = !memories.isEmpty(); for (MemoryStore.Memory memory : memories) allBlurred &= memory.blur; boolean blur = !allBlurred;
        PopupMenu menu = new PopupMenu(activity, more, Gravity.END, 0, R.style.FragioPopupMenu);
        item(menu, info.isBlank() ? R.string.entity_add_info : R.string.entity_edit_info, () -> editInfo(target, info));
        item(menu, R.string.entity_rename, () -> rename(target));
        item(menu, blur ? R.string.entity_blur_all : R.string.entity_reveal_all, () -> write(() -> store.setEntityMemoriesBlurred(marker, name, blur), null));
        // Each delete in the store returns file paths, which are then deleted on io after the rows
        // are gone.
        item(menu, R.string.entity_delete_memories, () -> confirm(getString(R.string.entity_delete_memories_message), () -> write(() -> { for (String path : store.deleteEntityMemories(marker, name)) new File(path).delete(); }, null)));
        // After deleting the entity shown, the page goes back inside the browser, or leaves it
        // through the host when the stack is empty; if the page has moved on, it stays.
        item(menu, marker == '@' ? R.string.entity_delete_friend : R.string.entity_delete_tag, () -> confirm(activity.getString(R.string.entity_delete_confirmation, marker + name), () -> write(() -> { for (String path : store.deleteEntity(marker, name)) new File(path).delete(); }, () -> { if (target.equals(route) && !back()) host.back(); })));
        item(menu, R.string.add_photos, () -> addPhotos(target));
        menu.show();
    }
    private void showPhotoMenu(View anchor, MemoryStore.EntityPhoto photo) {
        Route target = route; PopupMenu menu = new PopupMenu(activity, anchor, Gravity.NO_GRAVITY, 0, R.style.FragioPopupMenu);
        item(menu, R.string.entity_replace_photo, () -> host.pickPhotos(paths -> {
            // Replacing uses only the first picked image; any extra imports are deleted at once so
            // no orphan files remain.
            if (paths.isEmpty()) return; for (String extra : paths.subList(1, paths.size())) new File(extra).delete(); String path = paths.get(0);
            // The store deletes the imported file on success; on failure it is removed here.
            write(() -> { try { new File(store.replaceEntityPhoto(target.marker(), target.name(), photo.id(), path)).delete(); } catch (RuntimeException exception) { new File(path).delete(); throw exception; } }, null);
        }));
        // The row is deleted before the file, so if the store throws, the file is kept and the
        // failure is toasted.
        item(menu, R.string.delete_photo, () -> write(() -> { store.deleteEntityPhoto(photo.id()); new File(photo.path()).delete(); }, null));
        menu.show();
    }
    /**
     * Returning true marks the menu click as handled.
     */
    private void item(PopupMenu menu, int text, Runnable action) { menu.getMenu().add(getString(text)).setOnMenuItemClickListener(item -> { action.run(); return true; }); }
    private void addPhotos(Route target) {
        // This check uses the loaded photo count only: with 4 photos a pick of 3 gets past it and
        // is refused by the store.
        if (photos.size() >= MAX_PHOTOS) { toast(R.string.entity_photo_limit); return; }
        host.pickPhotos(paths -> {
            if (paths.isEmpty()) return;
            // The store refuses more than five in total ("photo_limit"); the imported files are
            // removed on any failure, since the store deletes them only after a save.
            write(() -> { try { store.addEntityPhotos(target.marker(), target.name(), paths); } catch (RuntimeException exception) { for (String path : paths) new File(path).delete(); throw exception; } }, null);
        });
    }
    private void editInfo(Route target, String info) {
        EditText input = new EditText(activity); input.setText(info); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); input.setMinLines(2);
        // The value is stripped before saving, so text of only spaces is saved as an empty string.
        dialog(info.isBlank() ? R.string.entity_add_info : R.string.entity_edit_info, input, () -> { String value = input.getText().toString().strip(); write(() -> store.saveEntityInfo(target.marker(), target.name(), value), null); });
    }
    private void rename(Route target) {
        // The cursor starts after the current name.
        EditText input = new EditText(activity); input.setText(target.name()); input.setHint(getString(R.string.name_hint)); input.setSingleLine(true); input.setSelection(input.getText().length());
        dialog(R.string.entity_rename, input, () -> {
            String requested = input.getText().toString();
            // On success the page follows the new name, normalized as the store saves it.
            write(() -> store.renameEntity(target.marker(), target.name(), requested), () -> { if (target.equals(route)) { route = new Route(target.marker(), MemoryTextMetadata.normalizedDisplayName(requested.strip())); retitle(); } });
        });
    }
    private void dialog(int title, EditText input, Runnable save) {
        FrameLayout frame = new FrameLayout(activity); frame.setPadding(dp(20), dp(8), dp(20), 0); frame.addView(input, new FrameLayout.LayoutParams(-1, -2));
        // save runs only from the positive button; cancel just closes the dialog.
        new AlertDialog.Builder(activity, R.style.FragioAlertDialog).setTitle(getString(title)).setView(frame).setPositiveButton(getString(R.string.save), (dialog, which) -> save.run()).setNegativeButton(getString(R.string.cancel), null).show();
    }
    private void confirm(String message, Runnable action) {
        new AlertDialog.Builder(activity, R.style.FragioAlertDialog).setMessage(message).setPositiveButton(getString(R.string.delete), (dialog, which) -> action.run()).setNegativeButton(getString(R.string.cancel), null).show();
    }
    /**
     * Runs a store write on io. On success the host hears of the change (even after dispose) and
     * then done runs; a failure shows its toast. The page reloads either way.
     */
    private void write(Runnable task, Runnable done) {
        io.execute(() -> {
            // A null message becomes "" so that a null error means success only; "" then falls to
            // the plain save error in refusal.
            String error = null; try { task.run(); } catch (RuntimeException exception) { error = exception.getMessage() == null ? "" : exception.getMessage(); } String failure = error;
            activity.runOnUiThread(() -> {
                // host.changed runs before the active check, so a write that completes after
                // dispose still reloads the timeline, but shows no toast and runs no done.
                if (failure == null) host.changed(); if (!active) return;
                // done runs only on success and before reload, so a new route set by it is the one
                // reloaded.
                if (failure != null) toast(refusal(failure)); else if (done != null) done.run();
                reload();
            });
        });
    }
    /** The store's refusals are exception messages; anything else is a plain save error. */
    private static int refusal(String key) {
        // Only the three known refusal keys get their own message; any other text, including "",
        // gives the save error.
        switch (key) {
            case "invalid_name": return R.string.entity_invalid_name;
            case "duplicate_name": return R.string.entity_duplicate_name;
            case "photo_limit": return R.string.entity_photo_limit;
            default: return R.string.entity_save_error;
        }
    }
    private void toast(int text) { Toast.makeText(activity, getString(text), Toast.LENGTH_LONG).show(); }
    private String getString(int id) { return activity.getString(id); }
    /**
     * The int size goes to setTextSize, which reads it as scaled pixels.
     */
    private TextView label(String text, int size, int color, Typeface typeface) { TextView textView = new TextView(activity); textView.setText(text); textView.setTextSize(size); textView.setTextColor(color); if (typeface != null) textView.setTypeface(typeface); return textView; }
    private GradientDrawable rounded(int color, float radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    /**
     * Every content child gets the same 12dp bottom gap; width and height use -1 for match parent
     * and -2 for wrap content.
     */
    private LinearLayout.LayoutParams margin(int width, int height) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height); params.bottomMargin = dp(12); return params; }
}
