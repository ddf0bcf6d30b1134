package com.qualezo.fragio;

import static com.qualezo.fragio.ActivityDriver.all;
import static com.qualezo.fragio.ActivityDriver.first;
import static com.qualezo.fragio.ActivityDriver.root;
import static com.qualezo.fragio.ActivityDriver.settle;
import static com.qualezo.fragio.ActivityDriver.texts;
import static com.qualezo.fragio.ActivityDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;

/** J11 (the todos page) and J12 (the people and tags browser), through the activity. */
@RunWith(RobolectricTestRunner.class)
public class PagesJobsTest {
    /**
     * Seeding and reading both use today, and contents() lists today's year, so both sides see the
     * same memories.
     */
    private static final LocalDate TODAY = LocalDate.now();

    private static MemoryStore store() { return new MemoryStore(RuntimeEnvironment.getApplication()); }

    /**
     * Opens and closes its own store, so it is closed before the activity opens its own.
     */
    private static void seed(String... texts) { MemoryStore store = store(); for (String text : texts) store.add(TODAY, text); store.close(); }

    /** The stored memories' texts, sorted, each marked when blurred. */
    private static List<String> contents() {
        MemoryStore store = store();
        // Sorting makes the list independent of store order, and the blurred suffix lets one
        // equality check cover both text and blur state.
        List<String> contents = store.list(TODAY.getYear()).stream().map(m -> m.content + (m.blur ? " (blurred)" : "")).sorted().toList();
        store.close();
        return contents;
    }

    /**
     * Settles after the tap so the next lookup sees the result.
     */
    private static void click(Activity activity, View view) { view.performClick(); settle(activity); }

    /** Opens the sidebar with its button and taps the destination row titled title. */
    private static void sidebar(Activity activity, int title) {
        // The destination row is searched inside SidebarDrawer only, so a same-titled view
        // elsewhere isn't tapped.
        click(activity, withText(root(activity), activity.getString(R.string.open_sidebar)));
        click(activity, withText(first(activity, SidebarDrawer.class), activity.getString(title)));
    }

    private static List<Boolean> ticks(View view) { return all(view, CheckBox.class).stream().map(CheckBox::isChecked).toList(); }

    @Test
    public void todosPageTicksAndAddsStepsThatSurviveARestartAndShowInTheTimeline() {
        seed("Weekend\ntodo paint fence\ntodo buy bread");
        ActivityController<FragioActivity> controller = ActivityDriver.start();
        FragioActivity activity = controller.get();
        sidebar(activity, R.string.todo);
        TodoListPage page = first(activity, TodoListPage.class);
        assertTrue(texts(page).containsAll(List.of("paint fence", "buy bread")));
        // The tick control is found by the title joined with the incomplete-state string; tapping
        // it ticks buy bread.
        click(activity, withText(page, "buy bread, " + activity.getString(R.string.todo_incomplete)));
        ((View) withText(page, "paint fence").getParent()).performClick();
        // The first EditText receives the new step's title before add step is pressed.
        all(page, EditText.class).get(0).setText("sand");
        click(activity, withText(page, activity.getString(R.string.add_step)));
        assertTrue(texts(page).contains(activity.getString(R.string.todo_steps_count, 0, 1)));
        List<TodoListPage.CompletionTicksView> bars = all(page, TodoListPage.CompletionTicksView.class);
        assertEquals(2, bars.size());
        assertTrue("the page's cards take their height", withText(page, "paint fence").getHeight() > 0);
        for (View bar : bars) assertTrue("progress ticks take their height", bar.getHeight() > 0);
        withText(page, activity.getString(R.string.filter_in_progress)).performClick();
        assertTrue(texts(page).contains("paint fence"));
        assertFalse(texts(page).contains("buy bread"));
        // The tick is already stored as the [-] prefix on buy bread's line.
        assertEquals(List.of("Weekend\ntodo paint fence\n[-]todo buy bread"), contents());

        // A fresh activity proves the tick and the step were read back from storage; the
        // timeline's checkboxes show paint fence open and buy bread done.
        controller.pause().stop().destroy();
        activity = ActivityDriver.start().get();
        assertEquals(List.of(false, true), ticks(root(activity)));
        sidebar(activity, R.string.todo);
        page = first(activity, TodoListPage.class);
        assertTrue(texts(page).contains(activity.getString(R.string.todo_steps_count, 0, 1)));
        ((View) withText(page, "paint fence").getParent()).performClick();
        assertEquals("sand", all(page, EditText.class).get(0).getText().toString());
        // Ticking the only step completes paint fence, which prefixes its stored line with [-].
        click(activity, withText(page, "sand, " + activity.getString(R.string.todo_incomplete)));
        assertEquals(List.of("Weekend\n[-]todo paint fence\n[-]todo buy bread"), contents());
        activity.onBackPressed();
        settle(activity);
        assertEquals(List.of(true, true), ticks(root(activity)));
    }

    private static void menu(Activity activity, int title) {
        withText(first(activity, MemoryEntityBrowser.class), activity.getString(R.string.entity_more)).performClick(); // the header's, before any card's
        ActivityDriver.choose(activity, activity.getString(title));
    }

