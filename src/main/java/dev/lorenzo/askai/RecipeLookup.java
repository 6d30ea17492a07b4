/*
 * Answers crafting questions with recipes read from the server. The constructor builds a list of
 * item names split into normalized words. It adds synthetic entries for one- and two-word name
 * suffixes shared by three or more items, when the suffix is not an item itself. lookup requires
 * an intent word, rewrites aliases, then picks items whose every word appears in the question and
 * keeps the most specific ones. describe renders up to maxRecipesPerItem recipes per item through
 * format. format names ingredients with choice and commonSuffix.
 */
package dev.lorenzo.askai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CampfireRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.StonecuttingRecipe;

/**
 * Exact recipe lookup from the server's registered recipes via Bukkit.getRecipesFor(). Renders
 * the crafting grid and groups material families (planks, wool, ...) under one entry. Items
 * with no recipe are reported as such.
 */
final class RecipeLookup {

    /**
     * label is null for real items; family entries carry a descriptive label that is shown instead
     * of the material name.
     */
    private record Item(Material material, Set<String> words, String label) {
    }

    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}]+");

    private final List<Item> items = new ArrayList<>();
    /**
     * Keys are inserted longest first, so a longer alias is rewritten before a shorter one it
     * contains.
     */
    private final Map<String, String> aliases = new LinkedHashMap<>();
    private final List<String> intentWords;
    private final int maxItems;
    private final int maxRecipesPerItem;

    RecipeLookup(Map<String, String> aliases, List<String> intentWords, int maxItems, int maxRecipesPerItem) {
        aliases.entrySet().stream()
                .sorted((a, b) -> b.getKey().length() - a.getKey().length())
                .forEach(e -> this.aliases.put(e.getKey().toLowerCase(Locale.ROOT).trim(),
                        e.getValue().toLowerCase(Locale.ROOT).trim()));
        this.intentWords = intentWords.stream().map(s -> s.toLowerCase(Locale.ROOT).trim()).toList();
        this.maxItems = maxItems;
        this.maxRecipesPerItem = maxRecipesPerItem;
        Map<String, List<Material>> families = new LinkedHashMap<>();
        Set<String> exactNames = new HashSet<>();
        for (Material m : Material.values()) {
            // Legacy, non-item and air materials are skipped, so neither they nor families built
            // from them can match.
            if (m.isLegacy() || !m.isItem() || m.isAir()) {
                continue;
            }
            String key = m.getKey().getKey();
            exactNames.add(key);
            String[] parts = key.split("_");
            Set<String> words = new HashSet<>();
            for (String w : parts) {
                words.add(norm(w));
            }
            items.add(new Item(m, words, null));
            // A three-part key such as "dark_oak_planks" records the suffixes "planks" and
            // "oak_planks". One-part keys record none, because len must be less than the number of
            // parts.
            for (int len = 1; len <= 2 && len < parts.length; len++) {
                String suffix = String.join("_", Arrays.copyOfRange(parts, parts.length - len, parts.length));
                families.computeIfAbsent(suffix, k -> new ArrayList<>()).add(m);
            }
        }
        // Suffix families with at least three members that are not items themselves get an
        // entry with a representative material.
        for (Map.Entry<String, List<Material>> f : families.entrySet()) {
            // A suffix that is itself an item name is skipped because the real item already covers
            // it. A suffix shared by fewer than three members forms no family.
            if (f.getValue().size() >= 3 && !exactNames.contains(f.getKey())) {
                Material rep = f.getValue().getFirst();
                // The first preferred prefix that forms a family member replaces the default
                // representative, which is the first member in Material order. For example, a
                // "wool" family picks white_wool when it is a member.
                for (String prefer : List.of("white_", "oak_", "wooden_", "stone_", "iron_")) {
                    Material m = Material.matchMaterial(prefer + f.getKey());
                    if (m != null && f.getValue().contains(m)) {
                        rep = m;
                        break;
                    }
                }
                Set<String> words = new HashSet<>();
                for (String w : f.getKey().split("_")) {
                    words.add(norm(w));
                }
                items.add(new Item(rep, words, f.getKey().replace('_', ' ')
                        + " (example: " + pretty(rep) + "; other types use their own material/color)"));
            }
        }
    }

    /** Recipe info for recognized items/families in the question, or null if no craft intent/items. */
    String lookup(String question) {
        String q = " " + NON_WORD.matcher(question.toLowerCase(Locale.ROOT)).replaceAll(" ") + " ";
        boolean intent = false;
        for (String w : intentWords) {
            // The same rule as for keywords applies: a whole word, or a word start when the intent
            // word has five or more characters, so "craft" matches "crafting".
            if (q.contains(" " + w + " ") || (w.length() >= 5 && q.contains(" " + w))) {
                intent = true;
                break;
            }
        }
        if (!intent) {
            return null;
        }
        for (Map.Entry<String, String> a : aliases.entrySet()) {
            q = q.replace(" " + a.getKey() + " ", " " + a.getValue() + " ");
        }
        Set<String> qWords = new HashSet<>();
        // Question words are normalized the same way as item names, so "torches" and "torch"
        // compare equal.
        for (String w : q.trim().split(" ")) {
            if (!w.isEmpty()) {
                qWords.add(norm(w));
            }
        }
        List<Item> matched = new ArrayList<>();
        for (Item it : items) {
            // Every word of an item name must appear in the question, in any order, so "oak
            // planks" matches both oak_planks and the planks family.
            if (qWords.containsAll(it.words)) {
                matched.add(it);
            }
        }
        // Drop shorter names absorbed by longer matches (oak_planks dominates planks)
        matched.removeIf(a -> matched.stream().anyMatch(b ->
                b != a && b.words.size() > a.words.size() && b.words.containsAll(a.words)));
        // The most specific names come first, so longer matches are kept when maxItems cuts the
        // list.
        matched.sort((a, b) -> b.words.size() - a.words.size());
        StringBuilder out = new StringBuilder();
        int used = 0;
        for (Item it : matched) {
            // Items whose describe returns null do not use up a slot.
            if (used >= maxItems) {
                break;
            }
            String desc = describe(it.material, it.label);
            if (desc == null) {
                continue;
            }
            out.append(desc).append('\n');
            used++;
        }
        return out.isEmpty() ? null : out.toString().trim();
    }

    private String describe(Material m, String label) {
        List<Recipe> recipes = new ArrayList<>(Bukkit.getRecipesFor(new ItemStack(m)));
        // Shapeless recipes go last so they don't take the per-item slots first.
        recipes.sort(Comparator.comparingInt(r -> (r instanceof ShapelessRecipe) ? 1 : 0));
        String name = label != null ? label : pretty(m);
        // An item with no recipe still produces a line saying it cannot be crafted, and lookup
        // counts that line against maxItems.
        if (recipes.isEmpty()) {
            return name + ": cannot be crafted (no recipe on this server).";
        }
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Recipe r : recipes) {
            String line = format(r);
            if (line == null) {
                continue;
            }
            // Only recipes that format can render are counted. The post-increment lets exactly
            // maxRecipesPerItem lines through: with a limit of 2, recipes at n = 0 and 1 are
            // appended and the third one breaks.
            if (n++ >= maxRecipesPerItem) {
                break;
            }
            // Example: a result amount of 4 gives "oak planks (makes 4): ...".
            int amount = r.getResult().getAmount();
            sb.append(name)
                    .append(amount > 1 ? " (makes " + amount + ")" : "")
                    .append(": ").append(line).append('\n');
        }
        // Returns null when format cannot render any of the recipes.
        return sb.isEmpty() ? null : sb.toString().trim();
    }

    private String format(Recipe r) {
        if (r instanceof ShapedRecipe s) {
            Map<Character, RecipeChoice> map = s.getChoiceMap();
            List<String> rows = new ArrayList<>();
            for (String row : s.getShape()) {
                List<String> cells = new ArrayList<>();
                for (char c : row.toCharArray()) {
                    // Blank grid characters, and symbols with no ingredient mapped, print as
                    // "empty".
                    RecipeChoice ch = map.get(c);
                    cells.add(c == ' ' || ch == null ? "empty" : choice(ch));
                }
                rows.add("[" + String.join(", ", cells) + "]");
            }
            String[] shape = s.getShape();
            // Width comes from the first row and height from the row count, so a two-row shape of
            // three characters is "3x2".
            return "crafting table, shaped " + shape[0].length() + "x" + shape.length
                    + " grid, rows top to bottom: " + String.join(" ", rows);
        }
        if (r instanceof ShapelessRecipe s) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (RecipeChoice ch : s.getChoiceList()) {
                // Identical ingredient names are counted, so two of the same choice render as "2x
                // name", joined with " + " in first-seen order.
                counts.merge(choice(ch), 1, Integer::sum);
            }
            List<String> parts = new ArrayList<>();
            counts.forEach((k, v) -> parts.add(v > 1 ? v + "x " + k : k));
            return "crafting grid, shapeless (any position): " + String.join(" + ", parts);
        }
        if (r instanceof CookingRecipe<?> c) {
            // The station is chosen by recipe type, as servers hand out subclasses. Any other
            // cooking recipe type is reported as a furnace.
            String station = switch (r) {
                case BlastingRecipe b -> "blast furnace";
                case SmokingRecipe s -> "smoker";
                case CampfireRecipe f -> "campfire";
                default -> "furnace";
            };
            return "smelt " + choice(c.getInputChoice()) + " in a " + station;
        }
        if (r instanceof StonecuttingRecipe s) {
            return "stonecutter from " + choice(s.getInputChoice());
        }
        if (r instanceof SmithingTransformRecipe s) {
            return "smithing table: template " + choice(s.getTemplate())
                    + " + base " + choice(s.getBase()) + " + " + choice(s.getAddition());
        }
        // Other recipe types yield null, and describe skips them.
        return null;
    }

    private static String choice(RecipeChoice ch) {
        if (ch == null) {
            return "empty";
        }
        List<Material> mats = new ArrayList<>();
        if (ch instanceof RecipeChoice.MaterialChoice mc) {
            mats.addAll(mc.getChoices());
        } else if (ch instanceof RecipeChoice.ExactChoice ec) {
            // ExactChoice items are reduced to their material types, so only the item type is
            // named.
            ec.getChoices().forEach(i -> mats.add(i.getType()));
        }
        if (mats.isEmpty()) {
            // Any other RecipeChoice kind, or a choice with no materials, prints "?".
            return "?";
        }
        if (mats.size() == 1) {
            return pretty(mats.getFirst());
        }
        // Example: oak_planks and birch_planks share "planks", giving "any planks"; a shared
        // multi-word suffix keeps its words in order.
        String common = commonSuffix(mats);
        if (common != null) {
            return "any " + common;
        }
        // Without a shared suffix, up to three materials are listed with "or"; with more, the
        // first two are shown followed by "and similar".
        if (mats.size() <= 3) {
            return String.join(" or ", mats.stream().map(RecipeLookup::pretty).toList());
        }
        return "any of " + pretty(mats.getFirst()) + ", " + pretty(mats.get(1)) + " and similar";
    }

    private static String commonSuffix(Collection<Material> mats) {
        List<String[]> parts = mats.stream().map(m -> m.getKey().getKey().split("_")).toList();
        // The scan stops at the shortest key, so the suffix is never longer than the shortest
        // name.
        int min = parts.stream().mapToInt(p -> p.length).min().orElse(0);
        List<String> suffix = new ArrayList<>();
        for (int i = 1; i <= min; i++) {
            // Words are compared from the end backward, and addFirst keeps them in reading order.
            String w = parts.getFirst()[parts.getFirst().length - i];
            int idx = i;
            if (parts.stream().allMatch(p -> p[p.length - idx].equals(w))) {
                suffix.addFirst(w);
            } else {
                break;
            }
        }
        return suffix.isEmpty() ? null : String.join(" ", suffix);
    }

    static String pretty(Material m) {
        return m.getKey().getKey().replace('_', ' ');
    }

    private static String norm(String w) {
        // Examples: "torches" becomes "torch", "boxes" becomes "box" and "planks" becomes "plank",
        // while "glass" keeps its double s and words of three characters or fewer are unchanged.
        if (w.length() > 4 && (w.endsWith("ches") || w.endsWith("shes") || w.endsWith("xes"))) {
            return w.substring(0, w.length() - 2);
        }
        if (w.length() > 3 && w.endsWith("s") && !w.endsWith("ss")) {
            return w.substring(0, w.length() - 1);
        }
        return w;
    }
}
