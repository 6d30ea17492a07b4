/*
 * Checks the rules behind the answers in isolation: chat cleaning, Complexity scoring,
 * RecipeLookup, Knowledge selection and memory trimming. One server runs for the whole class, with
 * one turn of memory and no cooldown. Only the memory test uses it; the others call the classes
 * directly.
 */
package dev.lorenzo.askai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the answers rest on: chat cleaning, scoring, recipes, knowledge and memory. */
class RulesTest {
    private static TestServer ts;

    @BeforeAll
    static void start() throws Exception {
        // memory.turns 1 keeps just the latest exchange, and cooldown 0 lets three asks run back
        // to back.
        ts = new TestServer().start(Map.of("memory.turns", 1, "limits.cooldown-seconds", 0));
    }

    @AfterAll
    static void stop() throws Exception {
        ts.close();
    }

    @Test
    void cleanForChatStripsMarkdownThatChatCannotShow() {
        // Heading marks, bold, underline and code backticks are removed, and "-" and "*" items
        // become bullets. CRLF line ends and runs of blank lines collapse to one blank line, while
        // "$1" and the backslash stay as written.
        assertEquals("Use a torch and $1 \\ coal\n\u2022 stick\n\u2022 coal\n\nTip: code",
                AskAI.cleanForChat("## Use a **torch** and __$1 \\__ `coal`\n- stick\n * coal\r\n\n\n\nTip: ```code```"));
    }

    @Test
    void complexityAddsCappedPointsAndCountsRecipeDataAgainst() {
        Complexity c = new Complexity(List.of("explain", "calculate", "why", "compare"),
                List.of("redstone", "hopper", "piston"), 6, 9, 2);
        // Three matched words give a score of 4 and a complex result; "calculated" counts as
        // "calculate", but "whys" does not count as "why".
        assertEquals(new Complexity.Result(4, true, List.of("\"explain\"", "\"calculate\"", "\"why\"")),
                c.score("explain why calculated", false, false));
        assertEquals(0, c.score("whys", false, false).score());
        // Six words count as long, and each of the three topics adds a reason, yet the score is 3.
        assertEquals(List.of("long (6 words)", "topic \"redstone\"", "topic \"hopper\"", "topic \"piston\""),
                c.score("redstone hopper piston in my base", false, false).reasons());
        assertEquals(3, c.score("redstone hopper piston in my base", false, false).score());
        assertEquals(4, c.score("is 2+2 = 4? or 5?", false, false).score());
        // Nine words give "very long" and a score of 2, which is complex; the results with 1 and
        // -1 below are not.
        assertEquals(new Complexity.Result(2, true, List.of("very long (9 words)")),
                c.score("a b c d e f g h i", false, false));
        assertEquals(new Complexity.Result(1, false, List.of("short follow-up")), c.score("and then", false, true));
        // An exact recipe lowers the score: "why" plus the recipe gives -1.
        assertEquals(new Complexity.Result(-1, false, List.of("\"why\"", "exact recipe available")),
                c.score("why a torch", true, false));
    }

    @Test
    void recipeLookupNeedsIntentAndFollowsAliasesFamiliesAndCaps() {
        // workbench resolves through bench to crafting table.
        RecipeLookup r = new RecipeLookup(Map.of("workbench", "bench", "bench", "crafting table"),
                List.of("craft", "make"), 2, 1);
        // With no intent word there is no lookup.
        assertNull(r.lookup("what is a torch"));
        assertTrue(r.lookup("crafting a workbench").startsWith("crafting table: crafting table, shaped 2x2 grid,"
                + " rows top to bottom: [any planks, any planks] [any planks, any planks]"));
        // Plain "planks" answers with the oak example, while a named wood gets its own recipe.
        assertEquals("planks (example: oak planks; other types use their own material/color) (makes 4): "
                + "crafting grid, shapeless (any position): oak log", r.lookup("make planks"));
        assertTrue(r.lookup("make birch planks").startsWith("birch planks (makes 4): "));
        // Three items are asked for; with these caps, two recipes come back and bread is left out.
        assertEquals("stick (makes 4): crafting table, shaped 1x2 grid, rows top to bottom: [any planks] [any planks]\n"
                + "torch (makes 4): crafting table, shaped 1x2 grid, rows top to bottom: [coal or charcoal] [stick]",
                r.lookup("make a torch, a stick and bread"));
        assertEquals("stone slab (makes 6): crafting table, shaped 3x1 grid, rows top to bottom: [stone, stone, stone]",
                r.lookup("make a stone slab"));
    }

    @Test
    void knowledgeKeepsSectionsInFileOrderWithinItsBudget(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("knowledge.txt");
        // The "//" line is dropped, text before the first heading goes under [general], "##Nether"
        // reads as Nether, and the empty section is left out.
        Files.writeString(file, "// not sent\nIntro line.\n#Always tips\nBe kind.\n##Nether\nHub at 0 0.\n"
                + "#Enchanting\nTables need books.\n#Empty\n");
        // Counting each line plus a newline, the four lines cost 22+23+21+32 = 98, so a budget of
        // 98 fits them all.
        assertEquals("[general] Intro line.\n[Always tips] Be kind.\n[Nether] Hub at 0 0.\n[Enchanting] Tables need books.",
                new Knowledge(file, 98).forQuestion("hello"));
        // At 97 one line must go: Nether, which the question does not match, is dropped, while
        // Enchanting stays.
        assertEquals("[general] Intro line.\n[Always tips] Be kind.\n[Enchanting] Tables need books.",
                new Knowledge(file, 97).forQuestion("how do I enchant"));
        // At 76 the first two lines cost 45, and adding Enchanting would make 77, so it is left
        // out.
        assertEquals("[general] Intro line.\n[Always tips] Be kind.", new Knowledge(file, 76).forQuestion("enchant"));
        // A missing file gives null, not an empty string.
        assertNull(new Knowledge(dir.resolve("missing.txt"), 100).forQuestion("hello"));
    }

    @Test
    void memoryKeepsOnlyTheNewestTurns() throws Exception {
        ts.run("join bob", "as bob /ask pumpkin");
        ts.await("echo: pumpkin");
        ts.run("as bob /ask melon");
        ts.await("echo: melon");
        ts.run("as bob /ask carrot");
        ts.await("echo: carrot");
        // The third request keeps one turn, so it carries only the melon exchange.
        String third = ts.requests.get(2).toString();
        assertTrue(third.contains("echo: melon"));
        assertFalse(third.contains("pumpkin"));
    }
}
