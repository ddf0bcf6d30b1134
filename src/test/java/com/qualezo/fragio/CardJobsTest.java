package com.qualezo.fragio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

/** J5–J8: todo ticks, the card menu, the photo viewer and comments, through the timeline's cards. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    /**
     * Memories are dated today so they appear on the current year's timeline, the year that reread
     * lists.
     */
    private static final LocalDate TODAY = LocalDate.now();

    /**
     * The store is closed before the activity starts, so the activity reads the seeded row itself.
     */
    private static MemoryStore.Memory stored(String text) {
        MemoryStore store = new MemoryStore(RuntimeEnvironment.getApplication());
        MemoryStore.Memory memory = store.add(TODAY, text);
        store.close();
        return memory;
    }

    /**
     * Each test holds at most one memory, so the first of the year is the one under test, and null
     * means it was deleted.
     */
    private static MemoryStore.Memory reread() {
        MemoryStore store = new MemoryStore(RuntimeEnvironment.getApplication());
        List<MemoryStore.Memory> memories = store.list(TODAY.getYear());
        store.close();
        return memories.isEmpty() ? null : memories.get(0);
    }

    /**
     * The 8×8 PNG gives the picker and the store a real, decodable image file.
     */
    static File png(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return file;
    }

    private static void menu(FragioActivity activity, int item) {
        // A long click on the first card opens its popup menu, where the item is chosen by its
        // shown title.
        ActivityDriver.first(activity, MemoryCardLayout.class).performLongClick();
        ActivityDriver.choose(activity, activity.getString(item));
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
    }

    /** One touch event with finger i, pointer id i, at the i-th x on the line y = 200. */
    private static void touch(View view, int action, float... xs) {
        // Pointer ids equal the index, so finger 0 keeps id 0 while finger 1 lifts and lands.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 200;
            at[i].pressure = at[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // One event carries all pointers, given the touchscreen source.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static void confirm(FragioActivity activity) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityDriver.settle(activity);
    }

    @Test
    public void tickedTodoLineSurvivesARestart() {
        stored("Groceries\ntodo buy milk");
        FragioActivity activity = ActivityDriver.start().get();
        ActivityDriver.first(activity, CheckBox.class).performClick();
        ActivityDriver.settle(activity);
        assertEquals("Groceries\n[-]todo buy milk", reread().content);
        activity.finish();
        // A new activity shows the box checked, so the tick came back from the store.
        assertTrue(ActivityDriver.first(ActivityDriver.start().get(), CheckBox.class).isChecked());
    }

    @Test
    public void cardMenuEditsBlursMoodsMovesAndDeletes() {
        stored("first draft");
        FragioActivity activity = ActivityDriver.start().get();
        menu(activity, R.string.edit_memory);
        // The edit dialog's first EditText holds the memory text.
        ActivityDriver.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0).setText("second draft");
        confirm(activity);
        assertNotNull(ActivityDriver.withText(ActivityDriver.root(activity), "second draft"));

        menu(activity, R.string.blur);
        assertTrue(reread().blur);
        assertEquals(activity.getString(R.string.blurred_memory_accessibility),
                ActivityDriver.first(activity, MemoryCardLayout.class).getContentDescription());
        menu(activity, R.string.reveal);
        assertFalse(reread().blur);

        menu(activity, R.string.mood);
        // Picking list position 1 sets the mood that the next line expects.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        ActivityDriver.settle(activity);
        assertEquals("😀", reread().moodEmoji);
        assertNotNull(ActivityDriver.withText(ActivityDriver.root(activity), "😀"));

        // January 1 of this year; updateDate takes a 0-based month, so 0 is January.
        LocalDate earlier = TODAY.withDayOfYear(1);
        menu(activity, R.string.change_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(earlier.getYear(), 0, 1);
        confirm(activity);
        assertEquals(earlier, reread().date);

        menu(activity, R.string.delete);
        assertEquals(activity.getString(R.string.delete_memory_confirmation),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm(activity);
        assertNull(reread());
        // Once the only memory is deleted, the timeline shows its empty-year message.
        assertTrue(ActivityDriver.texts(ActivityDriver.root(activity)).contains(activity.getString(R.string.empty_timeline_year)));
    }

    @Test
    public void addedPhotosOpenFullScreenPageAndDelete() throws Exception {
        stored("trip");
        FragioActivity activity = ActivityDriver.start().get();
        menu(activity, R.string.add_photos);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        // Two picked files arrive as ClipData items, as from a multiple-image picker.
        result.setClipData(android.content.ClipData.newRawUri("", Uri.fromFile(png("a.png"))));
        result.getClipData().addItem(new android.content.ClipData.Item(Uri.fromFile(png("b.png"))));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        ActivityDriver.settle(activity);
        assertEquals(2, reread().photos.size());
        // The toast count comes from the same plural resource with 2.
        assertEquals(activity.getResources().getQuantityString(R.plurals.photos_added, 2, 2), ShadowToast.getTextOfLatestToast());

        ActivityDriver.first(activity, MemoryPhotoStackView.class).performClick();
        ZoomPhotoView zoom = ActivityDriver.first(activity, ZoomPhotoView.class);
        assertNotNull(zoom);
        // A leftward drag across the viewer before deleting; after the delete one photo is left
        // and the viewer has closed.
        ActivityDriver.drag(zoom, zoom.getWidth() * 0.8f, 100, zoom.getWidth() * 0.1f, 100);
        ActivityDriver.tap(activity, activity.getString(R.string.delete_photo));
        confirm(activity);
        List<MemoryStore.Photo> left = reread().photos;
        assertEquals(1, left.size());
        assertNull(ActivityDriver.first(activity, ZoomPhotoView.class));

        ActivityDriver.first(activity, MemoryPhotoStackView.class).performClick();
        ActivityDriver.settle(activity);
        zoom = ActivityDriver.first(activity, ZoomPhotoView.class);
        // The pointer index goes into the action's high bits, marking finger 1 for the pointer
        // down and up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(zoom, MotionEvent.ACTION_DOWN, 70);
        touch(zoom, MotionEvent.ACTION_POINTER_DOWN | second, 70, 250);
        // Spreads 20, 40, 60 move finger 0 to 50, 30, 10 and finger 1 to 270, 290, 310.
        for (int spread = 20; spread <= 60; spread += 20) touch(zoom, MotionEvent.ACTION_MOVE, 70 - spread, 250 + spread);
        touch(zoom, MotionEvent.ACTION_POINTER_UP | second, 10, 310);
        // With finger 1 lifted at 10 and 310, finger 0 moves from 10 to 20; the expected panX of
        // 10 equals that 10-pixel move.
        touch(zoom, MotionEvent.ACTION_MOVE, 20);
        java.lang.reflect.Field pan = ZoomPhotoView.class.getDeclaredField("panX");
        pan.setAccessible(true);
        assertEquals("the zoomed photo pans with the finger that stays", 10f, pan.getFloat(zoom), 0f);
        ActivityDriver.tap(activity, activity.getString(R.string.close_photo));
        assertNull(ActivityDriver.first(activity, ZoomPhotoView.class));

        ActivityDriver.first(activity, MemoryPhotoStackView.class).performClick();
        // Back closes the viewer without finishing the activity.
        activity.onBackPressed();
        assertNull(ActivityDriver.first(activity, ZoomPhotoView.class));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void thePhotoStackKeepsItsPageWhenTheCardIsBuiltAgain() throws IOException {
        MemoryStore.Memory memory = stored("trip");
        MemoryStore store = new MemoryStore(RuntimeEnvironment.getApplication());
        for (String name : new String[] { "a.png", "b.png", "c.png" }) store.addPhoto(memory.id, png(name).getPath());
        store.close();
        FragioActivity activity = ActivityDriver.start().get();
        MemoryPhotoStackView stack = ActivityDriver.first(activity, MemoryPhotoStackView.class);
        // The drag moves the stack off its first page before the card is rebuilt.
        ActivityDriver.drag(stack, stack.getWidth() * 0.8f, 100, stack.getWidth() * 0.1f, 100);
        menu(activity, R.string.blur);
        menu(activity, R.string.reveal);
        // Blur then reveal builds a new stack view, which still reports page 2 of 3.
        assertNotEquals(stack, ActivityDriver.first(activity, MemoryPhotoStackView.class));
        assertEquals(activity.getString(R.string.photo_stack_accessibility, 2, 3),
                ActivityDriver.first(activity, MemoryPhotoStackView.class).getContentDescription());
    }

    @Test
    public void commentsAreWrittenDeletedAndTheMemoryDraftComesBack() {
        stored("concert");
        FragioActivity activity = ActivityDriver.start().get();
        MemoryComposer composer = ActivityDriver.first(activity, MemoryComposer.class);
        composer.setText("half a memory");
        menu(activity, R.string.add_comment);
        // Entering comment mode empties the composer and swaps in the comment hint.
        assertEquals("", composer.getText().toString());
        assertEquals(activity.getString(R.string.comment_hint), composer.getHint().toString());
        composer.setText("loud!");
        // The send action submits the composer text as a comment.
        composer.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        ActivityDriver.settle(activity);
        assertEquals("loud!", reread().comments.get(0).content());
        MemoryCommentsDrawer drawer = ActivityDriver.first(activity, MemoryCommentsDrawer.class);
        assertTrue(ActivityDriver.texts(drawer).contains("loud!"));
        drawer.collapse(true, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The drawer is collapsed with animation, then expanded without one, to check that its
        // alpha is back to fully opaque.
        drawer.expand(false, null);
        assertEquals("a drawer shown again without animation is opaque", 1f, drawer.getAlpha(), 0f);

        ActivityDriver.tap(activity, activity.getString(R.string.delete_comment));
        assertTrue(reread().comments.isEmpty());
        ActivityDriver.tap(activity, activity.getString(R.string.collapse_comments));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Collapsing the comments restores the memory draft typed before comment mode.
        assertEquals("half a memory", composer.getText().toString());
        assertNull(ActivityDriver.first(activity, MemoryCommentsDrawer.class));
    }

    @Test
    public void deletingTheCommentedMemoryLeavesCommentMode() {
        stored("concert");
        FragioActivity activity = ActivityDriver.start().get();
        MemoryComposer composer = ActivityDriver.first(activity, MemoryComposer.class);
        composer.setText("half a memory");
        menu(activity, R.string.add_comment);
        composer.setText("a comment draft");
        // The memory being commented is deleted while a comment draft is in the composer.
        menu(activity, R.string.delete);
        confirm(activity);
        assertEquals(activity.getString(R.string.composer_hint), composer.getHint().toString());
        assertEquals("half a memory", composer.getText().toString());
        // Sending after the delete saves the restored draft as a new memory, which reread then
        // finds.
        composer.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        ActivityDriver.settle(activity);
        assertEquals("half a memory", reread().content);
    }
}
