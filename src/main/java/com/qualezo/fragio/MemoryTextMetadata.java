/*
 * Finds '@' person and '#' tag tokens in free text and works with them. tokens() is the one
 * scanner, and names, validName, completion and rename all build on its token boundaries. key()
 * gives the folded identity used wherever two spellings must count as one name. Token offsets are
 * char indexes into the scanned string: start is the marker, end is exclusive. completion finds
 * the marker word under the caret, and replace writes the chosen candidate back. All methods are
 * static and keep no state.
 */
package com.qualezo.fragio;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class MemoryTextMetadata {
    private MemoryTextMetadata() {
    }

    public static String normalizedDisplayName(String value) {
        return value == null ? "" : value.strip();
    }

    // Case- and accent-insensitive lookup key for tag and person names.
    public static String key(String value) {
        // NFD splits accents into separate combining marks, which the regex deletes, and the root
        // locale keeps lowercasing independent of the device language. For example, "  Émile"
        // becomes "emile" and "Straße" becomes "strasse". The value must not be null, since
        // strip() is called on it directly.
        String normalized = Normalizer.normalize(value.strip(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replace("ß", "ss");
        // Folding final sigma into ordinary sigma lets a Greek name match whether or not its last
        // letter is in final form.
        return normalized.replace('ς', 'σ');
    }

    private static boolean whitespace(int code) {
        // isSpaceChar also admits separators such as the no-break space, which isWhitespace alone
        // rejects.
        return Character.isWhitespace(code) || Character.isSpaceChar(code);
    }

    private static boolean terminator(int code) {
        // Whitespace plus ASCII and full-width punctuation and brackets end a token, so "@Ana,"
        // stops before the comma.
        return whitespace(code) ||
                "，。！？；：、（）【】《》“”‘’,.!?;:".indexOf(code) >= 0;
    }

    // A token starts with '@' or '#' at the beginning of the text or after whitespace
    // and runs until the next terminator or marker.
    public static List<Token> tokens(String text) {
        List<Token> result = new ArrayList<>();
        int start = -1;
        char marker = 0;
        for (int i = 0; i < text.length(); ) {
            // Stepping by code points keeps surrogate pairs whole, so a supplementary character is
            // tested once.
            int code = text.codePointAt(i);
            boolean markerStart = code == '@' || code == '#';
            // Any '@' or '#' closes an open token, even inside a word, so "@ann@bob" yields only
            // "ann".
            boolean startsBeforeCode = terminator(code) || markerStart;
            if (start >= 0 && startsBeforeCode) {
                // A marker with nothing after it before the close makes no token, so "@ " and "@@"
                // give nothing.
                if (i > start + 1) {
                    result.add(new Token(marker, start, i, text.substring(start + 1, i)));
                }
                start = -1;
            }
            // Only the text start or a preceding whitespace code point opens a token, so the '@'
            // in "a@b" opens nothing.
            if ((code == '@' || code == '#')
                    && (i == 0 || whitespace(text.codePointBefore(i)))) {
                start = i;
                marker = (char) code;
            }
            i += Character.charCount(code);
        }
        // Flushes a token that reaches the end of the text. Example: "hi @Ana, #trip" gives
        // ('@',3,7,"Ana") from the comma close and ('#',9,14,"trip") here.
        if (start >= 0 && text.length() > start + 1) {
            result.add(new Token(marker, start, text.length(), text.substring(start + 1)));
        }
        return result;
    }

    public static List<String> names(String text, char marker) {
        // putIfAbsent on the folded key keeps the first spelling and the order of first
        // appearance: "#Café #cafe" gives ["Café"].
        Map<String, String> unique = new LinkedHashMap<>();
        for (Token token : tokens(text)) {
            if (token.marker() == marker) unique.putIfAbsent(key(token.name()), token.name());
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Sorts by earliest list index of first use, then by how many texts contain the tag, then by
     * folded key. names() dedupes each text, so the count is per text, not per repeat. Example:
     * ["#a #b", "#b"] puts b before a.
     */
    public static List<String> rankedTags(List<String> contents) {
        Map<String, String> labels = new LinkedHashMap<>();
        Map<String, Integer> firstUse = new LinkedHashMap<>();
        Map<String, Integer> frequency = new LinkedHashMap<>();
        for (int index = 0; index < contents.size(); index++) {
            for (String tag : names(contents.get(index), '#')) {
                String identifier = key(tag);
                labels.putIfAbsent(identifier, tag);
                firstUse.putIfAbsent(identifier, index);
                frequency.put(identifier, frequency.getOrDefault(identifier, 0) + 1);
            }
        }
        List<String> identifiers = new ArrayList<>(labels.keySet());
        identifiers.sort((left, right) -> {
            int newer = Integer.compare(firstUse.get(left), firstUse.get(right));
            if (newer != 0) return newer;
            int used = Integer.compare(frequency.get(right), frequency.get(left));
            return used != 0 ? used : left.compareTo(right);
        });
        List<String> result = new ArrayList<>();
        for (String identifier : identifiers) result.add(labels.get(identifier));
        return result;
    }

    public static boolean validName(char marker, String name) {
        List<Token> scanned = tokens(marker + name);
        // The name must scan as exactly one token covering all of it. "ann smith" scans as "ann"
        // and fails, as does a blank name.
        return !name.isBlank()
                && scanned.size() == 1
                && scanned.get(0).name().equals(name);
    }

    /**
     * Returns null for a selection, an out-of-range caret, or a caret between surrogate halves. It
     * also returns null when the caret is not inside a word starting with a marker, or when there
     * are no candidates.
     */
    public static Completion completion(
            String text,
            int cursor,
            int selectionEnd,
            List<String> tags,
            List<String> people
    ) {
        if (cursor != selectionEnd || cursor < 0 || cursor > text.length()
                || cursor > 0 && cursor < text.length()
                && Character.isLowSurrogate(text.charAt(cursor))) {
            return null;
        }
        int start = cursor;
        // Walks back over non-whitespace, so start lands on the first character of the word
        // holding the caret.
        while (start > 0 && !whitespace(text.codePointBefore(start)))
            start -= Character.charCount(text.codePointBefore(start));
        if (start == cursor) {
            return null;
        }
        char marker = text.charAt(start);
        if (marker != '@' && marker != '#') {
            return null;
        }
        // Text between marker and caret must still be token text; "@jo,x" with the caret after x
        // is refused.
        for (int i = start + 1; i < cursor; ) {
            int code = text.codePointAt(i);
            if (terminator(code) || code == '@' || code == '#') {
                return null;
            }
            i += Character.charCount(code);
        }
        // end extends past the caret to the token's end, so replace() overwrites the whole word.
        int end = cursor;
        while (end < text.length()) {
            int code = text.codePointAt(end);
            if (terminator(code) || code == '@' || code == '#') {
                break;
            }
            end += Character.charCount(code);
        }
        String query = text.substring(start + 1, cursor);
        String queryKey = key(query);
        List<String> source = marker == '#' ? tags : people;
        List<Candidate> matches = new ArrayList<>();
        boolean exact = false;
        // exact is checked against every candidate even after six matches are collected; an empty
        // query takes the first six in list order.
        for (String candidate : source) {
            String candidateKey = key(candidate);
            if (candidateKey.equals(queryKey)) exact = true;
            if (matches.size() < 6 && (
                    queryKey.isEmpty() || candidateKey.contains(queryKey)
            )) {
                matches.add(new Candidate(candidate, false));
            }
        }
        // Only people get a new entry built from the raw query, so up to seven candidates can
        // result. Example: "meet @jo" with the caret at 8 and people ["Joan","Bo"] gives start 5,
        // end 8, and candidates Joan and new "jo".
        if (marker == '@' && !queryKey.isEmpty() && !exact) {
            matches.add(new Candidate(query, true));
        }
        return matches.isEmpty() ? null
                : new Completion(marker, start, end, matches);
    }

    public static String replace(String text, Completion completion, String name) {
        int replacementEnd = completion.end();
        // Swallowing one existing space avoids doubling it: "hi @jo there" with start 3, end 6 and
        // name "Joan" gives "hi @Joan there".
        if (replacementEnd < text.length() && text.charAt(replacementEnd) == ' ') {
            replacementEnd += 1;
        }
        return text.substring(0, completion.start())
                + completion.marker()
                + name
                + " "
                + text.substring(replacementEnd);
    }

    public static String rename(String text, char marker, String oldName, String newName) {
        String oldKey = key(oldName);
        StringBuilder result = new StringBuilder(text);
        List<Token> tokens = tokens(text);
        // Replace from the end so earlier offsets stay valid.
        for (int pos = tokens.size() - 1; pos >= 0; pos--) {
            Token token = tokens.get(pos);
            // Matching by folded key means "@ana" and "@Ána" are both renamed.
            if (token.marker() == marker && key(token.name()).equals(oldKey)) {
                result.replace(token.start(), token.end(), marker + newName);
            }
        }
        return result.toString();
    }

    public record Token(char marker, int start, int end, String name) {
    }

    public record Completion(
            char marker,
            int start,
            int end,
            List<Candidate> candidates
    ) {
        private static int hash(int first, int second, int third, Object value) {
            return (((((first * 31) + second) * 31) + third) * 31) + Objects.hashCode(value);
        }
    }

    public record Candidate(String name, boolean isNew) {
        private static int hash(boolean flag, Object value) {
            return (Boolean.hashCode(flag) * 31) + Objects.hashCode(value);
        }
    }
}
