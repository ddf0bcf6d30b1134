/*
 * Holds the SQLite schema as string constants: one CREATE TABLE statement per table, a separate
 * array of index statements, and the column list for the memories table. createStatements returns
 * the table statements in an order where each table named in a foreign key comes before the tables
 * that point to it. The indexes are not in that list, so callers must run INDEXES on their own,
 * after the tables exist. Every statement uses IF NOT EXISTS, so running them again leaves
 * existing tables and indexes as they are and adds no new columns to tables that already exist.
 */
package com.qualezo.fragio;

import java.util.List;

public final class FragioSchema {
    /**
     * Schema version number kept next to the statements; editing a statement here does not change
     * it.
     */
    public static final int VERSION = 28;

    /**
     * Key/value store with text on both sides; the primary key allows one value per key, so a
     * plain second insert of the same key fails.
     */
    public static final String STORAGE_METADATA = "CREATE TABLE IF NOT EXISTS storage_metadata ( key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)";
    /**
     * Flags are stored as INTEGER and times as REAL; records_location_automatically is the only
     * flag that may be NULL.
     */
    public static final String APP_PROFILES = "CREATE TABLE IF NOT EXISTS app_profiles ( id TEXT PRIMARY KEY NOT NULL, display_name TEXT, birthday REAL NOT NULL, records_location_automatically INTEGER, timeline_ruler_side TEXT NOT NULL, shows_timeline_ruler INTEGER NOT NULL, timeline_future_on_right INTEGER NOT NULL)";
    /**
     * The column order here matches MEMORY_COLUMNS below; the location columns are each nullable
     * on their own, so no constraint ties them together.
     */
    public static final String MEMORIES = "CREATE TABLE IF NOT EXISTS memories ( id TEXT PRIMARY KEY NOT NULL, time REAL NOT NULL, sort_index INTEGER NOT NULL, content TEXT NOT NULL, blur INTEGER NOT NULL, likes INTEGER NOT NULL, dislikes INTEGER NOT NULL, status TEXT NOT NULL, create_time REAL NOT NULL, location_latitude REAL, location_longitude REAL, location_horizontal_accuracy REAL, location_timestamp REAL, location_place_name TEXT, update_time REAL, mood_emoji TEXT, decoration_theme TEXT, frame_style_id TEXT, text_color_hex TEXT, card_presentation_json TEXT)";
    /**
     * ON DELETE CASCADE removes a memory's comments when the memory is deleted, but SQLite applies
     * it only while foreign keys are enabled on the connection.
     */
    public static final String MEMORY_COMMENTS = "CREATE TABLE IF NOT EXISTS memory_comments ( id TEXT PRIMARY KEY NOT NULL, memory_id TEXT NOT NULL, content TEXT NOT NULL, create_time REAL NOT NULL, likes INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(memory_id) REFERENCES memories(id) ON DELETE CASCADE)";
    /**
     * Rows are keyed by normalized_name while name keeps the display form, so two names that
     * normalize to the same key share one row.
     */
    public static final String MENTIONED_PEOPLE = "CREATE TABLE IF NOT EXISTS mentioned_people ( normalized_name TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, create_time REAL NOT NULL, info TEXT NOT NULL DEFAULT '')";
    /**
     * The composite key lets a person appear at most once per memory, with ordinal holding the
     * position. The person reference has no cascade, so while foreign keys are enforced, deleting
     * a person who is still mentioned fails.
     */
    public static final String MEMORY_MENTIONS = "CREATE TABLE IF NOT EXISTS memory_mentions ( memory_id TEXT NOT NULL, normalized_name TEXT NOT NULL, ordinal INTEGER NOT NULL, PRIMARY KEY(memory_id, normalized_name), FOREIGN KEY(memory_id) REFERENCES memories(id) ON DELETE CASCADE, FOREIGN KEY(normalized_name) REFERENCES mentioned_people(normalized_name))";
    public static final String TAGS = "CREATE TABLE IF NOT EXISTS tags ( normalized_name TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, info TEXT NOT NULL DEFAULT '', create_time REAL NOT NULL)";
    /**
     * Same shape as memory_mentions: cascading from memories, but not from tags, so a tag still in
     * use cannot be deleted under foreign key enforcement.
     */
    public static final String MEMORY_TAGS = "CREATE TABLE IF NOT EXISTS memory_tags ( memory_id TEXT NOT NULL REFERENCES memories(id) ON DELETE CASCADE, normalized_name TEXT NOT NULL REFERENCES tags(normalized_name), PRIMARY KEY(memory_id, normalized_name))";
    /**
     * The idx_todos_order index sorts by order_index, then create_time, then id, so ties in
     * order_index still get a fixed order.
     */
    public static final String TODOS = "CREATE TABLE IF NOT EXISTS todos ( id TEXT PRIMARY KEY NOT NULL, content TEXT NOT NULL, status TEXT NOT NULL, create_time REAL NOT NULL, update_time REAL NOT NULL, order_index INTEGER NOT NULL, group_title TEXT)";
    /**
     * UNIQUE(year, month) allows one summary row per calendar month; a second insert for the same
     * month fails.
     */
    public static final String MEMORY_MONTH_SUMMARIES = "CREATE TABLE IF NOT EXISTS memory_month_summaries ( id TEXT PRIMARY KEY NOT NULL, year INTEGER NOT NULL, month INTEGER NOT NULL, active_count INTEGER NOT NULL, latest_time REAL NOT NULL, latest_create_time REAL NOT NULL, max_index INTEGER NOT NULL, UNIQUE(year, month))";
    /**
     * AUTOINCREMENT makes SQLite never reuse an id, even after the row with the highest id is
     * deleted.
     */
    public static final String ITEMS = "CREATE TABLE IF NOT EXISTS items ( id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp REAL NOT NULL)";
    /**
     * kind must be 'photo' or 'sticker' (default 'photo'), and any other value fails the CHECK.
     * Full photo and live video data are optional.
     */
    public static final String MEMORY_IMAGES = "CREATE TABLE IF NOT EXISTS memory_images ( id TEXT PRIMARY KEY NOT NULL, memory_id TEXT NOT NULL, image_data BLOB NOT NULL, create_time REAL NOT NULL, sort_index INTEGER NOT NULL, kind TEXT NOT NULL DEFAULT 'photo' CHECK(kind IN ('photo', 'sticker')), full_photo_data BLOB, shows_full_photo INTEGER NOT NULL DEFAULT 0, live_photo_video_data BLOB, FOREIGN KEY(memory_id) REFERENCES memories(id) ON DELETE CASCADE)";
    /**
     * The CHECKs reject blank titles after trimming, flags other than 0/1, and interval_days below
     * 1. daily_minute is a minute of the day from 0 to 24*60-1 = 1439, so 13:30 is 810. The
     * partial unique index idx_reminders_memory allows at most one reminder per memory.
     */
    public static final String REMINDERS = "CREATE TABLE IF NOT EXISTS reminders ( id TEXT PRIMARY KEY NOT NULL, title TEXT NOT NULL CHECK(length(trim(title)) > 0), repeat_rule TEXT NOT NULL CHECK(repeat_rule IN ('never', 'daily')), reminder_time REAL, daily_minute INTEGER NOT NULL CHECK(daily_minute BETWEEN 0 AND 1439), created_at REAL NOT NULL, notification_lead_minutes INTEGER NOT NULL DEFAULT 0 CHECK(notification_lead_minutes >= 0), memory_id TEXT REFERENCES memories(id) ON DELETE CASCADE, kind TEXT NOT NULL DEFAULT 'standard' CHECK(kind IN ('standard', 'countdown')), enabled INTEGER NOT NULL DEFAULT 1 CHECK(enabled IN (0, 1)), target_date TEXT, interval_days INTEGER NOT NULL DEFAULT 1 CHECK(interval_days > 0), message_template TEXT NOT NULL DEFAULT '')";
    /**
     * A NULL undone_at marks an active completion. The partial unique index allows one active row
     * per reminder and occurrence, so completing, undoing and completing again leaves two rows,
     * only one of them active.
     */
    public static final String REMINDER_COMPLETIONS = "CREATE TABLE IF NOT EXISTS reminder_completions ( id TEXT PRIMARY KEY NOT NULL, reminder_id TEXT NOT NULL REFERENCES reminders(id) ON DELETE CASCADE, occurrence TEXT NOT NULL, completed_at REAL NOT NULL, undone_at REAL)";
    /**
     * Keyed by image id, so each image has at most one model. Deletes cascade from memory to image
     * to model to capture photos.
     */
    public static final String MEMORY_OBJECT_MODELS = "CREATE TABLE IF NOT EXISTS memory_object_models ( image_id TEXT PRIMARY KEY REFERENCES memory_images(id) ON DELETE CASCADE, model_data BLOB NOT NULL)";
    /**
     * Each (image_id, filename) pair is stored once.
     */
    public static final String MEMORY_OBJECT_CAPTURE_PHOTOS = "CREATE TABLE IF NOT EXISTS memory_object_capture_photos ( image_id TEXT NOT NULL REFERENCES memory_object_models(image_id) ON DELETE CASCADE, filename TEXT NOT NULL, photo_data BLOB NOT NULL, PRIMARY KEY(image_id, filename))";

