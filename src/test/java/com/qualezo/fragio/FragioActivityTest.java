/*
 * Drives FragioActivity through its main screens with ActivityDriver. Each test seeds the profile
 * and the memory store first, then starts the activity and checks the views. The tests cover the
 * start with an empty year, a database newer than the app, and writing a memory that must survive
 * a restart. They also cover moving in time by ruler, year swipe and date change, and the sidebar.
 * The memory store is opened and closed around seeding so the activity reads the same database.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;

/** J1–J4 and J10: the start, the timeline, the composer, moving in time and the sidebar. */
@RunWith(RobolectricTestRunner.class)
public class FragioActivityTest {
    /**
     * Read once when the class loads; every year check below compares against it.
     */
    private static final int THIS_YEAR = LocalDate.now().getYear();

    private static void write(FragioActivity activity, String text) {
        MemoryComposer composer = ActivityDriver.first(activity, MemoryComposer.class);
        composer.setText(text);
        // Submits as the keyboard's send action would, then lets the UI settle.
        composer.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        ActivityDriver.settle(activity);
    }

    @Test
    public void firstStartCreatesTheProfileAndShowsAnEmptyYear() {
        ActivityController<FragioActivity> controller = ActivityDriver.start();
        List<String> texts = ActivityDriver.texts(ActivityDriver.root(controller.get()));
        assertTrue(texts.contains(String.valueOf(THIS_YEAR)));
        assertTrue(texts.contains(controller.get().getString(R.string.empty_timeline_year)));
        MemoryStore store = new MemoryStore(RuntimeEnvironment.getApplication());
        assertEquals("default", store.profile().id());
        store.close();
        controller.pause().stop().destroy();
    }

