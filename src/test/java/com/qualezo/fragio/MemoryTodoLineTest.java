package com.qualezo.fragio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MemoryTodoLineTest {
    @Test
    public void linesKeepIndexesAndTrailingEmptyLines() {
        // The empty piece after the final newline is kept, so three text lines give four entries.
        // A non-task line keeps its whole text as its title.
        List<MemoryTodoLine> lines = MemoryTodoLine.lines("todo buy\n[-]todo call\ntodobad\n");
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).todo);
        assertFalse(lines.get(0).completed);
        assertEquals("buy", lines.get(0).title);
        assertTrue(lines.get(1).todo && lines.get(1).completed);
        assertEquals("call", lines.get(1).title);
        assertEquals(1, lines.get(1).index);
        assertFalse(lines.get(2).todo);
        assertEquals("todobad", lines.get(2).title);
        assertEquals("", lines.get(3).raw);
    }

    @Test
    public void toggleTicksAndUnticksOnlyTodoLines() {
        String content = "note\ntodo buy\n[-]todo call\n";
        assertEquals("note\n[-]todo buy\n[-]todo call\n", MemoryTodoLine.toggle(content, 1));
        assertEquals("note\ntodo buy\ntodo call\n", MemoryTodoLine.toggle(content, 2));
        assertEquals(content, MemoryTodoLine.toggle(MemoryTodoLine.toggle(content, 1), 1));
        // A non-task line, index 4 past the trailing empty line at 3, or a negative index returns
        // the content unchanged.
        assertEquals(content, MemoryTodoLine.toggle(content, 0));
        assertEquals(content, MemoryTodoLine.toggle(content, 4));
        assertEquals(content, MemoryTodoLine.toggle(content, -1));
    }
}
