package com.qualezo.fragio;

import java.util.ArrayList;
import java.util.List;

public final class MemoryTodoLine {
    public final int index;
    public final String raw;
    public final boolean completed;
    public final boolean todo;
    public final String title;

    private MemoryTodoLine(int index, String raw) {
        this.index = index;
        this.raw = raw;
        completed = raw.startsWith("[-]todo ");
        todo = completed || raw.startsWith("todo ");
        // Drops the 8- or 5-character prefix; other lines keep their raw text.
        title = todo ? raw.substring(completed ? 8 : 5) : raw;
    }

    public static List<MemoryTodoLine> lines(String content) {
        String[] raw = content.split("\n", -1);
        List<MemoryTodoLine> result = new ArrayList<>(raw.length);
        for (int i = 0; i < raw.length; i++) {
            result.add(new MemoryTodoLine(i, raw[i]));
        }
        return result;
    }

    public static String toggle(String content, int index) {
        String[] raw = content.split("\n", -1);
        if (index < 0 || index >= raw.length) return content;
        MemoryTodoLine line = new MemoryTodoLine(index, raw[index]);
        if (!line.todo) return content;
        raw[index] = line.completed ? line.raw.substring(3) : "[-]" + line.raw;
        return String.join("\n", raw);
    }
}