    /** Types text into the latest dialog's field, if it has one, and presses its positive button. */
    private static void answer(Activity activity, String text) {
        // Uses the last dialog shown; a null text presses the positive button without typing, as
        // for confirmations.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
    }

    private static void rename(Activity activity, String name) {
        menu(activity, R.string.entity_rename);
        answer(activity, name);
    }

    @Test
    public void peopleAndTagsAreListedRenamedDescribedPicturedBlurredAndDeleted() throws Exception {
        // Anna appears in two memories and Ben in one, giving the 2 memories and 1 memory labels.
        seed("Lunch with @Anna #food", "Call @Anna", "Met @Ben");
        FragioActivity activity = ActivityDriver.start().get();
        sidebar(activity, R.string.friends);
        List<String> people = texts(first(activity, MemoryEntityBrowser.class));
        assertTrue(people.toString(), people.containsAll(List.of("@Anna", "2 memories", "@Ben", "1 memory")));
        sidebar(activity, R.string.tag);
        assertTrue(texts(first(activity, MemoryEntityBrowser.class)).containsAll(List.of("#food", "1 memory")));

        activity.onBackPressed();
        settle(activity);
        // After going back, the link labelled through open_friend for Anna opens the browser on
        // her route.
        click(activity, withText(root(activity), activity.getString(R.string.open_friend, "Anna")));
        MemoryEntityBrowser browser = first(activity, MemoryEntityBrowser.class);
        assertEquals(new MemoryEntityBrowser.Route('@', "Anna"), browser.route());
        assertTrue(texts(browser).containsAll(List.of("2 memories", "Lunch with @Anna #food", "Call @Anna")));
        menu(activity, R.string.entity_add_info);
        answer(activity, "Neighbour");
        assertTrue(texts(browser).contains("Neighbour"));
        menu(activity, R.string.add_photos);
        // The picker request is answered with a result whose data is a PNG file made by
        // CardJobsTest.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(CardJobsTest.png("anna.png"))));
        settle(activity);
        // Blur all and reveal all act on every memory mentioning the person and leave the Ben
        // memory alone.
        menu(activity, R.string.entity_blur_all);
        assertEquals(List.of("Call @Anna (blurred)", "Lunch with @Anna #food (blurred)", "Met @Ben"), contents());
        menu(activity, R.string.entity_reveal_all);
        assertEquals(List.of("Call @Anna", "Lunch with @Anna #food", "Met @Ben"), contents());

        // Refusals show as toasts: two words is not one token, and ben matches Ben's key.
        rename(activity, "two words");
        assertEquals(activity.getString(R.string.entity_invalid_name), ShadowToast.getTextOfLatestToast());
        rename(activity, "ben");
        assertEquals(activity.getString(R.string.entity_duplicate_name), ShadowToast.getTextOfLatestToast());
        // A valid rename updates the route and every memory text, and the info, photo and preview
        // path move with the entity.
        rename(activity, "Anne");
        assertEquals(new MemoryEntityBrowser.Route('@', "Anne"), browser.route());
        assertEquals(List.of("Call @Anne", "Lunch with @Anne #food", "Met @Ben"), contents());
        MemoryStore check = store();
        MemoryStore.Entity anne = check.entities('@').stream().filter(e -> e.name().equals("Anne")).findFirst().orElseThrow();
        assertEquals("Neighbour", anne.info());
        assertEquals(1, check.entityPhotos('@', "Anne").size());
        assertTrue(anne.previewPath() != null);
        check.close();

        // Finds the spanned text containing #food and taps its clickable span one character in,
        // which opens the tag's page.
        for (TextView text : all(browser, TextView.class)) {
            if (!(text.getText() instanceof Spanned) || !text.getText().toString().contains("#food")) continue;
            Spanned spanned = (Spanned) text.getText();
            int at = spanned.toString().indexOf("#food") + 1;
            spanned.getSpans(at, at, ClickableSpan.class)[0].onClick(text);
            break;
        }
        settle(activity);
        assertEquals(new MemoryEntityBrowser.Route('#', "food"), browser.route());
        // Deleting a tag that still has memories shows the save error toast and keeps the tag.
        // Deleting its memories first removes only the lunch memory, and then the tag delete
        // succeeds and the browser closes.
        menu(activity, R.string.entity_delete_tag);
        answer(activity, null);
        assertEquals(activity.getString(R.string.entity_save_error), ShadowToast.getTextOfLatestToast());
        check = store(); assertEquals(1, check.entities('#').size()); check.close();
        menu(activity, R.string.entity_delete_memories);
        answer(activity, null);
        assertEquals(List.of("Call @Anne", "Met @Ben"), contents());
        menu(activity, R.string.entity_delete_tag);
        answer(activity, null);
        check = store(); assertTrue(check.entities('#').isEmpty()); check.close();
        assertNull("the deleted tag's page gives way to the timeline", first(activity, MemoryEntityBrowser.class));
    }
}