    /**
     * Same layout as memory_images, except duration, which may be NULL.
     */
    public static final String MEMORY_AUDIO = "CREATE TABLE IF NOT EXISTS memory_audio ( id TEXT PRIMARY KEY NOT NULL, memory_id TEXT NOT NULL, audio_data BLOB NOT NULL, create_time REAL NOT NULL, sort_index INTEGER NOT NULL, duration REAL, FOREIGN KEY(memory_id) REFERENCES memories(id) ON DELETE CASCADE)";

    public static final String MEMORY_FRAME_STYLES = "CREATE TABLE IF NOT EXISTS memory_frame_styles ( id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, definition_json TEXT NOT NULL, thumbnail_data BLOB NOT NULL, is_visible INTEGER NOT NULL DEFAULT 1, create_time REAL NOT NULL)";

    /**
     * Each style has at most one asset per asset_key, and the style's assets are removed with it.
     */
    public static final String MEMORY_FRAME_ASSETS = "CREATE TABLE IF NOT EXISTS memory_frame_assets ( style_id TEXT NOT NULL, asset_key TEXT NOT NULL, image_data BLOB NOT NULL, pixel_width INTEGER NOT NULL, pixel_height INTEGER NOT NULL, PRIMARY KEY(style_id, asset_key), FOREIGN KEY(style_id) REFERENCES memory_frame_styles(id) ON DELETE CASCADE)";

