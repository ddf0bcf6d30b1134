package com.qualezo.fragio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.qualezo.fragio.MemoryStore.Memory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20 to J23: the store jobs with no screen of their own. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by each test and closed in close(); it stays null if a test fails before opening a
     * store.
     */
    private MemoryStore store;

    @After
    public void close() {
        if (store != null) store.close();
    }

    /**
     * Passes only when the action throws IllegalArgumentException with exactly this message; no
     * exception fails the test, and other exception types propagate.
     */
    static void expectMessage(String message, Runnable action) {
        try {
            action.run();
            fail("expected " + message);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    /**
     * Writes the bytes to a named file in the files directory and returns it; the migration rows
     * point at these files.
     */
    private File write(String name, byte... data) throws IOException {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private ReminderRecord reminder(String id, long created, String memoryId) {
        ReminderRecord reminder = new ReminderRecord(id, created);
        reminder.title = "Call";
        reminder.memoryId = memoryId;
        return reminder;
    }

    /**
     * Lists ids in the order the store returns reminders, which the assertions use to check
     * creation-time ordering.
     */
    private List<String> reminderIds() {
        List<String> ids = new ArrayList<>();
        for (ReminderRecord reminder : store.reminders()) ids.add(reminder.id);
        return ids;
    }

    @Test
    public void j20RemindersSaveCompleteUndoAndOnePerMemory() {
        store = new MemoryStore(context);
        ReminderRecord saved = reminder("r1", 1_700_000_000_123L, null);
        saved.repeatRule = ReminderRecord.RepeatRule.DAILY;
        saved.reminderTime = 1_700_000_500_000L;
        saved.dailyMinute = 450;
        saved.notificationLeadMinutes = 15;
        saved.kind = ReminderRecord.Kind.COUNTDOWN;
        saved.isEnabled = false;
        saved.targetDate = LocalDate.of(2024, 6, 10);
        saved.intervalDays = 3;
        saved.messageTemplate = "{days} left";
        store.saveReminder(saved);
        store.saveReminder(reminder("r0", 5L, null));
        // Marking the same occurrence complete twice keeps the first record: one completion
        // remains and its time stays 2,000,000.
        store.setReminderCompleted("r1", "2024-05-01", true, 2_000_000L);
        store.setReminderCompleted("r1", "2024-05-01", true, 3_000_000L);
        assertEquals(Arrays.asList("r0", "r1"), reminderIds());
        ReminderRecord back = store.reminders().get(1);
        assertEquals(Arrays.asList("Call", ReminderRecord.RepeatRule.DAILY, 1_700_000_500_000L, 450, 15, 1_700_000_000_123L,
                ReminderRecord.Kind.COUNTDOWN, false, LocalDate.of(2024, 6, 10), 3, "{days} left"),
                Arrays.asList(back.title, back.repeatRule, back.reminderTime, back.dailyMinute, back.notificationLeadMinutes,
                        back.createdAt, back.kind, back.isEnabled, back.targetDate, back.intervalDays, back.messageTemplate));
        // A reminder saved without reminderTime reads back with null, not zero.
        assertNull(store.reminders().get(0).reminderTime);
        assertEquals(1, back.completions.size());
        assertEquals(Arrays.asList("2024-05-01", 2_000_000L, null), Arrays.asList(back.completions.get(0).occurrence,
                back.completions.get(0).completedAt, back.completions.get(0).undoneAt));

        store.setReminderCompleted("r1", "2024-05-01", false, 4_000_000L);
        back = store.reminders().get(1);
        // Undoing stamps undoneAt on the existing record instead of deleting it, and the count
        // drops to 0.
        assertEquals(Long.valueOf(4_000_000L), back.completions.get(0).undoneAt);
        assertEquals(0, back.completionCount());
        store.setReminderCompleted("r1", "2024-05-01", true, 5_000_000L);
        back = store.reminders().get(1);
        // Completing again after an undo adds a second record rather than clearing undoneAt, as
        // the size check of two after the edit shows.
        assertEquals(1, back.completionCount());
        back.title = "Water";
        // Saving an existing id updates that row in place and leaves its completion rows alone.
        store.saveReminder(back);
        back = store.reminders().get(1);
        assertEquals("Water", back.title);
        assertEquals("an edit keeps the completions", 2, back.completions.size());

        Memory memory = store.add(LocalDate.of(2024, 5, 1), "dentist");
        store.replaceMemoryReminder(reminder("m-a", 1_000L, memory.id));
        // A second reminder for the same memory replaces the first, and m-b, created at 1000,
        // sorts between r0 (5) and r1 by creation time.
        store.replaceMemoryReminder(reminder("m-b", 1_000L, memory.id));
        assertEquals(Arrays.asList("r0", "m-b", "r1"), reminderIds());
        // A missing, unknown or deleted memory is rejected with "memory_unavailable" and leaves
        // the reminder list unchanged.
        expectMessage("memory_unavailable", () -> store.replaceMemoryReminder(reminder("x", 0, null)));
        expectMessage("memory_unavailable", () -> store.replaceMemoryReminder(reminder("x", 0, "no-such-memory")));
        memory.status = "delete";
        store.update(memory);
        expectMessage("memory_unavailable", () -> store.replaceMemoryReminder(reminder("x", 0, memory.id)));
        assertEquals(Arrays.asList("r0", "m-b", "r1"), reminderIds());
        // Deleting the memory also removes its reminder, so only r0 is left once r1 is deleted
        // too.
        store.delete(memory);
        store.deleteReminder("r1");
        assertEquals(Arrays.asList("r0"), reminderIds());
    }

    @Test
    public void j21StandaloneTodosSaveListInOrderAndDelete() {
        store = new MemoryStore(context);
        TodoRecord later = new TodoRecord("b", "Later", TodoRecord.STATUS_ACTIVE, 3_000L, 4_000L, 2, "Home");
        store.saveTodo(later);
        store.saveTodo(new TodoRecord("c", "First", TodoRecord.STATUS_ACTIVE, 9_000L, 9_500L, 0, null));
        store.saveTodo(new TodoRecord("a", "Tie", TodoRecord.STATUS_ACTIVE, 1_000L, 1_000L, 2, null));
        later.status = TodoRecord.STATUS_DONE;
        later.updateTime = 7_000L;
        store.saveTodo(later);
        List<TodoRecord> todos = store.todos();
        assertEquals(Arrays.asList("c", "a", "b"), Arrays.asList(todos.get(0).id, todos.get(1).id, todos.get(2).id));
        TodoRecord back = todos.get(2);
        assertEquals(Arrays.asList("Later", "done", 3_000L, 7_000L, 2, "Home"),
                Arrays.asList(back.content, back.status, back.createTime, back.updateTime, back.orderIndex, back.groupTitle));
        assertTrue(back.isDone());
        assertFalse(todos.get(0).isDone());
        // Only the exact lower-case status counts as done; "Done" does not.
        assertFalse(new TodoRecord("x", "", "Done", 0, 0, 0, null).isDone());
        store.deleteTodo("a");
        assertEquals(2, store.todos().size());
        assertEquals("b", store.todos().get(1).id);
    }

    @Test
    public void j22OpeningAnOlderDatabaseMigratesEveryLegacyTable() throws IOException {
        // The legacy database goes to the same file name MemoryStore opens, and it is created
        // before any store exists.
        File path = context.getDatabasePath("fragio-android.db");
        path.getParentFile().mkdirs();
        File photo1 = write("legacy-1.jpg", (byte) 1, (byte) 2, (byte) 3), photo2 = write("legacy-2.jpg", (byte) 4, (byte) 5);
        File entityPhoto = write("legacy-ann.jpg", (byte) 9);
        String content = "Lunch with @Ann and @Bob #food\ntodo call Ann";
        // The plan is reconciled from the memory text, and its JSON is stored in the legacy plans
        // table to check that it survives migration.
        TodoPlanDocument plan = new TodoPlanDocument().reconciled(content);
        try (SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            legacy.execSQL("CREATE TABLE memories (id TEXT PRIMARY KEY, date TEXT, content TEXT, created INTEGER, sort_index INTEGER, "
                    + "blurred INTEGER, mood TEXT, updated INTEGER)");
            legacy.execSQL("CREATE TABLE comments (id TEXT PRIMARY KEY, memory_id TEXT, content TEXT, created INTEGER)");
            legacy.execSQL("CREATE TABLE photos (id TEXT PRIMARY KEY, memory_id TEXT, path TEXT, sort_index INTEGER)");
            legacy.execSQL("CREATE TABLE entities (kind TEXT, key TEXT, name TEXT, info TEXT, created INTEGER, PRIMARY KEY(kind,key))");
            legacy.execSQL("CREATE TABLE memory_entities (memory_id TEXT, kind TEXT, entity_key TEXT, PRIMARY KEY(memory_id,kind,entity_key))");
            legacy.execSQL("CREATE TABLE entity_photos (id TEXT PRIMARY KEY, kind TEXT, entity_key TEXT, path TEXT, sort_index INTEGER)");
            legacy.execSQL("CREATE TABLE memory_todo_plans (memory_id TEXT PRIMARY KEY, document_json TEXT)");
            legacy.execSQL("INSERT INTO memories VALUES ('m2','2023-04-02','second',1680400100000,1,1,NULL,0), "
                    + "('m1','2023-04-02',?,1680400000000,0,0,'😀',1680400500000)", new Object[] { content });
            legacy.execSQL("INSERT INTO comments VALUES ('c1','m1','nice',1680400200000)");
            legacy.execSQL("INSERT INTO photos VALUES ('p2','m1',?,1), ('p1','m1',?,0), ('p3','m1','/missing/p3.jpg',2)",
                    new Object[] { photo2.getPath(), photo1.getPath() });
            legacy.execSQL("INSERT INTO entities VALUES ('@','bob','Bob','',1000), ('@','ann','Ann','friend',2000), ('#','food','food','',1500)");
            legacy.execSQL("INSERT INTO memory_entities VALUES ('m1','@','bob'), ('m1','#','food'), ('m1','@','ann')");
            legacy.execSQL("INSERT INTO entity_photos VALUES ('e1','@','ann',?,0)", new Object[] { entityPhoto.getPath() });
            legacy.execSQL("INSERT INTO memory_todo_plans VALUES ('m1',?)", new Object[] { plan.json() });
            // Version 5 marks the file as an older schema, so opening it runs the upgrade.
            legacy.setVersion(5);
        }

        store = new MemoryStore(context);
        List<Memory> memories = store.list(2023);
        assertEquals(2, memories.size());
        Memory first = memories.get(0), second = memories.get(1);
        // Rows follow sort_index, so m1 at 0 comes first; a stored updated of 0 becomes null,
        // blurred 1 becomes true, and status defaults to active.
        assertEquals(Arrays.asList("m1", LocalDate.of(2023, 4, 2), content, 0, false, "😀", 1680400000000L, 1680400500000L, "active"),
                Arrays.asList(first.id, first.date, first.content, first.index, first.blur, first.moodEmoji, first.createTime,
                        first.updateTime, first.status));
        assertEquals(Arrays.asList("m2", 1, true, null, null), Arrays.asList(second.id, second.index, second.blur, second.moodEmoji, second.updateTime));
        // Migrated comments carry a trailing field set to 0.
        assertEquals(Arrays.asList(new MemoryStore.Comment("c1", "m1", "nice", 1680400200000L, 0)), first.comments);
        // Photos come back in sort_index order, and p3, whose file does not exist, is dropped.
        assertEquals(Arrays.asList("p1", "p2"), Arrays.asList(first.photos.get(0).id(), first.photos.get(1).id()));
        assertEquals(2, first.photos.size());
        assertArrayEquals(new byte[] { 1, 2, 3 }, store.cachedImageBytes(new File(first.photos.get(0).path())));
        assertArrayEquals(new byte[] { 4, 5 }, store.cachedImageBytes(new File(first.photos.get(1).path())));
        // The image bytes are read from new paths and the legacy files are gone, so migration
        // moves photos into the store's own image files.
        assertFalse(photo1.exists() || photo2.exists() || entityPhoto.exists());

        // Mentions read back by name, Ann before Bob, although Bob's entity row is older.
        assertEquals(Arrays.asList("Ann", "Bob"), first.mention);
        List<MemoryStore.Entity> people = store.entities('@');
        assertEquals(Arrays.asList("Ann", "friend", 1, "Bob", 1), Arrays.asList(people.get(0).name(), people.get(0).info(),
                people.get(0).memoryCount(), people.get(1).name(), people.get(1).memoryCount()));
        // Asking for "Food" finds the entity stored under the key food, so this entity lookup
        // ignores case.
        assertEquals("m1", store.entityMemories('#', "Food").get(0).id);
        List<MemoryStore.EntityPhoto> annPhotos = store.entityPhotos('@', "Ann");
        assertArrayEquals(new byte[] { 9 }, store.cachedImageBytes(new File(annPhotos.get(0).path())));
        // The migrated entity photo becomes the person's preview image.
        assertEquals(annPhotos.get(0).path(), people.get(0).previewPath());

        List<MemoryStore.TodoGroup> groups = store.todoGroups();
        assertEquals(1, groups.size());
        assertEquals(plan.revision, groups.get(0).document.revision);
        assertEquals(plan.items.get(0).id, groups.get(0).document.items.get(0).id);
    }

    @Test
    public void j22OpeningANewerDatabaseThrows() {
        File path = context.getDatabasePath("fragio-android.db");
        path.getParentFile().mkdirs();
        try (SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            // 29 is above the version this store expects, 28.
            newer.setVersion(29);
        }
        store = new MemoryStore(context);
        // The constructor does not open the file; the exception comes from the first query, here
        // profile().
        try {
            store.profile();
            fail("expected NewerSchemaException");
        } catch (MemoryStore.NewerSchemaException expected) {
            assertEquals(Arrays.asList(29, 28), Arrays.asList(expected.found, expected.expected));
        }
    }

    @Test
    public void theSchemaIsCreatedAgainOverAnExistingDatabase() {
        store = new MemoryStore(context);
        Memory memory = store.add(LocalDate.of(2024, 7, 1), "kept");
        // Running onCreate again on an existing database must keep the stored rows, here the
        // memory just added.
        store.onCreate(store.getWritableDatabase());
        assertEquals("kept", store.memory(memory.id).content);
    }

    @Test
    public void j23PresentationMoodAndMetadataValuesReadBack() {
        store = new MemoryStore(context);
        Memory memory = store.add(LocalDate.of(2024, 7, 1), "card");
        Memory other = store.add(LocalDate.of(2024, 7, 1), "other");
        // These setters take the value first and the memory id second.
        store.setCardPresentation("{\"style\":\"paper\"}", memory.id);
        store.setMoodEmoji("🌧", memory.id);
        assertEquals("{\"style\":\"paper\"}", store.memory(memory.id).cardPresentationJSON);
        assertEquals("🌧", store.memory(memory.id).moodEmoji);
        // Values set on one memory leave the other memory's columns null.
        assertNull(store.memory(other.id).moodEmoji);
        assertNull(store.memory(other.id).cardPresentationJSON);

        assertNull(store.metadataValue("signature"));
        store.setMetadataValue("hello", "signature");
        store.setMetadataValue("x.png", "avatar");
        // Writing a key again replaces its value, and different keys stay separate.
        store.setMetadataValue("bye", "signature");
        assertEquals("bye", store.metadataValue("signature"));
        assertEquals("x.png", store.metadataValue("avatar"));
    }
}
