/*
 * Pins down MemoryTextMetadata's pure text rules. They cover where #tag and @mention tokens begin
 * and end, and how names fold to keys for deduplication and ranking. They also cover which strings
 * are valid names, what completion offers at the caret, and how a chosen candidate or a rename is
 * written back into text.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MemoryTextMetadataTest {
    /**
     * Flattens candidates to names, adding + to one offered as new, so a single list assert covers
     * both.
     */
    private static List<String> names(List<MemoryTextMetadata.Candidate> candidates) {
        List<String> result = new ArrayList<>();
        for (MemoryTextMetadata.Candidate candidate : candidates) result.add(candidate.name() + (candidate.isNew() ? "+" : ""));
        return result;
    }

    @Test
    public void tokensStartAfterWhitespaceAndEndAtTerminatorsOrMarkers() {
        // Offsets are UTF-16 indexes with exclusive ends. #a ends where the next # starts; #b and
        // x@y don't follow whitespace. The full-width comma and the ideographic full stop end a
        // token, and a no-break space counts as whitespace. A lone # is skipped, and the emoji
        // takes two units, so @😀z spans 27 to 31.
        List<MemoryTextMetadata.Token> tokens = MemoryTextMetadata.tokens("#a#b x@y @Ann，好 #中文。\u00a0#nb # @😀z");
        assertEquals(Arrays.asList(
                new MemoryTextMetadata.Token('#', 0, 2, "a"),
                new MemoryTextMetadata.Token('@', 9, 13, "Ann"),
                new MemoryTextMetadata.Token('#', 16, 19, "中文"),
                new MemoryTextMetadata.Token('#', 21, 24, "nb"),
                new MemoryTextMetadata.Token('@', 27, 31, "😀z")), tokens);
        assertEquals(Collections.emptyList(), MemoryTextMetadata.tokens("#"));
    }

    @Test
    public void keysFoldCaseAccentsSharpSAndFinalSigma() {
        // Keys trim, drop accents and lower-case, expand ß to ss, and fold final sigma, so ΟΔΟΣ
        // and οδοσ share a key.
        assertEquals("cafe", MemoryTextMetadata.key(" Café "));
        assertEquals("strasse", MemoryTextMetadata.key("Straße"));
        assertEquals(MemoryTextMetadata.key("ΟΔΟΣ"), MemoryTextMetadata.key("οδοσ"));
        // A null name normalizes to empty, and an em space is trimmed like an ordinary one.
        assertEquals("", MemoryTextMetadata.normalizedDisplayName(null));
        assertEquals("Ann", MemoryTextMetadata.normalizedDisplayName("\u2003Ann "));
    }

    @Test
    public void namesAreDeduplicatedByKeyKeepingTheFirstSpelling() {
        // Only the requested marker counts: Café's first spelling beats #cafe, and #TRIP folds
        // into trip.
        assertEquals(Arrays.asList("Café", "trip"),
                MemoryTextMetadata.names("#Café @cafe #trip #cafe #TRIP", '#'));
        assertEquals(Collections.singletonList("cafe"), MemoryTextMetadata.names("#Café @cafe", '@'));
    }

    @Test
    public void rankedTagsOrderByFirstContentThenFrequencyThenKey() {
        // Tags in the first content lead. In the first case both are there, so a, used twice,
        // beats b. In the second, Zed alone is in the first content; c and d follow by frequency
        // then key, and B, used once, comes last.
        assertEquals(Arrays.asList("a", "b"), MemoryTextMetadata.rankedTags(Arrays.asList("#b #a", "#a")));
        assertEquals(Arrays.asList("Zed", "c", "d", "B"),
                MemoryTextMetadata.rankedTags(Arrays.asList("#Zed", "#d #c #B #c", "#c #d")));
    }

    @Test
    public void validNameIsExactlyOneToken() {
        // Hyphens are allowed inside a name; a space, a comma, a second marker, empty text or
        // blank text each fail.
        assertTrue(MemoryTextMetadata.validName('#', "trip"));
        assertTrue(MemoryTextMetadata.validName('@', "Anne-Marie"));
        assertFalse(MemoryTextMetadata.validName('#', "a b"));
        assertFalse(MemoryTextMetadata.validName('#', "a,b"));
        assertFalse(MemoryTextMetadata.validName('#', "a#b"));
        assertFalse(MemoryTextMetadata.validName('@', ""));
        assertFalse(MemoryTextMetadata.validName('@', " "));
    }

    @Test
    public void completionListsMatchesAndOffersNewPeopleOnly() {
        List<String> tags = Arrays.asList("Trip", "travel", "road trip", "x");
        // For go #tr with the caret at 6, the range is 3 to 6, covering #tr. Tags match by key
        // anywhere in the name, giving Trip, travel and road trip but not x. Nothing matches zz,
        // so the result is null.
        MemoryTextMetadata.Completion tag = MemoryTextMetadata.completion("go #tr", 6, 6, tags, Collections.emptyList());
        assertEquals('#', tag.marker());
        assertEquals(3, tag.start());
        assertEquals(6, tag.end());
        assertEquals(Arrays.asList("Trip", "travel", "road trip"), names(tag.candidates()));
        assertNull(MemoryTextMetadata.completion("go #zz", 6, 6, tags, Collections.emptyList()));

        // The list holds six existing names, with Dianne left out, followed by the typed an
        // offered as a new person.
        List<String> people = new ArrayList<>(Arrays.asList("Ann", "Anna", "Bob", "Joann", "Hanna", "Anneli", "Marianne", "Dianne"));
        MemoryTextMetadata.Completion person = MemoryTextMetadata.completion("hi @an", 6, 6, Collections.emptyList(), people);
        assertEquals(Arrays.asList("Ann", "Anna", "Joann", "Hanna", "Anneli", "Marianne", "an+"), names(person.candidates()));
        // ÁN has the same key as the typed an, so no new entry is offered once it exists; tags
        // never get one.
        people.add("ÁN");
        MemoryTextMetadata.Completion exact = MemoryTextMetadata.completion("hi @an", 6, 6, Collections.emptyList(), people);
        assertEquals(Arrays.asList("Ann", "Anna", "Joann", "Hanna", "Anneli", "Marianne"), names(exact.candidates()));
        // A bare @ lists the person with no new entry, since nothing has been typed.
        MemoryTextMetadata.Completion all = MemoryTextMetadata.completion("@", 1, 1, Collections.emptyList(), Arrays.asList("Bob"));
        assertEquals(Collections.singletonList("Bob"), names(all.candidates()));

        // With the caret inside #trxx, the range extends to the comma at 5 so the whole token is
        // replaced.
        MemoryTextMetadata.Completion middle = MemoryTextMetadata.completion("#trxx, more", 3, 3, tags, Collections.emptyList());
        assertEquals(5, middle.end());
        // No completion for a selection, a caret past the end or after a trailing space, text with
        // no marker, tr after #a and a comma, or @ followed only by an emoji.
        assertNull(MemoryTextMetadata.completion("go #tr", 4, 6, tags, people));
        assertNull(MemoryTextMetadata.completion("go #tr", 7, 7, tags, people));
        assertNull(MemoryTextMetadata.completion("go #tr ", 7, 7, tags, people));
        assertNull(MemoryTextMetadata.completion("go tr", 5, 5, tags, people));
        assertNull(MemoryTextMetadata.completion("#a,tr", 5, 5, tags, people));
        assertNull(MemoryTextMetadata.completion("@😀", 2, 2, tags, people));
    }

    @Test
    public void replaceWritesMarkerNameAndOneSpace() {
        // The token range is overwritten with the marker and the chosen name, leaving exactly one
        // space after it both mid-text and at the end.
        String text = "go #trxx there";
        MemoryTextMetadata.Completion completion = MemoryTextMetadata.completion(text, 6, 6, Arrays.asList("Trip"), Collections.emptyList());
        assertEquals("go #Trip there", MemoryTextMetadata.replace(text, completion, "Trip"));
        MemoryTextMetadata.Completion atEnd = MemoryTextMetadata.completion("hi @an", 6, 6, Collections.emptyList(), Arrays.asList("Ann"));
        assertEquals("hi @Ann ", MemoryTextMetadata.replace("hi @an", atEnd, "Ann"));
    }

    @Test
    public void renameReplacesEveryTokenWithTheSameKeyAndMarker() {
        // Only # tokens with key trip change, including TRÍP. @trip has the other marker, #tripx
        // has another key, and x#trip is not a token.
        assertEquals("#Tour, #Tour @trip #tripx x#trip",
                MemoryTextMetadata.rename("#Trip, #TRÍP @trip #tripx x#trip", '#', "trip", "Tour"));
    }
}