    /**
     * memory_id is the primary key, so a memory has at most one plan document.
     */
    public static final String MEMORY_TODO_PLANS = "CREATE TABLE IF NOT EXISTS memory_todo_plans ( memory_id TEXT PRIMARY KEY NOT NULL REFERENCES memories(id) ON DELETE CASCADE, document_json TEXT NOT NULL)";

    /**
     * There is no foreign key, so these photos are not removed by any cascade and must be deleted
     * by entity_kind and entity_key.
     */
    public static final String ENTITY_PHOTOS = "CREATE TABLE IF NOT EXISTS entity_photos ( id TEXT PRIMARY KEY NOT NULL, entity_kind TEXT NOT NULL, entity_key TEXT NOT NULL, image_data BLOB NOT NULL, sort_index INTEGER NOT NULL, create_time REAL NOT NULL)";

    /**
     * One row per memory, removed with the memory; width is an integer while height is REAL.
     */
    public static final String MEMORY_CARD_SLOTS = "CREATE TABLE IF NOT EXISTS memory_card_slots ( memory_id TEXT PRIMARY KEY NOT NULL, height REAL NOT NULL, width INTEGER NOT NULL, layout_signature TEXT NOT NULL, content_version REAL NOT NULL, FOREIGN KEY(memory_id) REFERENCES memories(id) ON DELETE CASCADE)";

    /**
     * SQLite's length() on a BLOB counts bytes, so the cap is 2097152 bytes (2 MiB), and larger
     * images fail the insert.
     */
    public static final String MEMORY_BACKGROUND_ASSETS = "CREATE TABLE IF NOT EXISTS memory_background_assets ( id TEXT PRIMARY KEY NOT NULL, memory_id TEXT NOT NULL REFERENCES memories(id) ON DELETE CASCADE, image_data BLOB NOT NULL CHECK(length(image_data) <= 2097152))";
    /**
     * images_data is capped at 12648448 bytes, which is 12 MiB plus 64 KiB; is_liked must be 0 or
     * 1.
     */
    public static final String MEMORY_BACKGROUND_PRESETS = "CREATE TABLE IF NOT EXISTS memory_background_presets ( id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, theme TEXT, layers_json TEXT NOT NULL, canvas_width REAL NOT NULL, canvas_height REAL NOT NULL, is_liked INTEGER NOT NULL CHECK(is_liked IN (0,1)), revision TEXT NOT NULL, images_data BLOB NOT NULL CHECK(length(images_data) <= 12648448))";
    /**
     * Images and icons are stored as file names with optional pixel sizes, not as blobs; has_video
     * defaults to 0.
     */
    public static final String LINK_PREVIEWS = "CREATE TABLE IF NOT EXISTS link_previews ( cache_key TEXT PRIMARY KEY NOT NULL, url TEXT NOT NULL, title TEXT, site_name TEXT, overview TEXT, image_file TEXT, image_width INTEGER, image_height INTEGER, icon_file TEXT, icon_width INTEGER, icon_height INTEGER, fetched_at REAL NOT NULL, updated_at REAL NOT NULL, original_url TEXT, canonical_url TEXT, video_url TEXT, has_video INTEGER NOT NULL DEFAULT 0)";
    /**
     * There is no foreign key to link_previews, so deleting a preview leaves its rows here. The
     * key holds one height per cache key and layout signature.
     */
    public static final String LINK_PREVIEW_SLOTS = "CREATE TABLE IF NOT EXISTS link_preview_slots ( cache_key TEXT NOT NULL, layout_signature TEXT NOT NULL, height REAL NOT NULL, PRIMARY KEY (cache_key, layout_signature))";
    /**
     * Unlike the background cap, this CHECK also rejects empty blobs, so a sticker must be 1 to
     * 2097152 bytes.
     */
    public static final String MEMORY_STICKER_LIBRARY = "CREATE TABLE IF NOT EXISTS memory_sticker_library ( id TEXT PRIMARY KEY NOT NULL, image_data BLOB NOT NULL CHECK(length(image_data) > 0 AND length(image_data) <= 2097152))";
    /**
     * One cover path per date string.
     */
    public static final String DAY_COVERS = "CREATE TABLE IF NOT EXISTS day_covers ( date TEXT PRIMARY KEY NOT NULL, path TEXT NOT NULL)";

