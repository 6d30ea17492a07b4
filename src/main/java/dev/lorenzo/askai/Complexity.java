/*
 * Scores a question with fixed heuristics and flags it complex when the score reaches a configured
 * threshold. The constructor lowercases and trims both word lists and drops empty entries. score
 * adds points for length, keyword and topic hits, math patterns, several question marks and short
 * follow-ups, and subtracts three when exact recipe data exists. Reasons are collected in the
 * order their checks run.
 */
package dev.lorenzo.askai;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Heuristic scorer: decides whether a question is "complex". Deterministic, no API call.
 * Keyword lists are passed in by the caller.
 */
final class Complexity {

    record Result(int score, boolean complex, List<String> reasons) {
    }

    /**
     * Everything except letters, digits and the operator characters becomes a space, so operators
     * survive but punctuation such as '?' does not.
     */
    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}+\\-*/=^]+");
    private static final Pattern MATH = Pattern.compile(
            "\\d+\\s*[+\\-*/^x×÷=]\\s*\\d+|\\b(sqrt|log|sin|cos|integral|derivat\\w*|equation|equazione)\\b");

    private final List<String> keywords;
    private final List<String> technical;
    private final int longWords;
    private final int veryLongWords;
    private final int threshold;

    Complexity(List<String> keywords, List<String> technical, int longWords, int veryLongWords, int threshold) {
        this.keywords = keywords.stream().map(k -> k.toLowerCase(Locale.ROOT).trim())
                .filter(k -> !k.isEmpty()).toList();
        this.technical = technical.stream().map(k -> k.toLowerCase(Locale.ROOT).trim())
                .filter(k -> !k.isEmpty()).toList();
        this.longWords = longWords;
        this.veryLongWords = veryLongWords;
        this.threshold = threshold;
    }

    Result score(String question, boolean hasRecipeData, boolean isFollowUp) {
        String lower = question.toLowerCase(Locale.ROOT);
        // Padding with spaces lets the " word " checks below also match the first and last word.
        String q = " " + NON_WORD.matcher(lower).replaceAll(" ") + " ";
        int score = 0;
        List<String> why = new ArrayList<>();

        // Length.
        int words = q.trim().isEmpty() ? 0 : q.trim().split("\\s+").length;
        // The checks run from very long down to long, so a 30-word question with limits 15 and 25
        // gets only the +2, not both.
        if (words >= veryLongWords) {
            score += 2;
            why.add("very long (" + words + " words)");
        } else if (words >= longWords) {
            score += 1;
            why.add("long (" + words + " words)");
        }

        // Complex keywords.
        int kw = 0;
        for (String k : keywords) {
            // A keyword matches as a whole word or, when it has at least six characters, as the
            // start of a word, so "explain" also hits "explaining".
            if (q.contains(" " + k + " ") || (k.length() >= 6 && q.contains(" " + k))) {
                kw++;
                // Only the keyword and topic loops respect this cap of six; the length, maths and
                // later checks still append past it.
                if (why.size() < 6) {
                    why.add("\"" + k + "\"");
                }
            }
        }
        // Keywords add at most 4 points (two hits times 2), and topic words below add at most 2.
        score += Math.min(kw, 2) * 2;

        // Technical topic words.
        int tech = 0;
        for (String t : technical) {
            if (q.contains(" " + t + " ") || (t.length() >= 6 && q.contains(" " + t))) {
                tech++;
                if (why.size() < 6) {
                    why.add("topic \"" + t + "\"");
                }
            }
        }
        score += Math.min(tech, 2);

        // Math / formulas.
        if (MATH.matcher(lower).find()) {
            score += 2;
            why.add("maths");
        }

        // Multiple questions.
        long questionMarks = question.chars().filter(c -> c == '?').count();
        if (questionMarks >= 2) {
            score += 1;
            why.add("several questions");
        }

        // Short follow-ups.
        if (isFollowUp && words <= 6) {
            score += 1;
            why.add("short follow-up");
        }

        // Exact recipe data available -> lower the score.
        if (hasRecipeData) {
            score -= 3;
            why.add("exact recipe available");
        }

        // Example: with threshold 3 and longWords above 12, a 12-word question with one keyword
        // (+2) and a math hit (+2) scores 4 and is complex. With recipe data present it drops to
        // 1.
        return new Result(score, score >= threshold, why);
    }
}
