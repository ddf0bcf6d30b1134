package com.qualezo.fragio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.CancellationSignal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * SQLite store for memories with their photos, comments, mentions and tags, plus todo plans, reminders,
 * todos and the profile.
 *
 * <p>Image bytes are kept in the database and mirrored to application-private JPEG cache files.
 * Reads return domain values only; callers never receive database cursors.</p>
 */
public final class MemoryStore extends SQLiteOpenHelper {
    public static final class NewerSchemaException extends RuntimeException {
        public final int found;
        public final int expected;
        NewerSchemaException(int found, int expected) {
            super("Database schema " + found + " is newer than this build's " + expected);
            this.found = found;
            this.expected = expected;
        }
    }

    private static final ZoneId ZONE = ZoneId.systemDefault();

    private final Context context;

    public MemoryStore(Context context) {
        super(context, "fragio-android.db", null, FragioSchema.VERSION);
        this.context = context.getApplicationContext();
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
        super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : FragioSchema.createStatements()) {
            db.execSQL(sql);
        }
        for (String sql : FragioSchema.INDEXES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion >= FragioSchema.VERSION) return;
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE IF NOT EXISTS comments (id TEXT PRIMARY KEY, memory_id TEXT NOT NULL, "
                    + "content TEXT NOT NULL, created INTEGER NOT NULL)");
        }
        if (oldVersion < 4) {
            db.execSQL("CREATE TABLE IF NOT EXISTS entities (kind TEXT NOT NULL, key TEXT NOT NULL, "
                    + "name TEXT NOT NULL, info TEXT NOT NULL DEFAULT '', created INTEGER NOT NULL, "
                    + "PRIMARY KEY(kind,key))");
            db.execSQL("CREATE TABLE IF NOT EXISTS memory_entities (memory_id TEXT NOT NULL, kind TEXT NOT NULL, "
                    + "entity_key TEXT NOT NULL, PRIMARY KEY(memory_id,kind,entity_key))");
            db.execSQL("CREATE TABLE IF NOT EXISTS entity_photos (id TEXT PRIMARY KEY, kind TEXT NOT NULL, "
                    + "entity_key TEXT NOT NULL, path TEXT NOT NULL, sort_index INTEGER NOT NULL)");
            try { db.execSQL("ALTER TABLE memories ADD COLUMN updated INTEGER NOT NULL DEFAULT 0"); db.execSQL("UPDATE memories SET updated=created"); } catch (SQLException ignored) {}
        }
        if (oldVersion < 5) {
            db.execSQL("CREATE TABLE IF NOT EXISTS memory_todo_plans (memory_id TEXT PRIMARY KEY NOT NULL, "
                    + "document_json TEXT NOT NULL)");
        }

        // Snapshot the legacy rows before replacing the schema so photos and entity metadata are migrated.
        List<LegacyMemory> legacyMemories = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT id,date,content,created,sort_index,blurred,mood,updated FROM memories", null)) {
            while (c.moveToNext()) legacyMemories.add(new LegacyMemory(c.getString(0), c.getString(1), c.getString(2),
                    c.getLong(3), c.getInt(4), c.getInt(5) != 0, c.getString(6), c.isNull(7) ? 0 : c.getLong(7)));
        }
        List<LegacyComment> legacyComments = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT id,memory_id,content,created FROM comments", null)) {
            while (c.moveToNext()) legacyComments.add(new LegacyComment(c.getString(0), c.getString(1), c.getString(2), c.getLong(3)));
        }
        List<LegacyPhoto> legacyPhotos = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT id,memory_id,path,sort_index FROM photos", null)) {
            while (c.moveToNext()) legacyPhotos.add(new LegacyPhoto(c.getString(0), c.getString(1), c.getString(2), c.getInt(3)));
        }
        List<LegacyEntity> legacyEntities = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT kind,key,name,info,created FROM entities", null)) {
            while (c.moveToNext()) legacyEntities.add(new LegacyEntity(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4)));
        }
        List<LegacyRelation> legacyRelations = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT memory_id,kind,entity_key FROM memory_entities ORDER BY memory_id,entity_key", null)) {
            while (c.moveToNext()) legacyRelations.add(new LegacyRelation(c.getString(0), c.getString(1), c.getString(2)));
        }
        List<LegacyEntityPhoto> legacyEntityPhotos = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT id,kind,entity_key,path,sort_index FROM entity_photos", null)) {
            while (c.moveToNext()) legacyEntityPhotos.add(new LegacyEntityPhoto(c.getString(0), c.getString(1),
                    c.getString(2), c.getString(3), c.getInt(4)));
        }
        List<String[]> legacyTodoPlans = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT memory_id,document_json FROM memory_todo_plans", null)) {
            while (c.moveToNext()) legacyTodoPlans.add(new String[] { c.getString(0), c.getString(1) });
        }
        for (String table : new String[] { "photos", "comments", "memory_entities", "entity_photos", "entities",
                "memory_todo_plans", "memories" }) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
        Map<String, Long> legacyCreateTimes = new HashMap<>();
        for (LegacyMemory m : legacyMemories) {
            ContentValues v = new ContentValues();
            v.put("id", m.id()); v.put("time", (double) daySeconds(LocalDate.parse(m.date()))); v.put("sort_index", m.sortIndex());
            v.put("content", m.content()); v.put("blur", m.blurred() ? 1 : 0); v.put("likes", 0); v.put("dislikes", 0);
            v.put("status", "active"); v.put("create_time", m.created() / 1000.0);
            if (m.updated() > 0) v.put("update_time", m.updated() / 1000.0);
            v.put("mood_emoji", m.mood()); db.insertOrThrow("memories", null, v); legacyCreateTimes.put(m.id(), m.created());
        }
        for (LegacyComment c : legacyComments) { ContentValues v = new ContentValues(); v.put("id", c.id()); v.put("memory_id", c.memoryId()); v.put("content", c.content()); v.put("create_time", c.created() / 1000.0); v.put("likes", 0); db.insertOrThrow("memory_comments", null, v); }
        for (LegacyPhoto p : legacyPhotos) { byte[] data = readFile(new File(p.path())); if (data == null) continue; ContentValues v = new ContentValues(); v.put("id", p.id()); v.put("memory_id", p.memoryId()); v.put("image_data", data); v.put("create_time", legacyCreateTimes.getOrDefault(p.memoryId(), System.currentTimeMillis()) / 1000.0); v.put("sort_index", p.sortIndex()); v.put("kind", "photo"); v.put("shows_full_photo", 0); db.insertOrThrow("memory_images", null, v); if (writeCache(photoCache(p.id()), data)) new File(p.path()).delete(); }
        for (LegacyEntity e : legacyEntities) { ContentValues v = new ContentValues(); v.put("normalized_name", e.key()); v.put("name", e.name()); v.put("info", e.info()); v.put("create_time", e.created() / 1000.0); db.insertOrThrow(e.kind().equals("@") ? "mentioned_people" : "tags", null, v); }
        Map<String, Integer> mentionOrders = new HashMap<>();
        for (LegacyRelation r : legacyRelations) { boolean person = r.kind().equals("@"); String orderKey = r.memoryId() + "\u0000" + r.kind(); int order = mentionOrders.getOrDefault(orderKey, 0); mentionOrders.put(orderKey, order + 1); ContentValues v = new ContentValues(); v.put("memory_id", r.memoryId()); v.put("normalized_name", r.key()); if (person) v.put("ordinal", order); db.insertOrThrow(person ? "memory_mentions" : "memory_tags", null, v); }
        for (LegacyEntityPhoto p : legacyEntityPhotos) { byte[] data = readFile(new File(p.path())); if (data == null) continue; ContentValues v = new ContentValues(); v.put("id", p.id()); v.put("entity_kind", p.kind().equals("@") ? "person" : "tag"); v.put("entity_key", p.key()); v.put("image_data", data); v.put("sort_index", p.sortIndex()); v.put("create_time", System.currentTimeMillis() / 1000.0); db.insertOrThrow("entity_photos", null, v); if (writeCache(entityPhotoCache(p.id()), data)) new File(p.path()).delete(); }
        for (String[] plan : legacyTodoPlans) {
            ContentValues v = new ContentValues();
            v.put("memory_id", plan[0]);
            v.put("document_json", plan[1]);
            db.insertOrThrow("memory_todo_plans", null, v);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new NewerSchemaException(oldVersion, newVersion);
    }

    private static long daySeconds(LocalDate date) {
        return date.atStartOfDay(ZONE).toEpochSecond();
    }

    private static LocalDate dayOf(double seconds) {
        return Instant.ofEpochSecond((long) seconds).atZone(ZONE).toLocalDate();
    }

    public File photoCache(String id) {
        return new File(new File(context.getFilesDir(), "photos"), id + ".jpg");
    }

    public File entityPhotoCache(String id) {
        return new File(new File(context.getFilesDir(), "entity-photos"), id + ".jpg");
    }

    private static byte[] readFile(File file) {
        if (file == null || !file.isFile()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0;) bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        } catch (IOException ignored) {
            return null;
        }
    }

    private static boolean writeCache(File target, byte[] data) {
        if (target.isFile()) return true;
        if (target.getParentFile() != null) target.getParentFile().mkdirs();
        File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(data);
            output.flush();
            output.getFD().sync();
            return temporary.renameTo(target) || target.isFile();
        } catch (IOException ignored) {
            temporary.delete();
            return false;
        }
    }

    /** Resolves an app-private cache file request without exposing SQLite outside the store boundary. */
    public byte[] cachedImageBytes(File file) {
        File parent = file.getParentFile();
        String name = file.getName();
        if (parent == null || !name.endsWith(".jpg")) return null;
        String id = name.substring(0, name.length() - 4);
        return imageBlob("entity-photos".equals(parent.getName()) ? "entity_photos" : "memory_images", id);
    }

    private byte[] imageBlob(String table, String id) {
        long size;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT length(image_data) FROM " + table + " WHERE id=?", new String[] { id })) {
            if (!cursor.moveToFirst() || cursor.isNull(0) || cursor.getLong(0) <= 0) return null;
            size = cursor.getLong(0);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) size);
        int chunk = 512 * 1024;
        for (long offset = 1; offset <= size; offset += chunk) {
            // The blob is read in bounded SQL substrings rather than as one row.
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT substr(image_data, ?, ?) FROM " + table + " WHERE id=?", new String[] { String.valueOf(offset), String.valueOf(chunk), id })) {
                if (!cursor.moveToFirst() || cursor.isNull(0)) return null;
                byte[] part = cursor.getBlob(0);
                bytes.write(part, 0, part.length);
            }
        }
        return bytes.toByteArray();
    }

    private String ensurePhotoFile(String id) {
        File target = photoCache(id);
        if (!target.isFile()) { byte[] data = imageBlob("memory_images", id); if (data != null) writeCache(target, data); }
        return target.getAbsolutePath();
    }

    private String ensureEntityPhotoFile(String id) {
        File target = entityPhotoCache(id);
        if (!target.isFile()) { byte[] data = imageBlob("entity_photos", id); if (data != null) writeCache(target, data); }
        return target.getAbsolutePath();
    }

    public List<Memory> list(int year) {
        List<Memory> result = fetchMemories("SELECT id, time, sort_index, content, blur, likes, dislikes, status, "
                + "create_time, location_latitude, location_longitude, location_horizontal_accuracy, location_timestamp, "
                + "location_place_name, update_time, mood_emoji, decoration_theme, frame_style_id, text_color_hex, card_presentation_json FROM memories WHERE status != 'delete' AND time >= ? AND time < ? "
                + "ORDER BY time, create_time, sort_index, id",
                new String[] { String.valueOf(daySeconds(LocalDate.of(year, 1, 1))),
                        String.valueOf(daySeconds(LocalDate.of(year + 1, 1, 1))) });
        for (Memory memory : result) {
            memory.comments.addAll(comments(memory.id));
            memory.photos.addAll(photos(memory.id));
        }
        return result;
    }

    public Memory memory(String id) {
        List<Memory> rows = fetchMemories("SELECT id, time, sort_index, content, blur, likes, dislikes, status, "
                + "create_time, location_latitude, location_longitude, location_horizontal_accuracy, location_timestamp, "
                + "location_place_name, update_time, mood_emoji, decoration_theme, frame_style_id, text_color_hex, card_presentation_json FROM memories WHERE id = ? LIMIT 1", new String[] { id });
        if (rows.isEmpty()) return null;
        Memory memory = rows.get(0);
        memory.comments.addAll(comments(memory.id));
        memory.photos.addAll(photos(memory.id));
        return memory;
    }

    private List<Memory> fetchMemories(String sql, String[] args) {
        List<Memory> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) result.add(memoryFromRow(c));
        }
        for (Memory memory : result) memory.mention = mentions(memory.id);
        return result;
    }

    private Memory memoryFromRow(Cursor c) {
        return new Memory(
                c.getString(0),
                dayOf(c.getDouble(1)), c.getInt(2), c.getString(3), c.getString(15), c.getString(16), c.getString(17), c.getString(18), c.getString(19),
                c.getInt(4) != 0, c.getInt(5), c.getInt(6), c.getString(7),
                millis(c.getDouble(8)), c.isNull(14) ? null : millis(c.getDouble(14)),
                c.isNull(9) ? null : c.getDouble(9), c.isNull(10) ? null : c.getDouble(10),
                c.isNull(11) ? null : c.getDouble(11), c.isNull(12) ? null : millis(c.getDouble(12)),
                c.getString(13), null);
    }

    /**
     * Returns the memory days inside the requested inclusive range without loading comments or photos.
     *
     * @param first inclusive first local date
     * @param last inclusive last local date
     * @return dates that own at least one memory not marked deleted
     */
    public Set<LocalDate> memoryDates(LocalDate first, LocalDate last) {
        Set<LocalDate> result = new HashSet<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT DISTINCT time FROM memories WHERE status != 'delete' AND time >= ? AND time < ?",
                new String[] { String.valueOf(daySeconds(first)), String.valueOf(daySeconds(last.plusDays(1))) })) {
            while (c.moveToNext()) result.add(dayOf(c.getDouble(0)));
        }
        return result;
    }

    public Map<LocalDate, String> firstPhotos(LocalDate first, LocalDate last) {
        Map<LocalDate, String> result = new LinkedHashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT m.time, i.id FROM memories m JOIN memory_images i ON i.memory_id=m.id AND i.kind='photo' "
                        + "WHERE m.status != 'delete' AND m.blur=0 AND m.time >= ? AND m.time < ? "
                        + "ORDER BY m.time, m.create_time, m.sort_index, m.id, i.sort_index, i.create_time, i.id",
                new String[] { String.valueOf(daySeconds(first)), String.valueOf(daySeconds(last.plusDays(1))) })) {
            while (c.moveToNext()) {
                LocalDate date = dayOf(c.getDouble(0));
                if (!result.containsKey(date)) result.put(date, ensurePhotoFile(c.getString(1)));
            }
        }
        return result;
    }

    public Map<LocalDate, String> customDayCovers(LocalDate first, LocalDate last) {
        Map<LocalDate, String> result = new LinkedHashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT date,path FROM day_covers WHERE date>=? AND date<=? ORDER BY date",
                new String[] { first.toString(), last.toString() })) {
            while (c.moveToNext()) result.put(LocalDate.parse(c.getString(0)), c.getString(1));
        }
        return result;
    }

    /** Atomically replaces or removes the user-selected calendar cover and returns its previous path. */
    public String setDayCover(LocalDate date, String path) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String old = null;
            try (Cursor c = db.rawQuery("SELECT path FROM day_covers WHERE date=?", new String[] { date.toString() })) {
                if (c.moveToFirst()) old = c.getString(0);
            }
            if (path == null) {
                db.delete("day_covers", "date=?", new String[] { date.toString() });
            } else {
                ContentValues values = new ContentValues();
                values.put("date", date.toString());
                values.put("path", path);
                db.replaceOrThrow("day_covers", null, values);
            }
            db.setTransactionSuccessful();
            return old;
        } finally { db.endTransaction(); }
    }

    public Memory add(LocalDate date, String content) {
        String id = UUID.randomUUID().toString();
        long created = System.currentTimeMillis();
        int index;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(MAX(sort_index)+1,0) FROM memories WHERE time=?",
                new String[] { String.valueOf(daySeconds(date)) })) {
            index = c.moveToFirst() ? c.getInt(0) : 0;
        }
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("time", (double) daySeconds(date));
        v.put("sort_index", index);
        v.put("content", content);
        v.put("blur", 0);
        v.put("likes", 0);
        v.put("dislikes", 0);
        v.put("status", "active");
        v.put("create_time", seconds(created));
        SQLiteDatabase writable = getWritableDatabase();
        writable.beginTransaction();
        try { writable.insertOrThrow("memories", null, v); replaceRelations(writable, id, content, created); writable.setTransactionSuccessful(); } finally { writable.endTransaction(); }
        return memory(id);
    }

    /** Creates a memory holding one photo in a single transaction. */
    public Memory addPhotoMemory(LocalDate date, String stagedPath, CancellationSignal cancellation) {
        byte[] data = readFile(new File(stagedPath));
        if (data == null) throw new IllegalArgumentException("missing_photo");
        SQLiteDatabase writable = getWritableDatabase();
        writable.beginTransaction();
        try {
            cancellation.throwIfCanceled();
            Memory memory = add(date, date.toString());
            // The memory row and its image commit together.
            insertImage(writable, memory.id, data, 0, "photo", memory.createTime);
            cancellation.throwIfCanceled();
            writable.setTransactionSuccessful();
            new File(stagedPath).delete();
            return memory(memory.id);
        } finally { writable.endTransaction(); }
    }

    public void update(Memory memory) {
        ContentValues v = new ContentValues();
        v.put("time", (double) daySeconds(memory.date));
        v.put("sort_index", memory.index);
        v.put("content", memory.content);
        v.put("blur", memory.blur ? 1 : 0);
        v.put("likes", memory.likes);
        v.put("dislikes", memory.dislikes);
        v.put("status", memory.status);
        v.put("create_time", seconds(memory.createTime));
        v.put("location_latitude", memory.locationLatitude);
        v.put("location_longitude", memory.locationLongitude);
        v.put("location_horizontal_accuracy", memory.locationHorizontalAccuracy);
        if (memory.locationTimestamp == null) v.putNull("location_timestamp");
        else v.put("location_timestamp", seconds(memory.locationTimestamp));
        v.put("location_place_name", memory.locationPlaceName);
        // An edit stamps its own update time instead of reusing create_time.
        v.put("update_time", seconds(System.currentTimeMillis()));
        long now = System.currentTimeMillis();
        SQLiteDatabase writable = getWritableDatabase(); writable.beginTransaction();
        try { if (writable.update("memories", v, "id=?", new String[] { memory.id }) != 1) throw new IllegalArgumentException("missing_memory"); replaceRelations(writable, memory.id, memory.content, now); writable.setTransactionSuccessful(); } finally { writable.endTransaction(); }
    }

    public void setMoodEmoji(String emoji, String id) {
        ContentValues v = new ContentValues();
        v.put("mood_emoji", emoji);
        getWritableDatabase().update("memories", v, "id=?", new String[]{id});
    }

    public void setCardPresentation(String json, String id) {
        ContentValues v = new ContentValues();
        v.put("card_presentation_json", json);
        getWritableDatabase().update("memories", v, "id=?", new String[]{id});
    }

    public void delete(Memory memory) {
        getWritableDatabase().delete("memories", "id=?", new String[]{memory.id});
    }

    public List<Comment> comments(String memoryId) {
        List<Comment> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, memory_id, content, create_time, likes FROM memory_comments WHERE memory_id=? ORDER BY create_time, id", new String[]{memoryId})) {
            while (c.moveToNext()) result.add(new Comment(c.getString(0), c.getString(1), c.getString(2), millis(c.getDouble(3)), c.getInt(4)));
        }
        return result;
    }

    public void addComment(String memoryId, String content) {
        ContentValues v = new ContentValues();
        v.put("id", UUID.randomUUID().toString());
        v.put("memory_id", memoryId);
        v.put("content", content);
        v.put("create_time", seconds(System.currentTimeMillis()));
        v.put("likes", 0);
        getWritableDatabase().insertOrThrow("memory_comments", null, v);
    }

    public void deleteComment(String id) {
        getWritableDatabase().delete("memory_comments", "id=?", new String[]{id});
    }

    public List<Photo> photos(String memoryId) {
        List<Photo> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, memory_id, create_time, sort_index, kind, shows_full_photo FROM memory_images WHERE memory_id=? ORDER BY sort_index, create_time, id", new String[]{memoryId})) {
            while (c.moveToNext()) result.add(new Photo(c.getString(0), c.getString(1), photoCache(c.getString(0)).getAbsolutePath(), c.getInt(3), millis(c.getDouble(2)), c.getString(4), c.getInt(5) != 0));
        }
        for (Photo photo : result) if (!photoCache(photo.id).isFile()) ensurePhotoFile(photo.id);
        return result;
    }

    public Photo addPhoto(String memoryId, String path) {
        byte[] data = readFile(new File(path));
        if (data == null) throw new IllegalArgumentException("missing_photo");
        int index;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(MAX(sort_index)+1,0) FROM memory_images WHERE memory_id=?", new String[]{memoryId})) {
            index = c.moveToFirst() ? c.getInt(0) : 0;
        }
        String id = insertImage(getWritableDatabase(), memoryId, data, index, "photo", System.currentTimeMillis());
        new File(path).delete();
        return new Photo(id, memoryId, photoCache(id).getAbsolutePath(), index, System.currentTimeMillis(), "photo", false);
    }

    private String insertImage(SQLiteDatabase db, String memoryId, byte[] data, int sortIndex, String kind, long createTime) {
        String id = UUID.randomUUID().toString(); ContentValues v = new ContentValues(); v.put("id", id); v.put("memory_id", memoryId); v.put("image_data", data); v.put("create_time", seconds(createTime)); v.put("sort_index", sortIndex); v.put("kind", kind); v.put("shows_full_photo", 0); db.insertOrThrow("memory_images", null, v); writeCache(photoCache(id), data); return id;
    }

    public void deletePhoto(Photo photo) {
        getWritableDatabase().delete("memory_images", "id=?", new String[]{photo.id});
    }

    private List<String> mentions(String memoryId) {
        List<String> result = new ArrayList<>();
        // Use the roster's display name because its key is normalized.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT p.name FROM memory_mentions m JOIN mentioned_people p ON p.normalized_name = m.normalized_name WHERE m.memory_id=? ORDER BY m.ordinal", new String[]{memoryId})) {
            while (c.moveToNext()) result.add(c.getString(0));
        }
        return result;
    }

    private void replaceRelations(SQLiteDatabase db, String id, String content, long now) {
        db.execSQL("DELETE FROM memory_mentions WHERE memory_id=?", new Object[]{id});
        int order = 0;
        for (String raw : MemoryTextMetadata.names(content, '@')) {
            String name = MemoryTextMetadata.normalizedDisplayName(raw); String key = MemoryTextMetadata.key(name); if (name.isEmpty() || key.isEmpty()) continue;
            ContentValues p = new ContentValues(); p.put("normalized_name", key); p.put("name", name); p.put("create_time", seconds(now)); p.put("info", ""); db.insertWithOnConflict("mentioned_people", null, p, SQLiteDatabase.CONFLICT_IGNORE);
            ContentValues r = new ContentValues(); r.put("memory_id", id); r.put("normalized_name", key); r.put("ordinal", order++); db.insertOrThrow("memory_mentions", null, r);
        }
        db.execSQL("DELETE FROM memory_tags WHERE memory_id=?", new Object[]{id});
        for (String raw : MemoryTextMetadata.names(content, '#')) {
            String name = MemoryTextMetadata.normalizedDisplayName(raw); String key = MemoryTextMetadata.key(name); if (key.isEmpty()) continue;
            ContentValues t = new ContentValues(); t.put("normalized_name", key); t.put("name", name); t.put("info", ""); t.put("create_time", seconds(now)); db.insertWithOnConflict("tags", null, t, SQLiteDatabase.CONFLICT_IGNORE);
            ContentValues r = new ContentValues(); r.put("memory_id", id); r.put("normalized_name", key); db.insertOrThrow("memory_tags", null, r);
        }
    }

    private String entityTable(char marker) { return marker == '@' ? "mentioned_people" : "tags"; }

    private String relationTable(char marker) { return marker == '@' ? "memory_mentions" : "memory_tags"; }

    private String entityKindRaw(char marker) { return marker == '@' ? "person" : "tag"; }

    public List<Entity> entities(char marker) {
        List<Entity> result = new ArrayList<>();
        String sql = "SELECT e.normalized_name, e.name, e.info, COUNT(DISTINCT m.id), "
                + "(SELECT p.id FROM entity_photos p WHERE p.entity_kind=? AND p.entity_key=e.normalized_name "
                + "  ORDER BY p.sort_index DESC, p.create_time DESC, p.id DESC LIMIT 1) FROM " + entityTable(marker)
                + " e LEFT JOIN " + relationTable(marker) + " r ON r.normalized_name = e.normalized_name "
                + "LEFT JOIN memories m ON m.id = r.memory_id AND m.status != 'delete' "
                + "GROUP BY e.normalized_name ORDER BY e.create_time DESC, e.name COLLATE NOCASE, e.normalized_name";
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[] { entityKindRaw(marker) })) {
            while (c.moveToNext()) result.add(new Entity(marker, c.getString(0), c.getString(1), c.getString(2), c.getInt(3),
                    c.isNull(4) ? null : ensureEntityPhotoFile(c.getString(4))));
        }
        return result;
    }

    /** Tags are ranked from active memory text; people come from the roster ordered by name. */
    public List<String> completionNames(char marker) {
        List<String> result = new ArrayList<>();
        if (marker == '#') {
            try (Cursor c = getReadableDatabase().rawQuery("SELECT content FROM memories WHERE status = 'active' AND instr(content, '#') > 0 ORDER BY COALESCE(update_time, create_time) DESC, create_time DESC, id", null)) {
                while (c.moveToNext()) result.add(c.getString(0));
            }
            return MemoryTextMetadata.rankedTags(result);
        }
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name FROM mentioned_people ORDER BY name", null)) {
            while (c.moveToNext()) result.add(c.getString(0));
        }
        return result;
    }

    public List<Memory> entityMemories(char marker, String name) {
        String sql = "SELECT id, time, sort_index, content, blur, likes, dislikes, status, create_time, "
                + "location_latitude, location_longitude, location_horizontal_accuracy, location_timestamp, "
                + "location_place_name, update_time, mood_emoji, decoration_theme, frame_style_id, text_color_hex, card_presentation_json FROM memories "
                + "WHERE status != 'delete' AND id IN (SELECT memory_id FROM " + relationTable(marker)
                + " WHERE normalized_name=?) ORDER BY time DESC, create_time DESC, sort_index DESC, id DESC";
        List<Memory> result = fetchMemories(sql, new String[] { MemoryTextMetadata.key(name) });
        for (Memory memory : result) {
            memory.comments.addAll(comments(memory.id));
            memory.photos.addAll(photos(memory.id));
        }
        return result;
    }

    public void saveEntityInfo(char marker, String name, String info) {
        ContentValues values = new ContentValues(); values.put("info", info);
        // Info is keyed by the normalized name and must match exactly one existing row.
        if (getWritableDatabase().update(entityTable(marker), values, "normalized_name=?",
                new String[] { MemoryTextMetadata.key(name) }) != 1) throw new IllegalArgumentException("missing_entity");
    }

    public void renameEntity(char marker, String oldName, String requested) {
        String newName = MemoryTextMetadata.normalizedDisplayName(requested.strip());
        if (!MemoryTextMetadata.validName(marker, newName)) throw new IllegalArgumentException("invalid_name");
        String oldKey = MemoryTextMetadata.key(oldName), newKey = MemoryTextMetadata.key(newName);
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            try (Cursor duplicate = db.rawQuery("SELECT COUNT(*) FROM " + entityTable(marker) + " WHERE normalized_name=? AND normalized_name != ?", new String[] { newKey, oldKey })) {
                if (duplicate.moveToFirst() && duplicate.getInt(0) > 0) throw new IllegalArgumentException("duplicate_name");
            }
            String info; try (Cursor source = db.rawQuery("SELECT info FROM " + entityTable(marker) + " WHERE normalized_name=?", new String[] { oldKey })) {
                if (!source.moveToFirst()) throw new IllegalArgumentException("missing_entity"); info = source.getString(0);
            }
            List<Memory> memories = entityMemories(marker, oldName);
            if (!newKey.equals(oldKey)) {
                ContentValues row = new ContentValues(); row.put("normalized_name", newKey); row.put("name", newName); row.put("info", info); row.put("create_time", seconds(System.currentTimeMillis())); db.insertOrThrow(entityTable(marker), null, row);
                ContentValues p = new ContentValues(); p.put("entity_key", newKey); db.update("entity_photos", p, "entity_kind=? AND entity_key=?", new String[] { entityKindRaw(marker), oldKey });
            }
            long committedAt = System.currentTimeMillis();
            for (Memory memory : memories) {
                String updated = MemoryTextMetadata.rename(memory.content, marker, oldName, newName);
                ContentValues m = new ContentValues(); m.put("content", updated); m.put("update_time", seconds(committedAt)); db.update("memories", m, "id=?", new String[] { memory.id }); replaceRelations(db, memory.id, updated, committedAt);
            }
            if (newKey.equals(oldKey)) { ContentValues r = new ContentValues(); r.put("name", newName); db.update(entityTable(marker), r, "normalized_name=?", new String[] { oldKey }); }
            else db.delete(entityTable(marker), "normalized_name=?", new String[] { oldKey });
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public void setEntityMemoriesBlurred(char marker, String name, boolean blurred) {
        getWritableDatabase().execSQL("UPDATE memories SET blur=? WHERE id IN (SELECT memory_id FROM " + relationTable(marker) + " WHERE normalized_name=?)",
                new Object[] { blurred ? 1 : 0, MemoryTextMetadata.key(name) });
    }

    /** Deletes every current memory for the entity and returns private Photo paths to remove after commit. */
    public List<String> deleteEntityMemories(char marker, String name) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try { List<String> paths = new ArrayList<>(); for (Memory memory : entityMemories(marker, name)) { for (Photo photo : memory.photos) paths.add(photo.path); delete(memory); } db.setTransactionSuccessful(); return paths; }
        finally { db.endTransaction(); }
    }

    public List<EntityPhoto> entityPhotos(char marker, String name) {
        List<EntityPhoto> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, sort_index, create_time FROM entity_photos WHERE entity_kind=? AND entity_key=? ORDER BY sort_index, create_time, id",
                new String[] { entityKindRaw(marker), MemoryTextMetadata.key(name) })) {
            while (c.moveToNext()) result.add(new EntityPhoto(c.getString(0), ensureEntityPhotoFile(c.getString(0)), c.getInt(1), millis(c.getDouble(2))));
        }
        return result;
    }

    public void addEntityPhotos(char marker, String name, List<String> paths) {
        SQLiteDatabase writable = getWritableDatabase(); writable.beginTransaction();
        try {
            List<EntityPhoto> current = entityPhotos(marker, name); if (paths.size() + current.size() > 5) throw new IllegalArgumentException("photo_limit");
            int sortIndex = current.isEmpty() ? 0 : current.get(current.size() - 1).sortIndex + 1; long now = System.currentTimeMillis();
            for (String path : paths) {
                byte[] data = readFile(new File(path)); if (data == null) continue; String id = UUID.randomUUID().toString();
                ContentValues v = new ContentValues(); v.put("id", id); v.put("entity_kind", entityKindRaw(marker)); v.put("entity_key", MemoryTextMetadata.key(name)); v.put("image_data", data); v.put("sort_index", sortIndex++); v.put("create_time", seconds(now)); writable.insertOrThrow("entity_photos", null, v); writeCache(entityPhotoCache(id), data); new File(path).delete();
            }
            writable.setTransactionSuccessful();
        } finally { writable.endTransaction(); }
    }

    public String replaceEntityPhoto(char marker, String name, String photoId, String newPath) {
        byte[] data = readFile(new File(newPath)); if (data == null) throw new IllegalArgumentException("missing_photo");
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            String oldPath; try (Cursor c = db.rawQuery("SELECT id FROM entity_photos WHERE id=? AND entity_kind=? AND entity_key=?",
                    new String[] { photoId, entityKindRaw(marker), MemoryTextMetadata.key(name) })) { if (!c.moveToFirst()) throw new IllegalArgumentException("missing_photo"); oldPath = entityPhotoCache(c.getString(0)).getAbsolutePath(); }
            String replacement = UUID.randomUUID().toString(); ContentValues v = new ContentValues(); v.put("id", replacement); v.put("image_data", data);
            if (db.update("entity_photos", v, "id=? AND entity_kind=? AND entity_key=?", new String[] { photoId, entityKindRaw(marker), MemoryTextMetadata.key(name) }) != 1) throw new IllegalArgumentException("missing_photo");
            db.setTransactionSuccessful(); writeCache(entityPhotoCache(replacement), data); new File(newPath).delete(); return oldPath;
        } finally { db.endTransaction(); }
    }

    public void deleteEntityPhoto(String id) {
        getWritableDatabase().delete("entity_photos", "id=?", new String[]{id});
    }

    /** Deletes an entity only when no live memory refers to it and returns its photo cache paths. */
    public List<String> deleteEntity(char marker, String name) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            if (!entityMemories(marker, name).isEmpty()) throw new IllegalArgumentException("entity_has_memories");
            List<String> paths = new ArrayList<>(); for (EntityPhoto photo : entityPhotos(marker, name)) paths.add(photo.path());
            db.delete(entityTable(marker), "normalized_name=?", new String[] { MemoryTextMetadata.key(name) });
            db.setTransactionSuccessful(); return paths;
        } finally { db.endTransaction(); }
    }

    /** Todo plan of one memory, reconciled with the memory's current text. */
    public static final class TodoGroup {
        public final String memoryId;
        public final LocalDate date;
        public final long created;
        public final boolean blurred;
        public final TodoPlanDocument document;

        TodoGroup(String memoryId, LocalDate date, long created, boolean blurred, TodoPlanDocument document) {
            this.memoryId = memoryId; this.date = date; this.created = created; this.blurred = blurred; this.document = document;
        }
    }

    public List<TodoGroup> todoGroups() {
        List<TodoGroup> result = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try (Cursor c = db.rawQuery(
                "SELECT m.id,m.time,m.create_time,m.blur,m.content,p.document_json FROM memories m "
                        + "LEFT JOIN memory_todo_plans p ON p.memory_id=m.id "
                        + "WHERE m.status != 'delete' AND instr(m.content,'todo ')>0 "
                        + "ORDER BY m.time DESC,m.create_time DESC,m.sort_index DESC,m.id DESC", null)) {
            while (c.moveToNext()) {
                String memoryId = c.getString(0);
                TodoPlanDocument stored = c.isNull(5) ? null : TodoPlanDocument.decode(c.getString(5));
                // Refuse to overwrite a stored plan with an unknown schema version.
                if (stored != null && stored.schemaVersion != TodoPlanDocument.SCHEMA_VERSION) throw new IllegalArgumentException("invalid_json");
                TodoPlanDocument document = stored == null ? new TodoPlanDocument() : stored;
                document = document.reconciled(c.getString(4));
                if (document.items.isEmpty()) continue;
                // Persist only when creation or reconciliation changed the stored plan.
                if (!document.equals(stored)) writeTodoPlan(db, document, memoryId);
                result.add(new TodoGroup(memoryId, dayOf(c.getDouble(1)), millis(c.getDouble(2)), c.getInt(3) != 0, document));
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return result;
    }

    private void writeTodoPlan(SQLiteDatabase db, TodoPlanDocument document, String memoryId) {
        ContentValues values = new ContentValues();
        values.put("memory_id", memoryId);
        values.put("document_json", document.json());
        db.insertWithOnConflict("memory_todo_plans", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveTodoPlanItem(TodoPlanDocument.Item item, TodoGroup group) {
        TodoPlanDocument.validateSteps(item.steps);
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try (Cursor c = db.rawQuery("SELECT m.content,p.document_json FROM memories m JOIN memory_todo_plans p ON "
                + "p.memory_id=m.id WHERE m.id=? AND m.blur=0 AND m.status != 'delete'",
                new String[] { group.memoryId })) {
            if (!c.moveToFirst()) throw new IllegalArgumentException("stale");
            String content = c.getString(0), documentJson = c.getString(1);
            TodoPlanDocument document = TodoPlanDocument.decode(documentJson);
            TodoPlanDocument.Item current = null;
            for (TodoPlanDocument.Item candidate : document.items) if (candidate.id.equals(item.id)) { current = candidate; break; }
            if (!document.revision.equals(group.document.revision) || !document.sourceContent.equals(content)
                    || current == null || !current.title.equals(item.title) || current.lineIndex != item.lineIndex) {
                throw new IllegalArgumentException("stale");
            }
            // When steps exist, they decide whether the item is completed.
            TodoPlanDocument.Item next = item.copy();
            if (!next.steps.isEmpty()) { boolean all = true; for (TodoPlanDocument.Step step : next.steps) all &= step.isCompleted; next.isCompleted = all; }
            String[] lines = content.split("\n", -1); if (item.lineIndex < 0 || item.lineIndex >= lines.length) throw new IllegalArgumentException("stale");
            lines[item.lineIndex] = (next.isCompleted ? "[-]todo " : "todo ") + next.title; String updated = String.join("\n", lines);
            document.items.set(document.items.indexOf(current), next); document.sourceContent = updated; document.revision = UUID.randomUUID().toString();
            writeTodoPlan(db, document, group.memoryId);
            ContentValues m = new ContentValues(); m.put("content", updated); m.put("update_time", seconds(System.currentTimeMillis()));
            db.update("memories", m, "id=?", new String[] { group.memoryId }); replaceRelations(db, group.memoryId, updated, System.currentTimeMillis());
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /** Removes todo status only when the memory text still matches the plan being edited. */
    public void cancelTodoPlanItem(TodoPlanDocument.Item item, TodoGroup group) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try (Cursor c = db.rawQuery("SELECT content,blur FROM memories WHERE id=? AND status != 'delete'", new String[] { group.memoryId })) {
            if (!c.moveToFirst() || c.getInt(1) != 0) throw new IllegalArgumentException("stale");
            String content = c.getString(0);
            if (!content.equals(group.document.sourceContent)) throw new IllegalArgumentException("stale");
            List<MemoryTodoLine> lines = MemoryTodoLine.lines(content);
            MemoryTodoLine target = item.lineIndex >= 0 && item.lineIndex < lines.size() ? lines.get(item.lineIndex) : null;
            if (target == null || !target.todo || !target.title.equals(item.title)) throw new IllegalArgumentException("stale");
            StringBuilder result = new StringBuilder();
            for (MemoryTodoLine line : lines) { if (result.length() > 0) result.append('\n'); result.append(line.todo && line.index == item.lineIndex ? line.title : line.raw); }
            ContentValues m = new ContentValues(); m.put("content", result.toString()); m.put("update_time", seconds(System.currentTimeMillis()));
            if (db.update("memories", m, "id=?", new String[] { group.memoryId }) != 1) throw new IllegalArgumentException("stale");
            replaceRelations(db, group.memoryId, result.toString(), System.currentTimeMillis());
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public List<ReminderRecord> reminders() {
        Map<String, List<ReminderRecord.Completion>> completions = new HashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, reminder_id, occurrence, completed_at, undone_at FROM reminder_completions ORDER BY completed_at, id", null)) {
            while (c.moveToNext()) completions.computeIfAbsent(c.getString(1), key -> new ArrayList<>()).add(new ReminderRecord.Completion(
                    c.getString(0), c.getString(1), c.getString(2), millis(c.getDouble(3)), c.isNull(4) ? null : millis(c.getDouble(4))));
        }
        List<ReminderRecord> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, title, repeat_rule, reminder_time, daily_minute, notification_lead_minutes, created_at, memory_id, kind, enabled, target_date, interval_days, message_template FROM reminders ORDER BY created_at, id", null)) {
            while (c.moveToNext()) {
                String id = c.getString(0);
                ReminderRecord reminder = new ReminderRecord(id, millis(c.getDouble(6)));
                reminder.title = c.getString(1);
                reminder.repeatRule = ReminderRecord.RepeatRule.of(c.getString(2));
                reminder.reminderTime = c.isNull(3) ? null : millis(c.getDouble(3));
                reminder.dailyMinute = c.getInt(4);
                reminder.notificationLeadMinutes = c.getInt(5);
                reminder.memoryId = c.getString(7);
                reminder.kind = ReminderRecord.Kind.of(c.getString(8));
                reminder.isEnabled = c.getInt(9) != 0;
                reminder.targetDate = ReminderRecord.parseTargetDate(c.getString(10));
                reminder.intervalDays = c.getInt(11);
                reminder.messageTemplate = c.getString(12);
                reminder.completions.addAll(completions.getOrDefault(id, Collections.emptyList()));
                result.add(reminder);
            }
        }
        return result;
    }

    public void saveReminder(ReminderRecord reminder) {
        ContentValues v = new ContentValues();
        v.put("id", reminder.id); v.put("title", reminder.title); v.put("repeat_rule", reminder.repeatRule.raw);
        if (reminder.reminderTime == null) v.putNull("reminder_time"); else v.put("reminder_time", seconds(reminder.reminderTime));
        v.put("daily_minute", reminder.dailyMinute); v.put("notification_lead_minutes", reminder.notificationLeadMinutes);
        v.put("created_at", seconds(reminder.createdAt)); v.put("memory_id", reminder.memoryId); v.put("kind", reminder.kind.raw);
        v.put("enabled", reminder.isEnabled ? 1 : 0); v.put("target_date", reminder.storedTargetDate()); v.put("interval_days", reminder.intervalDays); v.put("message_template", reminder.messageTemplate);
        if (getWritableDatabase().update("reminders", v, "id=?", new String[] { reminder.id }) == 0) getWritableDatabase().insertWithOnConflict("reminders", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteReminder(String id) {
        getWritableDatabase().delete("reminders", "id=?", new String[] { id });
    }

    /** Undo marks the open completion row of the occurrence as undone instead of deleting it. */
    public void setReminderCompleted(String reminderId, String occurrence, boolean completed, long now) {
        SQLiteDatabase db = getWritableDatabase();
        if (completed) {
            ContentValues v = new ContentValues(); v.put("id", UUID.randomUUID().toString()); v.put("reminder_id", reminderId); v.put("occurrence", occurrence); v.put("completed_at", seconds(now));
            db.insertWithOnConflict("reminder_completions", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            db.execSQL("UPDATE reminder_completions SET undone_at=? WHERE reminder_id=? AND occurrence=? AND undone_at IS NULL", new Object[] { seconds(now), reminderId, occurrence });
        }
    }

    /** Validates parent liveness and enforces one local memory→reminder relation in one transaction. */
    public void replaceMemoryReminder(ReminderRecord reminder) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            if (reminder.memoryId == null) throw new IllegalArgumentException("memory_unavailable");
            try (Cursor memory = db.rawQuery("SELECT COUNT(*) FROM memories WHERE id=? AND status != 'delete'", new String[] { reminder.memoryId })) {
                if (!memory.moveToFirst() || memory.getInt(0) != 1) throw new IllegalArgumentException("memory_unavailable");
            }
            db.delete("reminders", "memory_id=?", new String[] { reminder.memoryId });
            saveReminder(reminder);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public List<TodoRecord> todos() {
        List<TodoRecord> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, content, status, create_time, update_time, order_index, group_title FROM todos ORDER BY order_index, create_time, id", null)) {
            while (c.moveToNext()) result.add(new TodoRecord(c.getString(0), c.getString(1), c.getString(2), millis(c.getDouble(3)), millis(c.getDouble(4)), c.getInt(5), c.getString(6)));
        }
        return result;
    }

    public void saveTodo(TodoRecord todo) {
        ContentValues v = new ContentValues();
        v.put("id", todo.id); v.put("content", todo.content); v.put("status", todo.status); v.put("create_time", seconds(todo.createTime));
        v.put("update_time", seconds(todo.updateTime)); v.put("order_index", todo.orderIndex); v.put("group_title", todo.groupTitle);
        getWritableDatabase().insertWithOnConflict("todos", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteTodo(String id) {
        getWritableDatabase().delete("todos", "id=?", new String[] { id });
    }

    /** Profile row; the birthday is in epoch milliseconds. */
    public static final class Profile {
        private final String id;
        private final String displayName;
        private final long birthday;
        private final boolean recordsLocationAutomatically;
        private final String timelineRulerSide;
        private final boolean showsTimelineRuler;
        private final boolean timelineFutureOnRight;

        public Profile(String id, String displayName, long birthday, boolean recordsLocationAutomatically, String timelineRulerSide, boolean showsTimelineRuler, boolean timelineFutureOnRight) {
            this.id = id; this.displayName = displayName; this.birthday = birthday; this.recordsLocationAutomatically = recordsLocationAutomatically; this.timelineRulerSide = timelineRulerSide; this.showsTimelineRuler = showsTimelineRuler; this.timelineFutureOnRight = timelineFutureOnRight;
        }

        public long birthday() {
            return birthday;
        }

        public String displayName() {
            return displayName;
        }

        public String id() {
            return id;
        }

        public boolean recordsLocationAutomatically() {
            return recordsLocationAutomatically;
        }

        public boolean showsTimelineRuler() {
            return showsTimelineRuler;
        }

        public boolean timelineFutureOnRight() {
            return timelineFutureOnRight;
        }

        public String timelineRulerSide() {
            return timelineRulerSide;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Profile)) return false;
            Profile other = (Profile) o;
            return recordsLocationAutomatically == other.recordsLocationAutomatically && showsTimelineRuler == other.showsTimelineRuler
                    && timelineFutureOnRight == other.timelineFutureOnRight && birthday == other.birthday
                    && Objects.equals(id, other.id) && Objects.equals(displayName, other.displayName)
                    && Objects.equals(timelineRulerSide, other.timelineRulerSide);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(id, displayName, birthday, recordsLocationAutomatically, timelineRulerSide, showsTimelineRuler, timelineFutureOnRight);
        }

        @Override
        public final String toString() {
            return "Profile[id=" + id + ", displayName=" + displayName + ", birthday=" + birthday
                    + ", recordsLocationAutomatically=" + recordsLocationAutomatically + ", timelineRulerSide=" + timelineRulerSide
                    + ", showsTimelineRuler=" + showsTimelineRuler + ", timelineFutureOnRight=" + timelineFutureOnRight + "]";
        }
    }

    /** The 'default' profile if present, otherwise the first by id; null when no profile row exists. */
    public Profile profile() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, display_name, birthday, records_location_automatically, timeline_ruler_side, shows_timeline_ruler, timeline_future_on_right"
                        + " FROM app_profiles ORDER BY CASE WHEN id = 'default' THEN 0 ELSE 1 END, id LIMIT 1", null)) {
            if (!c.moveToFirst()) return null;
            return new Profile(c.getString(0), c.getString(1) == null ? "" : c.getString(1), millis(c.getDouble(2)),
                    c.getInt(3) != 0, c.getString(4), c.getInt(5) != 0, c.getInt(6) != 0);
        }
    }

    public void upsertProfile(Profile profile) {
        ContentValues values = new ContentValues();
        values.put("id", profile.id()); values.put("display_name", profile.displayName()); values.put("birthday", seconds(profile.birthday()));
        values.put("records_location_automatically", profile.recordsLocationAutomatically() ? 1 : 0); values.put("timeline_ruler_side", profile.timelineRulerSide());
        values.put("shows_timeline_ruler", profile.showsTimelineRuler() ? 1 : 0); values.put("timeline_future_on_right", profile.timelineFutureOnRight() ? 1 : 0);
        getWritableDatabase().insertWithOnConflict("app_profiles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String metadataValue(String key) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM storage_metadata WHERE key=?", new String[] { key })) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void setMetadataValue(String value, String key) {
        ContentValues v = new ContentValues(); v.put("key", key); v.put("value", value);
        getWritableDatabase().insertWithOnConflict("storage_metadata", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static double seconds(long millis) {
        return millis / 1000.0;
    }

    private static long millis(double seconds) {
        return Math.round(seconds * 1000.0);
    }

    public static final class Memory {
        public final String id;
        public LocalDate date;
        public int index;
        public String content;
        public String moodEmoji;
        public String decorationTheme;
        public String frameStyleID;
        public String textColorHex;
        public String cardPresentationJSON;
        public boolean blur;
        public int likes;
        public int dislikes;
        public String status;
        public long createTime;
        public Long updateTime;
        public Double locationLatitude;
        public Double locationLongitude;
        public Double locationHorizontalAccuracy;
        public Long locationTimestamp;
        public String locationPlaceName;
        public List<String> mention;
        public final List<Photo> photos = new ArrayList<>();
        public final List<Comment> comments = new ArrayList<>();

        Memory(String id, LocalDate date, int index, String content, String moodEmoji,
               String decorationTheme, String frameStyleID, String textColorHex, String cardPresentationJSON,
               boolean blur, int likes, int dislikes, String status, long createTime, Long updateTime,
               Double locationLatitude, Double locationLongitude, Double locationHorizontalAccuracy,
               Long locationTimestamp, String locationPlaceName, List<String> mention) {
            this.id = id;
            this.date = date;
            this.index = index;
            this.content = content;
            this.moodEmoji = moodEmoji;
            this.decorationTheme = decorationTheme;
            this.frameStyleID = frameStyleID;
            this.textColorHex = textColorHex;
            this.cardPresentationJSON = cardPresentationJSON;
            this.blur = blur;
            this.likes = likes;
            this.dislikes = dislikes;
            this.status = status;
            this.createTime = createTime;
            this.updateTime = updateTime;
            this.locationLatitude = locationLatitude;
            this.locationLongitude = locationLongitude;
            this.locationHorizontalAccuracy = locationHorizontalAccuracy;
            this.locationTimestamp = locationTimestamp;
            this.locationPlaceName = locationPlaceName;
            this.mention = mention;
        }

        /** Epoch milliseconds of the start of this memory's day. */
        public long time() {
            return date.atStartOfDay(ZONE).toInstant().toEpochMilli();
        }
    }

    /** Image row of a memory together with its cache file path. */
    public static final class Photo {
        private final String id;
        private final String memoryId;
        private final String path;
        private final int sortIndex;
        private final long createTime;
        private final String kind;
        private final boolean showsFullPhoto;

        public Photo(String id, String memoryId, String path, int sortIndex, long createTime, String kind, boolean showsFullPhoto) {
            this.id = id; this.memoryId = memoryId; this.path = path; this.sortIndex = sortIndex; this.createTime = createTime; this.kind = kind; this.showsFullPhoto = showsFullPhoto;
        }

        public String id() { return id; }

        public String memoryId() { return memoryId; }

        public String path() { return path; }

        public int sortIndex() { return sortIndex; }

        public long createTime() { return createTime; }

        public String kind() { return kind; }

        public boolean showsFullPhoto() { return showsFullPhoto; }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Photo)) return false;
            Photo other = (Photo) o;
            return showsFullPhoto == other.showsFullPhoto && sortIndex == other.sortIndex && createTime == other.createTime
                    && Objects.equals(id, other.id) && Objects.equals(memoryId, other.memoryId)
                    && Objects.equals(path, other.path) && Objects.equals(kind, other.kind);
        }

        @Override
        public final int hashCode() { return Objects.hash(id, memoryId, path, sortIndex, createTime, kind, showsFullPhoto); }

        @Override
        public final String toString() {
            return "Photo[id=" + id + ", memoryId=" + memoryId + ", path=" + path + ", sortIndex=" + sortIndex
                    + ", createTime=" + createTime + ", kind=" + kind + ", showsFullPhoto=" + showsFullPhoto + "]";
        }
    }

    /** Comment on a memory; timestamps are epoch milliseconds. */
    public static final class Comment {
        private final String id;
        private final String memoryId;
        private final String content;
        private final long createTime;
        private final int likes;

        public Comment(String id, String memoryId, String content, long createTime, int likes) {
            this.id = id; this.memoryId = memoryId; this.content = content; this.createTime = createTime; this.likes = likes;
        }

        public String id() { return id; }

        public String memoryId() { return memoryId; }

        public String content() { return content; }

        public long createTime() { return createTime; }

        public int likes() { return likes; }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Comment)) return false;
            Comment other = (Comment) o;
            return likes == other.likes && createTime == other.createTime && Objects.equals(id, other.id)
                    && Objects.equals(memoryId, other.memoryId) && Objects.equals(content, other.content);
        }

        @Override
        public final int hashCode() { return Objects.hash(id, memoryId, content, createTime, likes); }

        @Override
        public final String toString() {
            return "Comment[id=" + id + ", memoryId=" + memoryId + ", content=" + content + ", createTime=" + createTime
                    + ", likes=" + likes + "]";
        }
    }

    /** An @ or # entity with its memory count and current preview photo. */
    public static final class Entity {
        private final char marker;
        private final String key;
        private final String name;
        private final String info;
        private final int memoryCount;
        private final String previewPath;

        public Entity(char marker, String key, String name, String info, int memoryCount, String previewPath) {
            this.marker = marker; this.key = key; this.name = name; this.info = info; this.memoryCount = memoryCount; this.previewPath = previewPath;
        }

        public char marker() { return marker; }

        public String key() { return key; }

        public String name() { return name; }

        public String info() { return info; }

        public int memoryCount() { return memoryCount; }

        public String previewPath() { return previewPath; }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Entity)) return false;
            Entity other = (Entity) o;
            return marker == other.marker && memoryCount == other.memoryCount && Objects.equals(key, other.key)
                    && Objects.equals(name, other.name) && Objects.equals(info, other.info)
                    && Objects.equals(previewPath, other.previewPath);
        }

        @Override
        public final int hashCode() { return Objects.hash(marker, key, name, info, memoryCount, previewPath); }

        @Override
        public final String toString() {
            return "Entity[marker=" + marker + ", key=" + key + ", name=" + name + ", info=" + info
                    + ", memoryCount=" + memoryCount + ", previewPath=" + previewPath + "]";
        }
    }

    /** Ordered entity photo with its cache path and create time. */
    public static final class EntityPhoto {
        private final String id;
        private final String path;
        private final int sortIndex;
        private final long createTime;

        public EntityPhoto(String id, String path, int sortIndex, long createTime) {
            this.id = id; this.path = path; this.sortIndex = sortIndex; this.createTime = createTime;
        }

        public long createTime() { return createTime; }

        public String id() { return id; }

        public String path() { return path; }

        public int sortIndex() { return sortIndex; }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof EntityPhoto)) return false;
            EntityPhoto other = (EntityPhoto) o;
            return sortIndex == other.sortIndex && createTime == other.createTime && Objects.equals(id, other.id)
                    && Objects.equals(path, other.path);
        }

        @Override
        public final int hashCode() { return Objects.hash(id, path, sortIndex, createTime); }

        @Override
        public final String toString() {
            return "EntityPhoto[id=" + id + ", path=" + path + ", sortIndex=" + sortIndex + ", createTime=" + createTime + "]";
        }
    }

}
