/*
 * Runs the full plugin on the test server. Each test writes config.yml with its changes, starts
 * the server, issues console lines such as "join", "as <player> /ask ..." and "perm", and waits
 * for printed lines addressed "[to name]". Provider traffic goes to the local HTTP endpoints,
 * whose default reply echoes the last message, so the answers and the recorded requests show what
 * the plugin asked and of which provider. Later tests cover the admin subcommands, provider
 * fallback, routing, the event log, knowledge, and per-player state across quits.
 */
package dev.lorenzo.askai;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One test per job of the plugin, run as the stand-in server runs it, then the limits of /ask. */
class JobsTest {
    /**
     * A fresh server folder and HTTP server for each test.
     */
    private TestServer ts;

    @BeforeEach
    void setUp() throws Exception {
        ts = new TestServer();
    }

    @AfterEach
    void tearDown() throws Exception {
        ts.close();
    }

    @Test
    void startWritesTheDefaultFilesButKeepsAnAdminsCopy() throws Exception {
        // The admin's knowledge.txt exists before start, and start(null) writes no config.yml, so
        // the plugin must create that file itself.
        Path data = ts.dir.resolve("plugins/AskAI");
        Files.createDirectories(data);
        Files.writeString(data.resolve("knowledge.txt"), "#always\nOur own notes.");
        ts.start(null);
        try (InputStream in = AskAI.class.getResourceAsStream("/config.yml")) {
            // The created config.yml must match the bundled resource exactly, while the existing
            // knowledge.txt stays untouched.
            assertEquals(new String(in.readAllBytes(), UTF_8), Files.readString(data.resolve("config.yml")));
        }
        assertEquals("#always\nOur own notes.", Files.readString(data.resolve("knowledge.txt")));
    }

    @Test
    void withoutAKeyTheStartWarnsAndAskSaysSo() throws Exception {
        // The key names an environment variable that is expected to be unset, so the only provider
        // has no key.
        ts.start(Map.of("providers", List.of(Map.of("name", "spare", "base-url", ts.url("spare"),
                "key", "env:ASKAI_TEST_UNSET_KEY", "model", "m"))));
        ts.await("Provider 'spare' has no usable key");
        ts.await("No provider with an API key in config.yml");
        ts.run("join bob", "as bob /ask hello?");
        ts.await("[to bob] [AskAI] The AI isn't set up yet: no provider has an API key.");
        // The question is refused before any HTTP call is made.
        assertTrue(ts.requests.isEmpty());
    }

    @Test
    void askAnswersPrivatelyInCleanTextAndRemembersTheConversation() throws Exception {
        // The reply wraps the question in markdown, so the chat line shows the cleaning and the
        // second request shows what the history kept.
        ts.replies.put("main", q -> TestServer.Reply.answer("**Torch**: `stick` + coal (" + TestServer.last(q) + ")"));
        // A cooldown of zero, so the follow-up is not refused.
        ts.start(Map.of("limits.cooldown-seconds", 0));
        ts.run("join alex", "join bob", "as alex /ask how do I make a torch?");
        ts.await("[to alex] [AskAI] Torch: stick + coal (how do I make a torch?)");
        // /ai reaches the same command as /ask.
        ts.run("as alex /ai and a lantern?");
        ts.await("[to alex] [AskAI] Torch: stick + coal (and a lantern?)");
        assertFalse(ts.saw("[to bob] [AskAI] Torch"));
        String second = ts.requests.get(1).getAsJsonArray("messages").toString();
        // The history holds the raw answer with its markdown, not the cleaned chat text.
        assertTrue(second.contains("how do I make a torch?") && second.contains("**Torch**: `stick` + coal"));
        ts.run("as alex /ask");
        ts.await("[to alex] [AskAI] Usage: /ask <question>");
    }

