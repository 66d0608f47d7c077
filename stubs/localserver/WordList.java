// Stands in for the translation engines behind the endpoints the app calls (Google's
// translate_a/single and language/translate/v2, Microsoft Translator V2): no engine, only word by
// word through the small bilingual list words.tsv (English first, then the other languages of the
// language asset); unknown words pass through unchanged, and the source language can be detected.
package localserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class WordList {

    private final String[] languages;
    private final List<String[]> rows = new ArrayList<>();
    // one map per column: lower-cased word -> row
    private final List<Map<String, Integer>> index = new ArrayList<>();
    // words in scripts written without spaces, for splitting such text into words
    private final Set<String> cjkWords = new HashSet<>();
    private int longestCjk = 1;

    WordList(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        languages = reader.readLine().trim().split("\t");
        for (int i = 0; i < languages.length; i++) {
            index.add(new HashMap<>());
        }
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] cells = Arrays.copyOf(line.split("\t", -1), languages.length);
            int row = rows.size();
            rows.add(cells);
            for (int i = 0; i < languages.length; i++) {
                cells[i] = cells[i] == null ? "" : cells[i].trim();
                if (cells[i].isEmpty()) {
                    continue;
                }
                index.get(i).putIfAbsent(key(cells[i]), row);
                if (isCjk(cells[i].codePointAt(0))) {
                    cjkWords.add(cells[i]);
                    longestCjk = Math.max(longestCjk, cells[i].length());
                }
            }
        }
    }

    /** The column of a language code by its part before "-" ("zh-CHS", "zh-CN" -> zh), or -1. */
    int column(String code) {
        if (code == null) {
            return -1;
        }
        // Only the part before "-" or "_" counts, so zh-CHS and zh-CHT, or zh-CN and zh-TW, land
        // on the same column. The real services keep simplified and traditional Chinese apart.
        String language = code.trim().toLowerCase(Locale.ROOT).split("[-_]")[0];
        return Arrays.asList(languages).indexOf(language);
    }

    String code(int column) {
        return languages[column];
    }

    /** The column that holds most of the words of the text; English (the first) when none. */
    int detect(String text) {
        int[] counts = new int[languages.length];
        for (Token token : tokens(text)) {
            if (!token.word) {
                continue;
            }
            for (int i = 0; i < languages.length; i++) {
                if (index.get(i).containsKey(key(token.text))) {
                    counts[i]++;
                }
            }
        }
        // Ties go to the lower column. Text with no listed words, or with equal counts, is
        // therefore reported as the first column's language; a real engine would have no such
        // default.
        int best = 0;
        for (int i = 1; i < counts.length; i++) {
            if (counts[i] > counts[best]) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Replaces each word of the text found in the source column by the same row's word in the
     * target column (so two languages other than English meet through English's row). A word with
     * no equivalent in the target (an article, say) is left out.
     */
    String translate(String text, int from, int to) {
        StringBuilder out = new StringBuilder();
        String gap = null;
        boolean written = false;
        boolean dropped = false;
        boolean previousCjk = false;
        for (Token token : tokens(text)) {
            if (!token.word) {
                // after a left-out word, one blank gap is enough
                if (dropped && (gap == null ? !written : isBlank(gap)) && isBlank(token.text)) {
                    continue;
                }
                gap = gap == null ? token.text : gap + token.text;
                continue;
            }
            Integer row = index.get(from).get(key(token.text));
            String word = row == null ? token.text : rows.get(row)[to];
            if (word.isEmpty()) {
                dropped = true;
                continue;
            }
            // A listed word takes the list's spelling, and only its first letter is raised, and
            // only at a sentence start when the source word began upper-case. All-capital words
            // and capitals in mid-sentence in the source are not carried over. An unlisted word
            // passes through exactly as written.
            boolean sentenceStart = !written || (gap != null && gap.trim().matches(".*[.!?。！？]$"));
            if (row != null && sentenceStart && Character.isUpperCase(token.text.codePointAt(0))) {
                word = word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1);
            }
            boolean cjk = isCjk(word.codePointAt(0));
            String separator = gap == null ? "" : gap;
            if (written && isBlank(separator)) {
                // no spaces between words of scripts written without them; one space otherwise
                separator = previousCjk && cjk ? "" : (separator.isEmpty() ? " " : separator);
            }
            out.append(separator).append(word);
            gap = null;
            written = true;
            dropped = false;
            previousCjk = isCjk(word.codePointBefore(word.length()));
        }
        if (gap != null) {
            out.append(gap);
        }
        return out.toString();
    }

    /** Splits text into words and the runs between them; text without spaces by longest match. */
    private List<Token> tokens(String text) {
        List<Token> tokens = new ArrayList<>();
        int n = text.length();
        int i = 0;
        while (i < n) {
            int c = text.codePointAt(i);
            int end = i + Character.charCount(c);
            if (isCjk(c)) {
                for (int length = Math.min(longestCjk, n - i); length > 1; length--) {
                    if (cjkWords.contains(text.substring(i, i + length))) {
                        end = i + length;
                        break;
                    }
                }
                tokens.add(new Token(text.substring(i, end), true));
            } else if (isLetter(c)) {
                while (end < n) {
                    int next = text.codePointAt(end);
                    boolean apostrophe = (next == '\'' || next == '\u2019') && end + 1 < n
                            && isLetter(text.codePointAt(end + 1));
                    if (!isLetter(next) && !apostrophe) {
                        break;
                    }
                    end += Character.charCount(next);
                }
                tokens.add(new Token(text.substring(i, end), true));
            } else {
                while (end < n && !isCjk(text.codePointAt(end)) && !isLetter(text.codePointAt(end))) {
                    end += Character.charCount(text.codePointAt(end));
                }
                tokens.add(new Token(text.substring(i, end), false));
            }
            i = end;
        }
        return tokens;
    }

    private static boolean isLetter(int c) {
        return !isCjk(c) && (Character.isLetterOrDigit(c) || Character.getType(c) == Character.NON_SPACING_MARK);
    }

    private static boolean isCjk(int c) {
        Character.UnicodeScript script = Character.UnicodeScript.of(c);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || c == 0x30FC;
    }

    private static boolean isBlank(String s) {
        return s.trim().isEmpty();
    }

    private static String key(String word) {
        return word.toLowerCase(Locale.ROOT);
    }

    private static final class Token {
        final String text;
        final boolean word;

        Token(String text, boolean word) {
            this.text = text;
            this.word = word;
        }
    }
}
