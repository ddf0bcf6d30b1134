package com.qualezo.fragio;

import static com.qualezo.fragio.StoreJobsTest.expectMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qualezo.fragio.MemoryStore.Memory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoryStoreRulesTest {
    /**
     * A fixed day keeps every date independent of when the test runs; other days are offsets from
     * it.
     */
    private static final LocalDate DAY = LocalDate.of(2024, 3, 5);
    private final Context context = RuntimeEnvironment.getApplication();
    private final MemoryStore store = new MemoryStore(context);
    /**
     * Counter giving each written image its own file name and a differing second byte.
     */
    private int files;

    @After
    public void close() {
        store.close();
    }

    /**
     * Writes a two-byte file into the cache directory and returns its path for the store's photo
     * methods. The name uses the counter before the increment and the byte uses it after, so the
     * first call writes picked-0.jpg holding 1, 1.
     */
    private String image() {
        File file = new File(context.getCacheDir(), "picked-" + files++ + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 1, (byte) files });
        } catch (IOException e) {
            // An I/O failure fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        return file.getPath();
    }

    /**
     * Maps each entity's display name to its memory count for one marker, in the store's order.
     * Entities whose count has fallen to zero stay listed, and later asserts rely on that.
     */
    private Map<String, Integer> counts(char marker) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (MemoryStore.Entity entity : store.entities(marker)) result.put(entity.name(), entity.memoryCount());
        return result;
    }

    @Test
    public void mentionsAndTagsFollowTheMemoryText() {
        // Mentions are deduplicated by folded key, keeping the first spelling, so @ANN adds
        // nothing after @Ann; a bare @ or # yields no name.
        Memory first = store.add(DAY, "Met @Ann and @bob at #Trip, then @ANN again #trip @ #");
        assertEquals(Arrays.asList("Ann", "bob"), first.mention);
        // ánn folds to Ann's key, so the mention is stored under the existing spelling Ann, and
        // Ann's count rises to 2.
        Memory second = store.add(DAY.plusDays(1), "@ánn #other");
        assertEquals(Collections.singletonList("Ann"), store.memory(second.id).mention);
        assertEquals(Map.of("Ann", 2, "bob", 1), counts('@'));
        assertEquals(Map.of("Trip", 1, "other", 1), counts('#'));
        assertEquals(Arrays.asList("Ann", "bob"), store.completionNames('@'));
        // Tag completion is not alphabetical here: other, from the later memory, comes before
        // Trip.
        assertEquals(Arrays.asList("other", "Trip"), store.completionNames('#'));

        // Updating the content re-derives mentions and tags. Ann falls to 1 and Trip to 0, but
        // Trip's entity remains. Trip also leaves the tag completions once no memory uses it.
        first.content = "just @bob now";
        store.update(first);
        assertEquals(Collections.singletonList("bob"), store.memory(first.id).mention);
        assertEquals(Map.of("Ann", 1, "bob", 1), counts('@'));
        assertEquals(Map.of("Trip", 0, "other", 1), counts('#'));
        // The entity lookup accepts any case: ANN finds the memory whose text spells the name ánn.
        assertEquals(Collections.singletonList(second.id), idsOf(store.entityMemories('@', "ANN")));
        assertEquals(Collections.singletonList("other"), store.completionNames('#'));
        // Deleting the memory drops Ann to zero without removing the entity.
        store.delete(second);
        assertEquals(Map.of("Ann", 0, "bob", 1), counts('@'));
    }

    private static List<String> idsOf(List<Memory> memories) {
        List<String> ids = new ArrayList<>();
        for (Memory memory : memories) ids.add(memory.id);
        return ids;
    }

    @Test
    public void entityInfoRenameAndDeleteWithTheirRefusals() {
        Memory memory = store.add(DAY, "with @Ann #trip");
        store.add(DAY, "@bob");
        // Info is saved through a case-folded name, so ANN reaches Ann; a name with no entity is
        // refused with missing_entity.
        store.saveEntityInfo('@', "ANN", "likes tea");
        expectMessage("missing_entity", () -> store.saveEntityInfo('@', "zed", "x"));
        store.addEntityPhotos('@', "Ann", Collections.singletonList(image()));

        // Refusals: a name that is more than one token, or blank, gives invalid_name. A name whose
        // trimmed key matches another entity, as BOB does, gives duplicate_name. An unknown old
        // name gives missing_entity.
        expectMessage("invalid_name", () -> store.renameEntity('@', "Ann", "An na"));
        expectMessage("invalid_name", () -> store.renameEntity('@', "Ann", "  "));
        expectMessage("duplicate_name", () -> store.renameEntity('@', "Ann", " BOB "));
        expectMessage("missing_entity", () -> store.renameEntity('@', "zed", "Zed2"));
        // A successful rename trims the new name and rewrites each matching token in stored text.
        // The info, memory count and photo move to the new key anna, and no Ann row is left.
        store.renameEntity('@', "Ann", " Anna ");
        assertEquals("with @Anna #trip", store.memory(memory.id).content);
        assertEquals(Collections.singletonList("Anna"), store.memory(memory.id).mention);
        MemoryStore.Entity anna = store.entities('@').stream().filter(e -> e.key().equals("anna")).findFirst().get();
        assertEquals(Arrays.asList("Anna", "likes tea", 1), Arrays.asList(anna.name(), anna.info(), anna.memoryCount()));
        assertFalse(counts('@').containsKey("Ann"));
        assertEquals(1, store.entityPhotos('@', "anna").size());
        // Renaming to a spelling with the same key only changes the display name and the text; the
        // count stays.
        store.renameEntity('@', "anna", "ANNA");
        assertEquals("with @ANNA #trip", store.memory(memory.id).content);
        assertEquals(Map.of("ANNA", 1, "bob", 1), counts('@'));

        // With one photo already attached, adding five more is refused with photo_limit.
        expectMessage("photo_limit", () -> store.addEntityPhotos('@', "ANNA", Arrays.asList(image(), image(), image(), image(), image())));
        // An entity still mentioned by a memory can't be deleted. Once the mention is edited out
        // of the text, deleteEntity succeeds and returns a list with one entry.
        expectMessage("entity_has_memories", () -> store.deleteEntity('@', "anna"));
        Memory edited = store.memory(memory.id);
        edited.content = "with #trip";
        store.update(edited);
        List<String> removed = store.deleteEntity('@', "anna");
        assertEquals(1, removed.size());
        assertEquals(Map.of("bob", 1), counts('@'));
    }

    @Test
    public void todoPlansSaveThroughTheTextAndRefuseStaleEdits() {
        Memory memory = store.add(DAY, "todo buy milk\nnote #home\ntodo call mom");
        store.add(DAY, "no tasks here");
        List<MemoryStore.TodoGroup> groups = store.todoGroups();
        assertEquals(1, groups.size());
        MemoryStore.TodoGroup group = groups.get(0);
        assertEquals(memory.id, group.memoryId);
        assertEquals(Arrays.asList("buy milk", "call mom"), Arrays.asList(group.document.items.get(0).title, group.document.items.get(1).title));
        assertEquals(group.document.revision, store.todoGroups().get(0).document.revision);

        // Edits are made on copies, which leaves the fetched group's document unchanged for the
        // later stale checks.
        TodoPlanDocument.Item item = group.document.items.get(0).copy();
        item.steps.add(new TodoPlanDocument.Step("s1", "pack bag", true));
        TodoPlanDocument.Item blank = item.copy();
        blank.steps.add(new TodoPlanDocument.Step("s2", " ", false));
        // A step with a blank title is refused as invalid_json, and a changed item title is
        // refused as stale.
        expectMessage("invalid_json", () -> store.saveTodoPlanItem(blank, group));
        TodoPlanDocument.Item renamed = item.copy();
        renamed.title = "buy bread";
        expectMessage("stale", () -> store.saveTodoPlanItem(renamed, group));
        store.saveTodoPlanItem(item, group);
        assertEquals("[-]todo buy milk\nnote #home\ntodo call mom", store.memory(memory.id).content);
        assertEquals(Collections.singletonList(memory.id), idsOf(store.entityMemories('#', "home")));
        // The save changes the revision, so the same edit sent again with the old group is refused
        // as stale.
        MemoryStore.TodoGroup fresh = store.todoGroups().get(0);
        assertNotEquals(group.document.revision, fresh.document.revision);
        TodoPlanDocument.Item saved = fresh.document.items.get(0);
        assertTrue(saved.isCompleted);
        assertEquals(item.steps, saved.steps);
        expectMessage("stale", () -> store.saveTodoPlanItem(item, group));

        TodoPlanDocument.Item call = fresh.document.items.get(1);
        expectMessage("stale", () -> store.cancelTodoPlanItem(call, group));
        TodoPlanDocument.Item wrongLine = call.copy();
        wrongLine.lineIndex = 1;
        expectMessage("stale", () -> store.cancelTodoPlanItem(wrongLine, fresh));
        store.cancelTodoPlanItem(call, fresh);
        assertEquals("[-]todo buy milk\nnote #home\ncall mom", store.memory(memory.id).content);
        expectMessage("stale", () -> store.cancelTodoPlanItem(call, fresh));
        MemoryStore.TodoGroup afterCancel = store.todoGroups().get(0);
        assertEquals(1, afterCancel.document.items.size());

        // Blurring shows in the group's blurred flag. Edits prepared against the group fetched
        // before blurring are then refused as stale, whether saved or cancelled.
        Memory blurred = store.memory(memory.id);
        blurred.blur = true;
        store.update(blurred);
        assertTrue(store.todoGroups().get(0).blurred);
        TodoPlanDocument.Item reopen = afterCancel.document.items.get(0).copy();
        reopen.steps.get(0).isCompleted = false;
        expectMessage("stale", () -> store.saveTodoPlanItem(reopen, afterCancel));
        expectMessage("stale", () -> store.cancelTodoPlanItem(reopen, afterCancel));
    }

    @Test
    public void dayCoversReplaceAndResetAndCalendarDaysSkipBlurredPhotos() {
        // setDayCover returns the cover it replaces: null for the first, the previous path after
        // that. A null path resets the day and returns the old cover, or null if none is left.
        assertNull(store.setDayCover(DAY, "/covers/a.jpg"));
        assertEquals("/covers/a.jpg", store.setDayCover(DAY, "/covers/b.jpg"));
        store.setDayCover(DAY.plusDays(3), "/covers/c.jpg");
        // The range includes both ends: DAY is in the DAY to DAY+2 range, and DAY+3 is in the
        // range ending on it. Keys come back in date order.
        assertEquals(Map.of(DAY, "/covers/b.jpg"), store.customDayCovers(DAY, DAY.plusDays(2)));
        assertEquals(Arrays.asList(DAY, DAY.plusDays(3)), new ArrayList<>(store.customDayCovers(DAY.minusDays(1), DAY.plusDays(3)).keySet()));
        assertEquals("/covers/b.jpg", store.setDayCover(DAY, null));
        assertNull(store.setDayCover(DAY, null));
        assertEquals(Collections.singleton(DAY.plusDays(3)), store.customDayCovers(DAY, DAY.plusDays(3)).keySet());

        // firstPhotos gives a day's first-added photo and skips both the blurred memory's day and
        // the text-only day. memoryDates still lists all three days, also for a one-day range.
        Memory shown = store.add(DAY, "shown");
        MemoryStore.Photo firstPhoto = store.addPhoto(shown.id, image());
        store.addPhoto(shown.id, image());
        Memory hidden = store.add(DAY.plusDays(1), "hidden");
        store.addPhoto(hidden.id, image());
        hidden.blur = true;
        store.update(hidden);
        store.add(DAY.plusDays(2), "text only");
        assertEquals(Map.of(DAY, firstPhoto.path()), store.firstPhotos(DAY, DAY.plusDays(2)));
        assertEquals(Set.of(DAY, DAY.plusDays(1), DAY.plusDays(2)), store.memoryDates(DAY, DAY.plusDays(2)));
        assertEquals(Set.of(DAY.plusDays(1)), store.memoryDates(DAY.plusDays(1), DAY.plusDays(1)));
    }
}