    /**
     * Run these after the tables exist. The two UNIQUE partial indexes enforce rules described
     * above, and creating them fails if existing rows already break those rules.
     */
    public static final String[] INDEXES = {
            "CREATE INDEX IF NOT EXISTS idx_memories_status_time ON memories(status, time)",
            "CREATE INDEX IF NOT EXISTS idx_memories_month_sort ON memories(time, create_time, sort_index, id)",
            "CREATE INDEX IF NOT EXISTS idx_memories_frame_style ON memories(frame_style_id)",
            "CREATE INDEX IF NOT EXISTS idx_comments_memory_sort ON memory_comments(memory_id, create_time, id)",
            "CREATE INDEX IF NOT EXISTS idx_mentions_person ON memory_mentions(normalized_name)",
            "CREATE INDEX IF NOT EXISTS idx_memory_tags_name ON memory_tags(normalized_name)",
            "CREATE INDEX IF NOT EXISTS idx_todos_order ON todos(order_index, create_time, id)",
            "CREATE INDEX IF NOT EXISTS idx_todos_status_update ON todos(status, update_time)",
            "CREATE INDEX IF NOT EXISTS idx_month_summaries_year_month ON memory_month_summaries(year, month)",
            "CREATE INDEX IF NOT EXISTS idx_images_memory_sort ON memory_images(memory_id, sort_index, create_time, id)",
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_reminder_active_completion ON reminder_completions(reminder_id, occurrence) WHERE undone_at IS NULL",
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_reminders_memory ON reminders(memory_id) WHERE memory_id IS NOT NULL",
            "CREATE INDEX IF NOT EXISTS idx_entity_photos_entity ON entity_photos(entity_kind, entity_key, sort_index, create_time, id)",
            "CREATE INDEX IF NOT EXISTS idx_audio_memory_sort ON memory_audio(memory_id, sort_index, create_time, id)",
            "CREATE INDEX IF NOT EXISTS idx_background_memory ON memory_background_assets(memory_id)"
    };

    /**
     * Lists all 20 memories columns in table order; a SELECT using it returns columns in this
     * order, so a column added to MEMORIES must be added here in the same position.
     */
    public static final String MEMORY_COLUMNS =
            "id, time, sort_index, content, blur, likes, dislikes, status, create_time, "
                    + "location_latitude, location_longitude, location_horizontal_accuracy, "
                    + "location_timestamp, location_place_name, update_time, mood_emoji, decoration_theme, frame_style_id, text_color_hex, card_presentation_json";

    /**
     * List.of returns an unmodifiable list, so callers cannot reorder it or add to it. Parent
     * tables come before the tables that reference them.
     */
    public static List<String> createStatements() {
        return List.of(
                STORAGE_METADATA,
                APP_PROFILES,
                MEMORIES,
                MEMORY_COMMENTS,
                MENTIONED_PEOPLE,
                MEMORY_MENTIONS,
                TAGS,
                MEMORY_TAGS,
                TODOS,
                MEMORY_MONTH_SUMMARIES,
                ITEMS,
                MEMORY_IMAGES,
                REMINDERS,
                REMINDER_COMPLETIONS,
                MEMORY_OBJECT_MODELS,
                MEMORY_OBJECT_CAPTURE_PHOTOS,
                MEMORY_AUDIO,
                MEMORY_FRAME_STYLES,
                MEMORY_FRAME_ASSETS,
                MEMORY_TODO_PLANS,
                ENTITY_PHOTOS,
                MEMORY_CARD_SLOTS,
                MEMORY_BACKGROUND_ASSETS,
                MEMORY_BACKGROUND_PRESETS,
                LINK_PREVIEWS,
                LINK_PREVIEW_SLOTS,
                MEMORY_STICKER_LIBRARY,
                DAY_COVERS
        );
    }
    /**
     * The private constructor stops instances being made; the class only carries static constants
     * and one static method.
     */
    private FragioSchema() { }
}
