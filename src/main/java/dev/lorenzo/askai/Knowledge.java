/*
 * Parses a text file into titled sections and returns the parts relevant to a question, bounded by
 * a character budget. The constructor reads line by line and skips // lines and blanks. Each #
 * line makes flush close the current section and starts a new title; text before the first heading
 * belongs to "general". flush indexes words of four or more characters and marks always-sections.
 * forQuestion includes everything when the whole file fits maxChars; otherwise it includes
 * always-sections plus keyword matches, in file order.
 */
package dev.lorenzo.askai;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Loads admin-written server knowledge from a txt file organized into topic sections
 * ({@code #Topic} starts a section). Small knowledge bases are included whole; large
 * ones are retrieved per question with a simple keyword match.
 *
 * File syntax:
 * <pre>
 * // comment
 * #always            -> section matched for EVERY question
 * ...
 * #Topic             -> included when the question mentions this section's words
 * ...
 * </pre>
 */
final class Knowledge {

    private record Section(String title, String body, Set<String> words, boolean always) {
    }

    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}]+");

    private final List<Section> sections = new ArrayList<>();
    private final int maxChars;
    /**
     * Adds title plus body length plus 4 for each section, which equals the length of the "[title]
     * body\n" part that forQuestion renders.
     */
    private int totalChars;

    Knowledge(Path file, int maxChars) {
        this.maxChars = maxChars;
        // A missing or unreadable file leaves sections empty, so isEmpty is true and forQuestion
        // returns null.
        if (!Files.exists(file)) {
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        String title = "general";
        StringBuilder body = new StringBuilder();
        for (String raw : lines) {
            String line = raw.strip();
            if (line.startsWith("//")) {
                continue;
            }
            if (line.startsWith("#")) {
                flush(title, body);
                // All leading # marks are stripped, so "## Spawn" titles a section "Spawn", while
                // a bare "#" gives an empty title.
                title = line.replaceFirst("^#+", "").strip();
                body.setLength(0);
            } else if (!line.isEmpty()) {
                body.append(line).append('\n');
            }
        }
        // Flushes the last section, which has no following heading to trigger it.
        flush(title, body);
    }

    private void flush(String title, StringBuilder body) {
        String b = body.toString().strip();
        // A heading with no body lines adds no section and nothing to totalChars.
        if (b.isEmpty()) {
            return;
        }
        Set<String> words = new HashSet<>();
        for (String w : NON_WORD.split((title + " " + b).toLowerCase(Locale.ROOT))) {
            if (w.length() >= 4) {
                words.add(w);
            }
        }
        String t = title.toLowerCase(Locale.ROOT);
        // This is a substring test, so a title such as "General rules" also counts as an
        // always-section.
        boolean always = t.contains("always") || t.contains("general") || t.contains("generale")
                || t.contains("sempre");
        sections.add(new Section(title, b, words, always));
        totalChars += title.length() + b.length() + 4;
    }

    boolean isEmpty() {
        return sections.isEmpty();
    }

    /** Relevant slice for the question, capped at maxChars; null if nothing matches. */
    String forQuestion(String question) {
        if (sections.isEmpty()) {
            return null;
        }
        Set<String> q = new HashSet<>();
        for (String w : NON_WORD.split(question.toLowerCase(Locale.ROOT))) {
            if (w.length() >= 4) {
                q.add(w);
            }
        }
        StringBuilder sb = new StringBuilder();
        // When everything fits, every section is included without matching, and the maxChars check
        // below never breaks.
        boolean all = totalChars <= maxChars;
        for (Section s : sections) {
            // A question word matches a section word when they are equal, or when both have five
            // or more characters and one is a prefix of the other, as with "teleport" and
            // "teleports".
            boolean match = all || s.always || s.words.stream().anyMatch(w ->
                    q.stream().anyMatch(x -> x.equals(w)
                            || (x.length() >= 5 && w.length() >= 5 && (x.startsWith(w) || w.startsWith(x)))));
            if (!match) {
                continue;
            }
            String part = "[" + s.title + "] " + s.body.replace('\n', ' ') + "\n";
            if (sb.length() + part.length() > maxChars) {
                // The first section that does not fit stops the loop, so later, smaller sections
                // are skipped too; file order sets priority.
                break;
            }
            sb.append(part);
        }
        return sb.isEmpty() ? null : sb.toString().strip();
    }
}
