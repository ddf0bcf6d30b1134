package com.qualezo.fragio;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TodoPlanDocument {
    /**
     * decode accepts only documents with this version, and it reads a missing schemaVersion key as
     * 1.
     */
    public static final int SCHEMA_VERSION = 1;
    /**
     * validateSteps applies this limit to the unstripped step title, counted in UTF-16 chars
     * rather than bytes.
     */
    public static final int MAX_TITLE_CHARS = 2000;
    public static final int MAX_STEPS = 200;
    /**
     * decode measures the input in UTF-8 bytes before parsing, so exactly 1,000,000 ASCII chars
     * pass, but fewer chars can fail when they take several bytes each.
     */
    public static final int MAX_JSON_BYTES = 1_000_000;

    public final List<Item> items = new ArrayList<>();
    public final int schemaVersion;
    /**
     * Random UUID text that is replaced whenever reconciled produces a changed document; equals
     * compares it, so two documents with the same items but different revisions are unequal.
     */
    public String revision;
    /**
     * Text the items were last reconciled against; it starts empty, and the next reconcile splits
     * it on newlines to compare line counts.
     */
    public String sourceContent;

    /**
     * Adds the given item references to the list; the Item objects are shared with the caller, not
     * copied.
     */
    private TodoPlanDocument(int schemaVersion, String revision, String sourceContent, List<Item> items) {
        this.schemaVersion = schemaVersion;
        this.revision = revision;
        this.sourceContent = sourceContent;
        this.items.addAll(items);
    }

    /**
     * Creates an empty version-1 document with a fresh revision and empty source text.
     */
    public TodoPlanDocument() {
        this(SCHEMA_VERSION, UUID.randomUUID().toString(), "", new ArrayList<>());
    }

    public TodoPlanDocument reconciled(String content) {
        List<MemoryTodoLine> parsed = new ArrayList<>();
        for (MemoryTodoLine line : MemoryTodoLine.lines(content)) {
            if (line.todo) parsed.add(line);
        }
        List<Item> remaining = new ArrayList<>();
        // Deep copies mean that step changes below never touch this document's items; matched
        // copies are removed, which leaves only the unmatched old items in remaining.
        for (Item item : items) remaining.add(item.copy());
        List<Item> next = new ArrayList<>();
        for (MemoryTodoLine line : parsed) {
            int found = -1;
            for (int i = 0; i < remaining.size(); i += 1) {
                if (remaining.get(i).title.equals(line.title)) { found = i; break; }
            }
            Item item;
            if (found >= 0) {
                item = remaining.remove(found);
                // When a line's checkbox flips, every step follows it, so marking a done item open
                // reopens all of its steps.
                if (item.isCompleted != line.completed) for (int i = 0; i < item.steps.size(); i += 1) item.steps.get(i).isCompleted = line.completed;
            } else {
                item = new Item(line.index, line.title, line.completed);
            }
            item.lineIndex = line.index;
            item.title = line.title;
            item.isCompleted = line.completed;
            next.add(item);
        }
        // The -1 limit keeps trailing empty strings, so "a\n" counts as two lines and adding or
        // removing a final newline changes the count.
        String[] oldLines = sourceContent.split("\n", -1);
        String[] newLines = content.split("\n", -1);
        List<String> oldIds = new ArrayList<>();
        for (Item oldItem : items) oldIds.add(oldItem.id);
        List<Integer> added = new ArrayList<>();
        // Collects the positions in next of items whose id did not exist before, which are the
        // items created for unmatched lines.
        for (int i = 0; i < next.size(); i += 1) if (!oldIds.contains(next.get(i).id)) added.add(i);
        // A single line edited in place keeps its id and steps.
        if (oldLines.length == newLines.length && remaining.size() == 1 && added.size() == 1) {
            Item old = remaining.get(0);
            int index = added.get(0);
            if (old.lineIndex == next.get(index).lineIndex) {
                next.get(index).id = old.id;
                List<Step> steps = new ArrayList<>();
                for (Step step : old.steps) {
                    Step value = step.copy();
                    // The steps take the new completion only when the line's checkbox changed
                    // along with its title.
                    if (old.isCompleted != next.get(index).isCompleted) value.isCompleted = next.get(index).isCompleted;
                    steps.add(value);
                }
                next.get(index).steps.clear();
                next.get(index).steps.addAll(steps);
            }
        }
        // Returning the same instance keeps the revision when the text and every item field match;
        // any difference yields a new document with a fresh revision.
        if (sourceContent.equals(content) && next.equals(items)) return this;
        return new TodoPlanDocument(schemaVersion, UUID.randomUUID().toString(), content, next);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof TodoPlanDocument)) return false;
        TodoPlanDocument other = (TodoPlanDocument) object;
        return schemaVersion == other.schemaVersion
            && revision.equals(other.revision)
            && sourceContent.equals(other.sourceContent)
            && items.equals(other.items);
    }

    /**
     * Throws IllegalArgumentException("invalid_json") for more than MAX_STEPS steps, a null or
     * empty id, a null or whitespace-only title, a title over MAX_TITLE_CHARS, or an id that
     * appears again later in the list. It returns normally otherwise, including for an empty list.
     */
    public static void validateSteps(List<Step> steps) {
        if (steps.size() > MAX_STEPS) throw new IllegalArgumentException("invalid_json");
        for (int i = 0; i < steps.size(); i += 1) {
            Step step = steps.get(i);
            // A null title counts as empty, so it fails the blank check instead of throwing a
            // NullPointerException.
            String trimmed = step.title == null ? "" : step.title.strip();
            if (step.id == null || step.id.isEmpty() || trimmed.isEmpty() || (step.title != null && step.title.length() > MAX_TITLE_CHARS)) {
                throw new IllegalArgumentException("invalid_json");
            }
            // Compares each pair of ids exactly, so ids that differ only in case or whitespace
            // count as distinct; the number of comparisons is bounded by MAX_STEPS.
            for (int j = i + 1; j < steps.size(); j += 1) {
                if (step.id.equals(steps.get(j).id)) throw new IllegalArgumentException("invalid_json");
            }
        }
    }

    /**
     * Emits compact JSON with keys in a fixed alphabetical order at each level; booleans and line
     * indexes are written raw, and every string goes through quote, so decode can parse this
     * layout back.
     */
    public String json() {
        StringBuilder out = new StringBuilder();
        out.append("{\"items\":[");
        for (int i = 0; i < items.size(); i += 1) {
            Item item = items.get(i);
            if (i > 0) out.append(',');
            out.append("{\"id\":").append(quote(item.id));
            out.append(",\"isCompleted\":").append(item.isCompleted);
            out.append(",\"lineIndex\":").append(item.lineIndex);
            out.append(",\"steps\":[");
            for (int j = 0; j < item.steps.size(); j += 1) {
                Step step = item.steps.get(j);
                if (j > 0) out.append(',');
                out.append("{\"id\":").append(quote(step.id));
                out.append(",\"isCompleted\":").append(step.isCompleted);
                out.append(",\"title\":").append(quote(step.title)).append('}');
            }
            out.append("],\"title\":").append(quote(item.title)).append('}');
        }
        out.append("],\"revision\":").append(quote(revision));
        out.append(",\"schemaVersion\":").append(schemaVersion);
        out.append(",\"sourceContent\":").append(quote(sourceContent)).append('}');
        return out.toString();
    }

    /**
     * Missing fields, or fields of the wrong type, take defaults rather than failing:
     * schemaVersion 1, a fresh UUID for an empty revision or a missing id, empty text, lineIndex
     * 0, completion false, and no items or steps.
     */
    public static TodoPlanDocument decode(String json) {
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES) throw new IllegalArgumentException("invalid_json");
        try {
            Parser parser = new Parser(json);
            MapValue root = parser.parseObject();
            // Anything but whitespace after the root object is rejected.
            parser.skipWhitespace();
            if (parser.position < json.length()) throw new IllegalArgumentException("invalid_json");
            // The parser keeps numbers as text, which Long.parseLong reads here; text that does
            // not parse falls back to the default.
            long schema = root.longValue("schemaVersion", 1);
            if (schema != SCHEMA_VERSION) throw new IllegalArgumentException("invalid_json");
            String revision = root.stringValue("revision", "");
            String source = root.stringValue("sourceContent", "");
            TodoPlanDocument document = new TodoPlanDocument((int) schema, revision.isEmpty() ? UUID.randomUUID().toString() : revision, source, new ArrayList<>());
            ListValue itemArray = root.arrayValue("items");
            if (itemArray != null) for (JsonValue itemValue : itemArray.values) {
                // A non-object entry makes asObject throw, and the catch below reports that as
                // invalid_json.
                MapValue itemMap = itemValue.asObject();
                // isCompleted is true only for the text true (matched ignoring case); any other
                // value, or a missing one, gives false.
                Item item = new Item(itemMap.stringValue("id", UUID.randomUUID().toString()), (int) itemMap.longValue("lineIndex", 0), itemMap.stringValue("title", ""), itemMap.booleanValue("isCompleted", false));
                ListValue stepArray = itemMap.arrayValue("steps");
                if (stepArray != null) for (JsonValue stepValue : stepArray.values) {
                    MapValue stepMap = stepValue.asObject();
                    item.steps.add(new Step(stepMap.stringValue("id", UUID.randomUUID().toString()), stepMap.stringValue("title", ""), stepMap.booleanValue("isCompleted", false)));
                }
                document.items.add(item);
            }
            return document;
        } catch (IllegalArgumentException error) {
            if ("invalid_json".equals(error.getMessage())) throw error;
            throw new IllegalArgumentException("invalid_json");
        }
    }

    /**
     * Only MapValue overrides asObject, so using any other value where an object is required fails
     * with a syntax error.
     */
    private interface JsonValue {
        default MapValue asObject() {
            throw new IllegalArgumentException("syntax");
        }
    }

    /**
     * Carries every scalar as text: the contents of a string, the raw characters of a number, or
     * the words true, false and null.
     */
    private static final class StringValue implements JsonValue {
        final String value;

        StringValue(String value) {
            this.value = value;
        }
    }

    /**
     * Keeps keys in insertion order; a repeated key keeps its last value because put overwrites
     * the earlier one.
     */
    private static final class MapValue implements JsonValue {
        final Map<String, JsonValue> values = new LinkedHashMap<>();

        @Override
        public MapValue asObject() {
            return this;
        }

        /**
         * Returns the fallback when the key is missing or holds an array or an object.
         */
        String stringValue(String key, String fallback) {
            JsonValue value = values.get(key);
            return value instanceof StringValue ? ((StringValue) value).value : fallback;
        }

        /**
         * For example, 42 parses to 42, while 4.2 or a quoted non-number returns the fallback.
         */
        long longValue(String key, long fallback) {
            JsonValue value = values.get(key);
            if (!(value instanceof StringValue)) return fallback;
            try {
                return Long.parseLong(((StringValue) value).value);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        boolean booleanValue(String key, boolean fallback) {
            JsonValue value = values.get(key);
            return value instanceof StringValue ? Boolean.parseBoolean(((StringValue) value).value) : fallback;
        }

        ListValue arrayValue(String key) {
            JsonValue value = values.get(key);
            // Returns null rather than an empty list when the key is absent or not an array, so
            // callers must check for it.
            return value instanceof ListValue ? (ListValue) value : null;
        }
    }

    private static final class ListValue implements JsonValue {
        final List<JsonValue> values = new ArrayList<>();
    }

    /**
     * A recursive-descent reader over one string, with a single cursor shared by all methods; each
     * method starts at the cursor and leaves it just past what it consumed.
     */
    private static final class Parser {
        private final String text;
        private int position;

        Parser(String text) {
            this.text = text;
        }

        /**
         * Running off the end throws with the message "end", which decode reports as invalid_json.
         */
        private char peek() {
            if (position >= text.length()) throw new IllegalArgumentException("end");
            return text.charAt(position);
        }

        private char take() {
            char value = peek();
            position += 1;
            return value;
        }

        private void expect(char value) {
            if (take() != value) throw new IllegalArgumentException("syntax");
        }

        private void skipWhitespace() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) position += 1;
        }

        /**
         * A trailing comma fails because parseString then finds a closing brace instead of an
         * opening quote.
         */
        MapValue parseObject() {
            skipWhitespace();
            expect('{');
            MapValue object = new MapValue();
            skipWhitespace();
            if (peek() == '}') {
                position += 1;
                return object;
            }
            for (;;) {
                skipWhitespace();
                String key = parseString();
                skipWhitespace();
                expect(':');
                object.values.put(key, parseValue());
                skipWhitespace();
                char token = take();
                if (token == '}') return object;
                if (token != ',') throw new IllegalArgumentException("syntax");
            }
        }

        /**
         * A trailing comma fails because parseValue then finds a closing bracket and no number
         * characters.
         */
        ListValue parseArray() {
            skipWhitespace();
            expect('[');
            ListValue array = new ListValue();
            skipWhitespace();
            if (peek() == ']') {
                position += 1;
                return array;
            }
            for (;;) {
                array.values.add(parseValue());
                skipWhitespace();
                char token = take();
                if (token == ']') return array;
                if (token != ',') throw new IllegalArgumentException("syntax");
            }
        }

        JsonValue parseValue() {
            skipWhitespace();
            char value = peek();
            if (value == '{') return parseObject();
            if (value == '[') return parseArray();
            if (value == '"') return new StringValue(parseString());
            if (value == 't') {
                literal("true");
                return new StringValue("true");
            }
            if (value == 'f') {
                literal("false");
                return new StringValue("false");
            }
            if (value == 'n') {
                literal("null");
                return new StringValue("null");
            }
            // Accepts any run of sign, digit, dot and exponent characters as a number without
            // checking its shape; an empty run is a syntax error.
            int start = position;
            while (position < text.length() && "+-0123456789.eE".indexOf(text.charAt(position)) >= 0) position += 1;
            if (start == position) throw new IllegalArgumentException("syntax");
            return new StringValue(text.substring(start, position));
        }

        private void literal(String value) {
            if (!text.startsWith(value, position)) throw new IllegalArgumentException("syntax");
            position += value.length();
        }

        /**
         * Copies every character other than a quote or backslash as it is, raw control characters
         * included. Each u escape yields one char from four hex digits, so a surrogate pair
         * arrives as two escapes.
         */
        String parseString() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (;;) {
                char value = take();
                if (value == '"') return out.toString();
                if (value != '\\') {
                    out.append(value);
                    continue;
                }
                char escaped = take();
                switch (escaped) {
                    case '"': out.append('"'); break;
                    case '\\': out.append('\\'); break;
                    case '/': out.append('/'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        // Fewer than four characters left is a syntax error, and non-hex digits
                        // make parseInt throw a NumberFormatException, which decode also maps to
                        // invalid_json.
                        if (position + 4 > text.length()) throw new IllegalArgumentException("syntax");
                        out.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                        position += 4;
                        break;
                    default:
                        throw new IllegalArgumentException("syntax");
                }
            }
        }
    }

    /**
     * Escapes the backslash, the quote and the named control characters, and writes any other char
     * below 0x20 as a backslash, a u and four lowercase hex digits (char 1 gives 0001). Chars from
     * 0x20 up, non-ASCII included, pass through unchanged.
     */
    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i += 1) {
            char character = value.charAt(i);
            switch (character) {
                case '\\': out.append("\\\\"); break;
                case '"': out.append("\\\""); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (character < 0x20) out.append(String.format("\\u%04x", (int) character));
                    else out.append(character);
            }
        }
        return out.append('"').toString();
    }

    public static final class Item {
        public String id;
        public int lineIndex;
        public String title;
        public boolean isCompleted;
        public final List<Step> steps = new ArrayList<>();

        public Item(String id, int lineIndex, String title, boolean isCompleted) {
            this.id = id;
            this.lineIndex = lineIndex;
            this.title = title;
            this.isCompleted = isCompleted;
        }

        public Item(int lineIndex, String title, boolean isCompleted) {
            this(UUID.randomUUID().toString(), lineIndex, title, isCompleted);
        }

        /**
         * Gives the fraction of steps done, so 2 of 3 gives about 0.667; with no steps it is 1 or
         * 0, taken from the item's own flag.
         */
        public double completion() {
            if (steps.isEmpty()) return isCompleted ? 1 : 0;
            int done = 0;
            for (Step step : steps) if (step.isCompleted) done += 1;
            return (double) done / steps.size();
        }

        /**
         * Makes a deep copy, so changing the copy's steps leaves this item's steps alone.
         */
        Item copy() {
            Item item = new Item(id, lineIndex, title, isCompleted);
            for (Step step : steps) item.steps.add(step.copy());
            return item;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Item)) return false;
            Item value = (Item) object;
            return id.equals(value.id) && lineIndex == value.lineIndex && title.equals(value.title) && isCompleted == value.isCompleted && steps.equals(value.steps);
        }
    }

    /**
     * The id is final, so a step keeps its identity while only its title and completion can
     * change.
     */
    public static final class Step {
        public final String id;
        public String title;
        public boolean isCompleted;

        public Step(String id, String title, boolean isCompleted) {
            this.id = id;
            this.title = title;
            this.isCompleted = isCompleted;
        }

        /**
         * Creates an open step with a random id.
         */
        public Step(String title) {
            this(UUID.randomUUID().toString(), title, false);
        }

        Step copy() {
            return new Step(id, title, isCompleted);
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Step)) return false;
            Step value = (Step) object;
            return id.equals(value.id) && title.equals(value.title) && isCompleted == value.isCompleted;
        }
    }
}