    @Test
    public void newerDatabaseShowsTheStartupFailedScreen() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("fragio-android.db"), null);
        // A version above any the app knows makes startup fail. The copied details include this
        // number.
        db.setVersion(99);
        db.close();
        FragioActivity activity = ActivityDriver.start().get();
        assertTrue(ActivityDriver.texts(ActivityDriver.root(activity)).contains(activity.getString(R.string.startup_failed_title)));
        ActivityDriver.tap(activity, activity.getString(R.string.startup_failed_copy));
        assertTrue(activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().contains("99"));
        assertEquals(activity.getString(R.string.startup_failed_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writtenMemoryShowsStyledWithItsPersonAndSurvivesARestart() {
        ActivityController<FragioActivity> controller = ActivityDriver.start();
        FragioActivity activity = controller.get();
        // Blank text saves nothing, so no card appears.
        write(activity, "   ");
        assertEquals(0, ActivityDriver.all(ActivityDriver.root(activity), MemoryCardLayout.class).size());
        write(activity, "  Beach day #trip @Ann ");
        // The composer is cleared after a save. The card's text is trimmed, as the lookup below
        // shows.
        assertEquals("", ActivityDriver.first(activity, MemoryComposer.class).getText().toString());
        TextView text = (TextView) ActivityDriver.withText(ActivityDriver.root(activity), "Beach day #trip @Ann");
        // The #trip and @Ann markers give the text at least one span.
        assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), Object.class).length > 0);
        MentionAvatarStack avatars = ActivityDriver.first(activity, MentionAvatarStack.class);
        // One mention, one avatar.
        assertEquals(1, avatars.getChildCount());
        controller.pause().stop().destroy();

        FragioActivity again = ActivityDriver.start().get();
        assertNotNull(ActivityDriver.withText(ActivityDriver.root(again), "Beach day #trip @Ann"));
        // After the restart the single memory sits under one month header.
        assertEquals(1, ActivityDriver.all(ActivityDriver.root(again), TimelineMonthHeader.class).size());
    }

    @Test
    public void rulerAndYearSwipeMoveTheTimeline() {
        ActivityDriver.profile("Mia", LocalDate.of(THIS_YEAR - 1, 6, 1));
        MemoryStore store = new MemoryStore(RuntimeEnvironment.getApplication());
        // Twelve cards on 1 January push today's card down, so opening at today needs a scroll
        // above 0.
        for (int i = 0; i < 12; i++) store.add(LocalDate.of(THIS_YEAR, 1, 1), "early " + i);
        store.add(LocalDate.now(), "today");
        store.add(LocalDate.of(THIS_YEAR - 1, 7, 1), "last year");
        store.close();
        FragioActivity activity = ActivityDriver.start().get();
        ScrollView scroll = ActivityDriver.first(activity, ScrollView.class);
        int atToday = scroll.getScrollY();
        assertTrue(atToday > 0);
        WeekRulerView ruler = ActivityDriver.first(activity, WeekRulerView.class);
        // A touch at the top middle of the ruler scrolls the timeline back toward earlier dates.
        ActivityDriver.drag(ruler, ruler.getWidth() / 2f, 2, ruler.getWidth() / 2f, 2);
        assertTrue(scroll.getScrollY() < atToday);

        YearSwipeFrame frame = ActivityDriver.first(activity, YearSwipeFrame.class);
        // A 260-pixel drag to the right pages to the previous year.
        ActivityDriver.drag(frame, 40, 100, 300, 100);
        ActivityDriver.settle(activity);
        assertNotNull(ActivityDriver.withText(ActivityDriver.root(activity), "last year"));
        assertTrue(ActivityDriver.texts(ActivityDriver.root(activity)).contains(String.valueOf(THIS_YEAR - 1)));
        // The second swipe would go before the birthday's year, so the timeline stays on THIS_YEAR
        // - 1.
        ActivityDriver.drag(frame, 40, 100, 300, 100);
        ActivityDriver.settle(activity);
        assertTrue("the birthday's year is the first", ActivityDriver.texts(ActivityDriver.root(activity)).contains(String.valueOf(THIS_YEAR - 1)));

        // A bare frame over a plain View, which takes no touches, with a listener that only
        // records directions. The rightward drag below is recorded as -1.
        YearSwipeFrame bare = new YearSwipeFrame(activity);
        bare.addView(new android.view.View(activity));
        List<Integer> swipes = new java.util.ArrayList<>();
        bare.setListener(new YearSwipeFrame.Listener() {
            @Override public boolean canSwipe(int direction) { return true; }
            @Override public void onSwipe(int direction) { swipes.add(direction); }
        });
        activity.addContentView(bare, new android.view.ViewGroup.LayoutParams(-1, -1));
        ActivityDriver.settle(activity);
        ActivityDriver.drag(bare, 40, 100, 300, 100);
        assertEquals("a swipe over a child that takes no touches pages too", List.of(-1), swipes);
    }

    @Test
    public void timeLabelsFollowADayChange() {
        MemoryStore store = new MemoryStore(RuntimeEnvironment.getApplication());
        store.add(LocalDate.now().minusDays(1), "late");
        store.close();
        FragioActivity activity = ActivityDriver.start().get();
        TimelineTimeLabel label = ActivityDriver.first(activity, TimelineTimeLabel.class);
        // As shown on the day before, when the memory's day was today.
        label.refresh(LocalDate.now().minusDays(1));
        assertEquals("", label.getText().toString());
        // The date-changed broadcast makes the label render against the real date, so it reads
        // "yesterday".
        activity.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        ActivityDriver.settle(activity);
        assertEquals(activity.getString(R.string.time_label_yesterday), label.getText().toString());
    }

    @Test
    public void sidebarPicksAYearAndBackClosesIt() {
        ActivityDriver.profile("Mia", LocalDate.of(THIS_YEAR - 2, 3, 3));
        FragioActivity activity = ActivityDriver.start().get();
        SidebarDrawer sidebar = ActivityDriver.first(activity, SidebarDrawer.class);
        // The sidebar starts hidden.
        assertFalse(sidebar.isShown());
        ActivityDriver.withText(ActivityDriver.root(activity), activity.getString(R.string.open_sidebar)).performClick();
        ActivityDriver.settle(activity);
        assertTrue(sidebar.isOpen());
        assertTrue(ActivityDriver.texts(sidebar).contains("Mia"));
        // Back closes the open sidebar before anything else.
        activity.onBackPressed();
        assertFalse(sidebar.isOpen());
        sidebar.open();
        ActivityDriver.withText(sidebar, String.valueOf(THIS_YEAR - 2)).performClick();
        ActivityDriver.settle(activity);
        assertFalse(sidebar.isOpen());
        TextView title = (TextView) ActivityDriver.withText(ActivityDriver.root(activity), String.valueOf(THIS_YEAR - 2));
        // The first view showing the year is not a direct child of the sidebar, so the closed
        // sidebar no longer supplies the year text that was found.
        assertNotEquals(sidebar, title.getParent());
    }
}
