package com.qualezo.fragio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TodoPlanDocumentTest {
    private static void assertInvalidJson(Runnable action) {
        try {
            action.run();
            fail("expected invalid_json");
        } catch (IllegalArgumentException expected) {
            assertEquals("invalid_json", expected.getMessage());
        }
    }

    @Test
    public void reconciledMatchesLinesByTitleAndKeepsAnItemEditedInPlace() {
        TodoPlanDocument empty = new TodoPlanDocument();
        TodoPlanDocument first = empty.reconciled("todo a\ntext\n[-]todo b");
        assertNotEquals(empty.revision, first.revision);
        assertEquals("todo a\ntext\n[-]todo b", first.sourceContent);
        assertEquals(2, first.items.size());
        TodoPlanDocument.Item a = first.items.get(0), b = first.items.get(1);
        assertEquals(Arrays.asList(0, 2, false, true), Arrays.asList(a.lineIndex, b.lineIndex, a.isCompleted, b.isCompleted));
        assertSame(first, first.reconciled("todo a\ntext\n[-]todo b"));
        a.steps.add(new TodoPlanDocument.Step("s1", "step", false));

        TodoPlanDocument moved = first.reconciled("intro\n[-]todo a\n[-]todo b");
        assertEquals(a.id, moved.items.get(0).id);
        assertEquals(1, moved.items.get(0).lineIndex);
        assertTrue(moved.items.get(0).isCompleted);
        assertTrue("a ticked line ticks its steps", moved.items.get(0).steps.get(0).isCompleted);
        assertFalse("the source plan is left unchanged", a.steps.get(0).isCompleted);

        TodoPlanDocument edited = first.reconciled("todo a2\ntext\n[-]todo b");
        assertEquals(a.id, edited.items.get(0).id);
        assertEquals("a2", edited.items.get(0).title);
        assertEquals(a.steps, edited.items.get(0).steps);
        assertEquals(b.id, edited.items.get(1).id);
        TodoPlanDocument editedTicked = first.reconciled("[-]todo a2\ntext\n[-]todo b");
        assertTrue(editedTicked.items.get(0).steps.get(0).isCompleted);

        TodoPlanDocument elsewhere = first.reconciled("text\ntodo c\n[-]todo b");
        assertNotEquals(a.id, elsewhere.items.get(0).id);
        assertTrue(elsewhere.items.get(0).steps.isEmpty());
        TodoPlanDocument grown = first.reconciled("todo a2\ntext\n[-]todo b\n");
        assertNotEquals(a.id, grown.items.get(0).id);
    }

    @Test
    public void jsonAndDecodeRoundTrip() {
        TodoPlanDocument document = new TodoPlanDocument().reconciled("todo \"quoted\" \\ tab\t é 😀\u0001\nline\n[-]todo b");
        document.items.get(1).steps.add(new TodoPlanDocument.Step("s\n1", "Step \"one\"\b\f\r", true));
        document.items.get(1).steps.add(new TodoPlanDocument.Step("second"));
        String json = document.json();
        TodoPlanDocument decoded = TodoPlanDocument.decode(json);
        assertEquals(document, decoded);
        assertEquals(json, decoded.json());
        assertTrue(json.startsWith("{\"items\":[{\"id\":"));

        TodoPlanDocument loose = TodoPlanDocument.decode(" { \"items\" : [ { \"title\" : \"\\u00e9\\ud83d\\ude00\", \"lineIndex\" : \"3\", "
                + "\"isCompleted\" : \"TRUE\", \"steps\" : {} } ], \"revision\" : \"\", \"schemaVersion\" : 1.0 } ");
        assertEquals(1, loose.schemaVersion);
        assertFalse(loose.revision.isEmpty());
        assertEquals("", loose.sourceContent);
        TodoPlanDocument.Item item = loose.items.get(0);
        assertEquals("é😀", item.title);
        assertEquals(3, item.lineIndex);
        assertTrue(item.isCompleted);
        assertTrue(item.steps.isEmpty());
        assertFalse(item.id.isEmpty());
    }

    @Test
    public void decodeRejectsOtherSchemasBadSyntaxAndOversizedText() {
        for (String json : Arrays.asList("", "{", "[]", "{\"schemaVersion\":2}", "{\"a\":1,}", "{\"a\":[1,]}", "{\"a\" 1}",
                "{\"a\":1 \"b\":2}", "{\"items\":[1]}", "{\"a\":\"\\x\"}", "{\"a\":\"\\u12\"}", "{\"a\":\"\\uzzzz\"}",
                "{\"a\":tru}", "{\"a\":}", "{\"a\":\"open}")) {
            assertInvalidJson(() -> TodoPlanDocument.decode(json));
        }
        char[] big = new char[TodoPlanDocument.MAX_JSON_BYTES / 2];
        Arrays.fill(big, 'é');
        String padded = "{\"sourceContent\":\"" + new String(big) + "\"}";
        assertInvalidJson(() -> TodoPlanDocument.decode(padded));
    }

    @Test
    public void validateStepsRefusesBadOrRepeatedSteps() {
        TodoPlanDocument.validateSteps(Arrays.asList(new TodoPlanDocument.Step("a", "x", false), new TodoPlanDocument.Step("b", " y", true)));
        List<TodoPlanDocument.Step> many = new ArrayList<>();
        for (int i = 0; i < TodoPlanDocument.MAX_STEPS; i++) many.add(new TodoPlanDocument.Step("s" + i));
        TodoPlanDocument.validateSteps(many);
        many.add(new TodoPlanDocument.Step("one more"));
        assertInvalidJson(() -> TodoPlanDocument.validateSteps(many));
        char[] longTitle = new char[TodoPlanDocument.MAX_TITLE_CHARS + 1];
        Arrays.fill(longTitle, 'x');
        for (TodoPlanDocument.Step bad : Arrays.asList(new TodoPlanDocument.Step(null, "x", false),
                new TodoPlanDocument.Step("", "x", false), new TodoPlanDocument.Step("a", null, false),
                new TodoPlanDocument.Step("a", " \t", false), new TodoPlanDocument.Step("a", new String(longTitle), false))) {
            assertInvalidJson(() -> TodoPlanDocument.validateSteps(Collections.singletonList(bad)));
        }
        assertInvalidJson(() -> TodoPlanDocument.validateSteps(Arrays.asList(new TodoPlanDocument.Step("a", "x", false),
                new TodoPlanDocument.Step("b", "y", false), new TodoPlanDocument.Step("a", "z", false))));
    }

    @Test
    public void itemCompletionUsesStepsWhenPresent() {
        TodoPlanDocument.Item item = new TodoPlanDocument.Item(0, "a", true);
        assertEquals(1.0, item.completion(), 0);
        item.isCompleted = false;
        assertEquals(0.0, item.completion(), 0);
        item.isCompleted = true;
        for (boolean done : new boolean[] { true, true, false, true }) item.steps.add(new TodoPlanDocument.Step("s" + item.steps.size(), "t", done));
        assertEquals(0.75, item.completion(), 0);
    }
}