    @Test
    void askRefusesWithTheMessageOfEachLimitAndBypassSkipsOnlyCooldownAndDailyLimit() throws Exception {
        // Keeps bob's first accepted question running until it is released, so the per-player and
        // global limits show.
        CountDownLatch hold = new CountDownLatch(1);
        ts.replies.put("main", q -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return TestServer.Reply.answer("done: " + TestServer.last(q));
        });
        ts.start(Map.of("limits.max-question-length", 10, "limits.max-concurrent", 1, "limits.daily-limit", 2,
                "limits.cooldown-seconds", 1));
        // Traced: the 11-character question is too long; the padded one trims to 10 and is
        // accepted; "again" is refused while that one runs; carl finds the single slot taken.
        ts.run("join bob", "join carl", "as bob /ask 0123456789x", "as bob /ask   0123456789   ",
                "as bob /ask again", "as carl /ask hi");
        ts.await("[to bob] [AskAI] That question is too long (at most 10 characters).");
        ts.await("[to bob] [AskAI] Thinking...");
        ts.await("[to bob] [AskAI] Wait for the answer to your last question first.");
        ts.await("[to carl] [AskAI] The AI is busy right now");
        hold.countDown();
        // The answer echoes the trimmed question.
        ts.await("[to bob] [AskAI] done: 0123456789");
        // Under a second left of a 1 s cooldown still reads 1 s, never 0 s.
        ts.run("as bob /ask again");
        ts.await("[to bob] [AskAI] Wait 1s before asking again.");
        // Waits just past the 1 s cooldown; this is bob's second request of the day.
        Thread.sleep(1100);
        ts.run("as bob /ask second");
        ts.await("[to bob] [AskAI] done: second");
        Thread.sleep(1100);
        // The cooldown has passed again, so the third question meets the daily limit of 2.
        ts.run("as bob /ask third", "as bob /ask 0123456789x");
        ts.await("[to bob] [AskAI] You have asked your 2 questions for today.");
        // Cleared, so the later "too long" check can only match a reply given under bypass.
        ts.out.clear();
        // With bypass the long question is still refused for its length, while the third is
        // answered despite the daily limit.
        ts.run("perm bob askai.bypass true", "as bob /ask 0123456789x", "as bob /ask third");
        ts.await("[to bob] [AskAI] done: third");
        assertTrue(ts.saw("too long"));
        // Only the first, the second and the bypassed third reached a provider.
        assertEquals(3, ts.requests.size());
    }

    @Test
    void theDailyCountStartsAgainOnANewDay() throws Exception {
        ts.start(Map.of("limits.daily-limit", 1, "limits.cooldown-seconds", 0));
        ts.run("join bob", "as bob /ask one");
        ts.await("echo: one");
        ts.run("as bob /ask two");
        ts.await("You have asked your 1 questions for today.");
        // Reflection moves the plugin's private counting day to yesterday, so the test depends on
        // that field's name and type.
        var countDay = AskAI.class.getDeclaredField("countDay");
        countDay.setAccessible(true);
        countDay.set(Bukkit.getPluginManager().getPlugin("AskAI"), LocalDate.now().minusDays(1));
        // The next ask sees a new day, so the count starts again and the question is answered.
        ts.run("as bob /ask three");
        ts.await("echo: three");
    }

    @Test
    void askallBroadcastsTheQuestionAndTheAnswer() throws Exception {
        ts.start(Map.of());
        // bob is not an operator and may not use /askall, so only alex's question reaches a
        // provider.
        ts.run("join alex op", "join bob", "as alex /askall is it day?", "as bob /askall me too");
        ts.await("[to bob] [AskAI] alex asks: is it day?");
        ts.await("[to bob] [AskAI] echo: is it day?");
        ts.await("[to bob] Unknown or incomplete command");
        assertEquals(1, ts.requests.size());
    }

    @Test
    void aChatLineWithThePrefixIsAskedInsteadOfSent() throws Exception {
        ts.start(Map.of("chat-trigger.enabled", true));
        // The prefix is removed before asking; a line without it goes to chat as usual, and the
        // bare prefix gives the usage text.
        ts.run("join bob", "chat bob ?? what time is it", "chat bob hello", "chat bob ??");
        ts.await("[to bob] [AskAI] echo: what time is it");
        ts.await("<bob> hello");
        ts.await("[to bob] [AskAI] Usage:");
        // The bare prefix line must not reach public chat either.
        assertFalse(ts.saw("<bob> ??"));
    }

    @Test
    void resetForgetsTheConversation() throws Exception {
        ts.start(Map.of("limits.cooldown-seconds", 0));
        ts.run("join bob", "as bob /ask torch");
        ts.await("echo: torch");
        // The second request must not carry the first exchange.
        ts.run("as bob /askai reset", "as bob /ask lantern");
        ts.await("[to bob] [AskAI] Your conversation with the AI was forgotten.");
        ts.await("echo: lantern");
        assertFalse(ts.requests.get(1).toString().contains("torch"));
    }

    @Test
    void reloadRereadsTheConfigAndKeepsHistoryAndCounters() throws Exception {
        ts.start(Map.of());
        ts.run("join alex op", "as alex /ask torch");
        ts.await("echo: torch");
        // Only the answer template changes; its angle-bracket tags are not printed, and <answer>
        // takes the reply text.
        ts.config(Map.of("messages.answer", "<gold>AI says <answer></gold>"));
        ts.run("as alex askai reload", "as alex /ask second");
        ts.await("[to alex] [AskAI] config.yml reloaded.");
        ts.await("[to alex] [AskAI] AI says echo: second");
        // The history survives the reload, and the status count still includes the request made
        // before it.
        assertTrue(ts.requests.get(1).toString().contains("torch"));
        ts.run("as alex askai status");
        ts.await("Requests today: 2");
    }

    @Test
    void statusShowsProvidersReadyOrSkippedWithTheirLastError() throws Exception {
        // main rate-limits with Retry-After 120, so the question moves to backup and main cools
        // for about two minutes.
        ts.replies.put("main", q -> new TestServer.Reply(429, "{\"error\":{\"message\":\"slow down\"}}",
                Map.of("Retry-After", "120")));
        ts.start(Map.of("providers", List.of(ts.provider("main"), ts.provider("backup"))));
        ts.run("join alex op", "join bob", "as alex /ask hi");
        ts.await("[to alex] [AskAI] echo: hi");
        ts.run("as alex askai status", "as bob askai status");
        ts.await("[to alex] [AskAI] Requests today: 1 | running now: 0");
        // The seconds left may read anywhere from 110 to 129, depending on the time elapsed, hence
        // the regex; main answered nothing.
        assertTrue(ts.await("1. main (m) - skipped for ").matches(".*skipped for 1[12]\\ds - answered 0"));
        ts.await("last error: HTTP 429: slow down");
        ts.await("2. backup (m) - ready - answered 1");
        // Status needs a permission that bob lacks.
        ts.await("[to bob] Unknown or incomplete command");
    }

    @Test
    void contextShowsTheLiveDataAQuestionWouldSend() throws Exception {
        ts.start(Map.of());
        ts.run("join alex op", "give alex torch 16", "as alex askai context what is in my inventory");
        String data = ts.await("[to alex] [AskAI] Server data sent to the AI:");
        assertTrue(data.contains("ASKING PLAYER INVENTORY: armor none; 16 torch."));
        // context only shows the data; it sends nothing to a provider.
        assertTrue(ts.requests.isEmpty());
    }

    @Test
    void routeShowsTheLevelTheScoreAndTheProviderOrder() throws Exception {
        // The level lists put fast first for simple questions and smart first for complex ones;
        // the other provider follows as fallback.
        ts.start(Map.of("providers", List.of(ts.provider("fast"), ts.provider("smart")),
                "routing.simple", List.of("fast"), "routing.complex", List.of("smart")));
        ts.run("join alex op", "as alex askai route how do I craft a torch",
                "as alex askai route explain why redstone clocks break, and compare them");
        // The recipe that was found brings the first question's score to -3, below the 2 needed;
        // the second gets 5 from three words and a topic.
        ts.await("Level: simple (score -3, needs 2) -> fast -> smart");
        ts.await("Why: exact recipe available");
        ts.await("Level: COMPLEX (score 5, needs 2) -> smart -> fast");
        ts.await("Why: \"explain\", \"why\", \"compare\", topic \"redstone\"");
    }

    @Test
    void recipeShowsTheRecipeDataAQuestionWouldSend() throws Exception {
        ts.start(Map.of());
        ts.run("join alex op", "as alex askai recipe how do I craft a torch",
                "as alex askai recipe how do I smelt an iron ingot", "as alex askai recipe can I craft bedrock");
        ts.await("torch (makes 4): crafting table, shaped 1x2 grid, rows top to bottom: [coal or charcoal] [stick]");
        // Both smelting recipes come back in one printed entry, one per line.
        ts.await("iron ingot: smelt raw iron in a furnace\niron ingot: smelt raw iron in a blast furnace");
        ts.await("bedrock: cannot be crafted (no recipe on this server).");
    }

    @Test
    void aFailingProviderIsSkippedAndTheNextAnswersUntilNoneCan() throws Exception {
        // main fails with 500 and goes into cooldown, and backup answers.
        ts.replies.put("main", q -> new TestServer.Reply(500, "{\"error\":{\"message\":\"down\"}}", Map.of()));
        ts.start(Map.of("providers", List.of(ts.provider("main"), ts.provider("backup")),
                "limits.cooldown-seconds", 0));
        ts.await("AskAI ready with 2 provider(s): main (m) -> backup (m)");
        ts.run("join bob", "as bob /ask one");
        ts.await("[to bob] [AskAI] echo: one");
        // Now backup also refuses the key. main is still cooling, so only backup is tried and the
        // player sees the key message.
        ts.replies.put("backup", q -> new TestServer.Reply(401, "{\"error\":{\"message\":\"bad key\"}}", Map.of()));
        ts.run("as bob /ask two");
        ts.await("[to bob] [AskAI] No answer this time: the AI refused the API key (tell an admin).");
        // Three requests: main and backup for the first question, and backup alone for the second.
        assertEquals(List.of("main", "backup", "backup"),
                ts.requests.stream().map(r -> r.get("provider").getAsString()).toList());
    }

    @Test
    void complexQuestionsGoToTheComplexProvidersWithTheExtraPrompt() throws Exception {
        ts.start(Map.of("providers", List.of(ts.provider("fast"), ts.provider("smart")),
                "routing.simple", List.of("fast"), "routing.complex", List.of("smart"),
                "routing.complex-extra-prompt", "Think it through.", "limits.cooldown-seconds", 0));
        // "explain", "why" and "redstone" make this question complex, so it goes to smart with the
        // extra prompt.
        ts.run("join bob", "as bob /ask explain why my redstone farm breaks");
        ts.await("echo: explain why");
        // The reset keeps the first exchange out of the second request, so its routing and prompt
        // depend only on "is it day".
        ts.run("as bob /askai reset", "as bob /ask is it day");
        ts.await("echo: is it day");
        assertEquals("smart", ts.requests.get(0).get("provider").getAsString());
        assertTrue(ts.requests.get(0).toString().contains("Think it through."));
        assertEquals("fast", ts.requests.get(1).get("provider").getAsString());
        assertFalse(ts.requests.get(1).toString().contains("Think it through."));
    }

    @Test
    void theEventLogFeedsRecentServerEvents() throws Exception {
        ts.start(Map.of("context.log-chat", true));
        // bob rejoins after quitting, so his second join is not marked as a first time; of the two
        // grants, only the Stone Age one appears in the expected events.
        ts.run("join alex op", "join bob", "quit bob", "join bob", "kill bob",
                "advancement grant bob only story/root", "advancement grant bob only story/mine_stone");
        // 130 characters of chat, logged as the first 120 plus "...".
        ts.run("chat bob " + "x".repeat(130));
        // Waits for the chat to be processed before reading the log.
        ts.await("<bob> xxx");
        ts.run("as alex askai context what happened recently");
        String events = ts.await("RECENT SERVER EVENTS: ");
        assertTrue(events.contains("alex joined for the FIRST time (new player); just now: bob joined for the FIRST"
                + " time (new player); just now: bob left; just now: bob joined; just now: bob was killed;"
                + " just now: bob got the advancement [Stone Age]; just now: <bob> " + "x".repeat(120) + "..."));
    }

    @Test
    void knowledgeSectionsComeFirstWholeWhenSmallAndByMatchWhenLarge() throws Exception {
        Path data = ts.dir.resolve("plugins/AskAI");
        Files.createDirectories(data);
        // Three sections, the first marked "always".
        Files.writeString(data.resolve("knowledge.txt"), "#always\nBe kind.\n#Shops\nShops are at spawn.\n"
                + "#Nether\nThe nether hub is at 0 0.");
        ts.start(Map.of());
        ts.run("join alex op", "as alex askai context where are the shops");
        // The file is small enough for the default budget, so every section goes in, in file
        // order, ahead of the player section.
        ts.await("SERVER INFO WRITTEN BY THE ADMINS (trust this): [always] Be kind.\n[Shops] Shops are at spawn.\n"
                + "[Nether] The nether hub is at 0 0.\nASKING PLAYER (alex)");
        ts.out.clear();
        // With a 60-character budget Nether is dropped, while Shops, which matches "shops", stays.
        ts.config(Map.of("context.knowledge-max-chars", 60));
        ts.run("as alex askai reload", "as alex askai context where are the shops");
        ts.await("(trust this): [always] Be kind.\n[Shops] Shops are at spawn.\nASKING PLAYER (alex)");
    }

    @Test
    void quittingForgetsConversationAndCooldownButNotTheDailyCount() throws Exception {
        // The cooldown is left at its configured default; melon is asked right after the rejoin
        // and must still be answered.
        ts.start(Map.of("limits.daily-limit", 2));
        ts.run("join bob", "as bob /ask pumpkin");
        ts.await("echo: pumpkin");
        ts.run("quit bob", "join bob", "as bob /ask melon");
        ts.await("echo: melon");
        // The second request lacks the first question, because the history went with the quit.
        assertFalse(ts.requests.get(1).toString().contains("pumpkin"));
        ts.run("quit bob", "join bob", "as bob /ask carrot");
        // The third question hits the limit of 2 despite two quits, because the count is kept.
        ts.await("[to bob] [AskAI] You have asked your 2 questions for today.");
    }

    @Test
    void aBedrockPlayerWithoutFloodgateIsKnownByTheUuidRule() throws Exception {
        ts.start(Map.of());
        // No floodgate plugin is started, so Bedrock is detected from the player's UUID, and no
        // device is named.
        ts.run("join bob bedrock Android", "op bob", "as bob askai context hello");
        ts.await("ASKING PLAYER (bob): plays on Bedrock Edition (via Geyser) - give Bedrock controls");
    }
}
