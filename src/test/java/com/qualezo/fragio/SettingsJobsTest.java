/*
 * Drives the full activity under Robolectric through ActivityDriver helpers, using the same taps,
 * dialog buttons and image-picker results a user would, then checks screen texts, toasts, theme
 * attributes and one private field. Several tests seed the store before starting the app. Others
 * recreate the activity or start a fresh one to show that settings, profile data and memories
 * persist. Helpers at the bottom open settings, run a search, answer the pending image request
 * with a generated PNG and locate calendar day cells by their spoken date.
 */
package com.qualezo.fragio;

import static com.qualezo.fragio.ActivityDriver.all;
import static com.qualezo.fragio.ActivityDriver.choose;
import static com.qualezo.fragio.ActivityDriver.first;
import static com.qualezo.fragio.ActivityDriver.root;
import static com.qualezo.fragio.ActivityDriver.settle;
import static com.qualezo.fragio.ActivityDriver.tap;
import static com.qualezo.fragio.ActivityDriver.texts;
import static com.qualezo.fragio.ActivityDriver.waitFor;
import static com.qualezo.fragio.ActivityDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;

import javax.imageio.ImageIO;

/** Settings, profile, birthday, search, calendar and about (J13-J18), driven through the activity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Taken from the real clock when the class loads, so the birthday, calendar and year-list
     * tests move with the current date.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @Test
    public void accentAndTimeLabelsSurviveARestart() {
        ActivityController<FragioActivity> controller = ActivityDriver.start();
        FragioActivity activity = controller.get();
        write(activity, "Morning walk");
        // Writing a memory first gives the timeline time labels to align and hide.
        assertFalse(all(root(activity), TimelineTimeLabel.class).isEmpty());
        openSettings(activity);
        tap(activity, activity.getString(R.string.time_label_align_end));
        // Only the horizontal bits of the gravity are compared, so any vertical gravity on the
        // label does not affect the check.
        assertEquals(Gravity.RIGHT, first(activity, TimelineTimeLabel.class).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // The test relies on the first Switch found being the time-label toggle.
        first(activity, Switch.class).performClick();
        settle(activity);
        assertTrue(all(root(activity), TimelineTimeLabel.class).isEmpty());

        tap(activity, activity.getString(R.string.choose_accent_color, activity.getString(R.string.accent_blue)));
        // The accent choices open in a popup window rather than a dialog, so the colors are found
        // in the latest popup's content view.
        View colors = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        withText(colors, activity.getString(R.string.accent_green)).performClick();
        settle(activity);
        // Choosing an accent recreates the activity, so the controller now holds a new instance.
        FragioActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertTrue(texts(root(recreated)).contains(recreated.getString(R.string.accent_green)));
        // Destroying this controller and starting a new one checks that the accent, the memory
        // text and the hidden labels come back from what was stored, not from the old instance.
        controller.pause().stop().destroy();

        FragioActivity restarted = ActivityDriver.start().get();
        TypedValue accent = new TypedValue();
        restarted.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        // The theme's colorAccent resolves to the stored green accent's color value.
        assertEquals(FragioAccent.GREEN.color, accent.data);
        assertTrue(texts(root(restarted)).contains("Morning walk"));
        assertTrue(all(root(restarted), TimelineTimeLabel.class).isEmpty());
        openSettings(restarted);
        tap(restarted, restarted.getString(R.string.friends));
        assertNotNull(first(restarted, MemoryEntityBrowser.class));
    }

    @Test
    public void profileNameSignatureAndCroppedAvatar() throws Exception {
        FragioActivity activity = ActivityDriver.start().get();
        tap(activity, activity.getString(R.string.open_sidebar));
        tap(activity, activity.getString(R.string.profile));
        // The edit button's label joins three strings with a comma and space, and tap must get
        // that whole text.
        tap(activity, activity.getString(R.string.edit_profile) + ", " + activity.getString(R.string.profile_add_name)
                + ", " + activity.getString(R.string.profile_add_signature));
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's first text field takes the name and the second takes the signature.
        all(edit.getWindow().getDecorView(), EditText.class).get(0).setText("Mira");
        all(edit.getWindow().getDecorView(), EditText.class).get(1).setText("Out walking");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
        assertTrue(texts(root(activity)).containsAll(List.of("Mira", "Out walking")));

        String change = activity.getString(R.string.profile_change_avatar);
        tap(activity, change);
        choose(activity, change);
        pickImage(activity);
        View apply = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.avatar_crop_apply));
        // The crop dialog's apply button is checked to be enabled after the picked image arrives.
        assertTrue(apply.isEnabled());
        apply.performClick();
        settle(activity);
        assertEquals(activity.getString(R.string.profile_avatar_saved), ShadowToast.getTextOfLatestToast());
        tap(activity, change);
        choose(activity, activity.getString(R.string.profile_remove_avatar));
        assertEquals(activity.getString(R.string.profile_avatar_removed), ShadowToast.getTextOfLatestToast());

        // Leaving the profile and waiting a second lets the sidebar be reopened to show that the
        // saved name reached it.
        activity.onBackPressed();
        waitFor(activity, Duration.ofSeconds(1));
        tap(activity, activity.getString(R.string.open_sidebar));
        assertTrue(texts(first(activity, SidebarDrawer.class)).contains("Mira"));
    }

    @Test
    public void anEarlierBirthdayAddsItsYears() {
        FragioActivity activity = ActivityDriver.start().get();
        openSettings(activity);
        tap(activity, activity.getString(R.string.change_birthday));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 is May; the year is three years before today's.
        picker.updateDate(TODAY.getYear() - 3, 4, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
        activity.onBackPressed();
        waitFor(activity, Duration.ofSeconds(1));
        tap(activity, activity.getString(R.string.open_sidebar));
        // The sidebar then lists the chosen birth year among its texts.
        assertTrue(texts(first(activity, SidebarDrawer.class)).contains(String.valueOf(TODAY.getYear() - 3)));
    }

    @Test
    public void searchFindsAMemoryByPartOfAWord() {
        seed(LocalDate.of(2021, 6, 15), "Picnic at the lakeside");
        FragioActivity activity = ActivityDriver.start().get();
        // Upper-case "LAKE" still matches "lakeside", so the search ignores case and matches
        // inside words.
        search(activity, "LAKE");
        // Clicking the first result moves the timeline to that memory, whose year and text must
        // then be on screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(activity, Duration.ofSeconds(1));
        assertTrue(texts(root(activity)).containsAll(List.of("2021", "Picnic at the lakeside")));
        // A query with no match still opens a dialog, which holds the no-results text.
        search(activity, "zebra");
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.no_search_results)));
    }

    @Test
    public void calendarMarksGoesToADayAndSetsItsCover() throws Exception {
        seed(TODAY, "Today's entry");
        FragioActivity activity = ActivityDriver.start().get();
        tap(activity, activity.getString(R.string.travel_to_date));
        View calendar = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A day's content description starts with its full date and carries a marker when that day
        // has memories.
        assertTrue(String.valueOf(day(calendar, TODAY).getContentDescription())
                .contains(activity.getString(R.string.calendar_has_memories)));
        // The other day is the 1st of this month, or yesterday when today is the 1st, so it never
        // equals today; in that case yesterday lies in the previous month, which must be opened
        // first.
        LocalDate other = TODAY.getDayOfMonth() == 1 ? TODAY.minusDays(1) : TODAY.withDayOfMonth(1);
        if (TODAY.getDayOfMonth() == 1) withText(calendar, activity.getString(R.string.previous_month)).performClick();
        day(calendar, other).performClick();
        withText(calendar, activity.getString(R.string.confirm_date)).performClick();
        settle(activity);
        // The chosen day is read from the activity's private selectedDate field by reflection.
        assertEquals(other, selectedDate(activity));

        tap(activity, activity.getString(R.string.travel_to_date));
        calendar = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String cover = activity.getString(R.string.calendar_has_cover);
        // A long click opens the cover actions for that day; replacing takes an image through the
        // same picker answer as the avatar.
        day(calendar, other).performLongClick();
        choose(activity, activity.getString(R.string.calendar_replace_cover));
        pickImage(activity);
        assertEquals(activity.getString(R.string.calendar_cover_saved), ShadowToast.getTextOfLatestToast());
        // The calendar view fetched before the cover change is reused, so the day cell updates in
        // place to carry the cover marker.
        assertTrue(String.valueOf(day(calendar, other).getContentDescription()).contains(cover));
        day(calendar, other).performLongClick();
        choose(activity, activity.getString(R.string.calendar_reset_cover));
        assertEquals(activity.getString(R.string.calendar_cover_reset), ShadowToast.getTextOfLatestToast());
        assertFalse(String.valueOf(day(calendar, other).getContentDescription()).contains(cover));
    }

    @Test
    public void aboutAndGoToYear() {
        seed(LocalDate.of(2021, 6, 15), "Picnic at the lakeside");
        FragioActivity activity = ActivityDriver.start().get();
        openSettings(activity);
        tap(activity, activity.getString(R.string.about));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(about.getWindow().getDecorView()).containsAll(List.of(
                activity.getString(R.string.about_title), activity.getString(R.string.about_message))));
        about.dismiss();
        tap(activity, activity.getString(R.string.go_to_year));
        // The index thisYear − 2021 reaches 2021 on the assumption that the year list starts at
        // the current year and steps back one year per item.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(TODAY.getYear() - 2021);
        waitFor(activity, Duration.ofSeconds(1));
        assertTrue(texts(root(activity)).containsAll(List.of("2021", "Picnic at the lakeside")));
    }

    /** Writes a memory for the selected day through the composer. */
    private static void write(FragioActivity activity, String text) {
        first(activity, MemoryComposer.class).setText(text);
        tap(activity, activity.getString(R.string.save_memory));
    }

    /** A memory and a 2020 birthday in the store before the app starts (the default birthday is this New Year). */
    private static void seed(LocalDate date, String text) {
        // The profile is written before the store opens, and the store is closed again so the
        // activity opens the database itself.
        ActivityDriver.profile("", LocalDate.of(2020, 1, 1));
        MemoryStore store = new MemoryStore(RuntimeEnvironment.getApplication());
        store.add(date, text);
        store.close();
    }

    private static void openSettings(FragioActivity activity) {
        tap(activity, activity.getString(R.string.open_sidebar));
        tap(activity, activity.getString(R.string.settings));
        // Waits a second so the settings screen is in place before its controls are tapped.
        waitFor(activity, Duration.ofSeconds(1));
    }

    private static void search(FragioActivity activity, String query) {
        openSettings(activity);
        tap(activity, activity.getString(R.string.search_memories));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        all(ask.getWindow().getDecorView(), EditText.class).get(0).setText(query);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
    }

    /** Answers the pending image pick with a real PNG. */
    private static void pickImage(FragioActivity activity) throws Exception {
        // The image is written to the cache directory and handed back as a file URI in the picker
        // result.
        File file = new File(activity.getCacheDir(), "picked.png");
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        // Pixel values change along x, so the picture is not a single flat color.
        for (int x = 0; x < 160; x++) for (int y = 0; y < 120; y++) image.setRGB(x, y, 0x2878C8 + x);
        ImageIO.write(image, "png", file);
        // Answers the most recent start-for-result request, so a pick must already be pending when
        // this runs.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle(activity);
    }

    private static View day(View calendar, LocalDate date) {
        // Day cells are found by the localized FULL date in the app's locale; startsWith lets
        // markers follow the date in the description.
        String name = date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
                .withLocale(AppLocale.current(calendar.getContext())));
        for (View view : all(calendar, View.class)) {
            if (String.valueOf(view.getContentDescription()).startsWith(name)) return view;
        }
        // Fails the test when no cell for that date is in the calendar view.
        throw new AssertionError("No day " + name);
    }

    private static LocalDate selectedDate(FragioActivity activity) throws Exception {
        java.lang.reflect.Field field = FragioActivity.class.getDeclaredField("selectedDate");
        field.setAccessible(true);
        return (LocalDate) field.get(activity);
    }
}
