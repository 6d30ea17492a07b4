/*
 * Checks the server context the plugin would send, read back through the "askai context" console
 * command on a server started with the floodgate and PlaceholderAPI plugins. Each test starts a
 * server with config changes, moves players through console lines, and matches expected fragments
 * of the returned context.
 */
package dev.lorenzo.askai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The live context, with the Floodgate and PlaceholderAPI stand-ins present (their lookup is cached per JVM). */
class ContextTest {
    /**
     * A new instance per test; start() starts it and tearDown closes it.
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

    private void start(Map<String, Object> changes) throws Exception {
        ts.start(changes, "floodgate", "PlaceholderAPI");
    }

    private String context(String player, String question) throws InterruptedException {
        // Cleared first, so await returns this command's reply and not one from an earlier call.
        ts.out.clear();
        ts.run("as " + player + " askai context " + question);
        // The whole context comes back as one printed entry, the one holding this header, so
        // callers search it as a single string.
        return ts.await("Server data sent to the AI:");
    }

    @Test
    void everySectionDescribesTheAskingPlayerAndTheServer() throws Exception {
        // Mode "always" sends every section whatever the question. Of the two placeholders only
        // the first resolves here, and the last assertion checks that the other leaves no trace.
        start(Map.of("context.mode", "always", "context.max-chars", 10000, "context.placeholders",
                List.of("%player_name% is in %player_world%", "%vault_eco_balance%")));
        // The setup, traced: bob dies once, then stands at 0.5 64 0.5 facing yaw 180 toward the
        // zombie 5 blocks away, with a cow within 24 blocks. alex at x 37.5 is 37 blocks east,
        // which the context reports as "about 40".
        ts.run("join alex op", "join bob bedrock iOS", "op bob", "kill bob", "give bob iron_pickaxe",
                "give bob torch 16", "tp bob 0.5 64 0.5 180 0", "summon zombie 0.5 64 -4.5", "summon cow 3 64 3",
                "tp alex 37.5 64 0.5", "advancement grant bob only story/root");
        String c = context("bob", "where am I");
        for (String part : List.of("ASKING PLAYER (bob): plays on Bedrock Edition on iOS (via Geyser) - give Bedrock",
                "deaths 1, mob kills 0", "is a server operator. Extra: bob is in world.",
                "ASKING PLAYER INVENTORY: armor none; iron pickaxe, 16 torch.",
                "ASKING PLAYER SURROUNDINGS: looking at zombie, health 20 (5 blocks away); hostile mobs within 24"
                        + " blocks: 1 zombie; other mobs within 24 blocks: 1 cow; light level here 15",
                "ASKING PLAYER'S LAST DEATH: in overworld at x=0 y=64 z=0, about 0 min ago",
                "ASKING PLAYER ADVANCEMENTS: 1/7 done; natural next goals: Stone Age (Mine Stone with your new Pickaxe).",
                "SERVER: Paper, Minecraft Java 1.21.4, 2/20 players online (1 on Bedrock), TPS 20.0",
                "WORLD (overworld): day 0, ", "keep inventory on death OFF",
                "OTHER PLAYERS ONLINE (1): alex (overworld, survival, playtime 0h 0m, joined ",
                "DISTANCE FROM ASKING PLAYER (nearest first; exact coordinates are private, never guess them): "
                        + "alex about 40 blocks to the east.",
                "COMMANDS THE ASKING PLAYER CAN USE ON THIS SERVER", "all: /advancement, /ask, /askai, /askall, /give",
                "SERVER PLUGINS (features): floodgate (Lets Bedrock players join through Geyser (stand-in)); PlaceholderAPI",
                "RECENT SERVER EVENTS: just now: alex joined for the FIRST time")) {
            // The failure message prints the whole context, to show what was sent.
            assertTrue(c.contains(part), part + " missing from:\n" + c);
        }
        assertFalse(c.contains("vault"));
    }

    @Test
    void smartModeSendsTheSectionsAQuestionNamesButNotOnesTurnedOffOrHiddenPlayers() throws Exception {
        // No context.mode is given, so the smart default picks sections from the question's words;
        // inventory and knowledge are switched off.
        start(Map.of("context.inventory", false, "context.knowledge", false));
        ts.run("join alex op", "join bob", "join carl");
        String c = context("alex", "what do I have in my inventory at night");
        // The inventory is asked for but switched off, "night" brings in the world section, and
        // the server section is not named.
        assertTrue(c.contains("WORLD (overworld)") && !c.contains("INVENTORY") && !c.contains("SERVER:"));
        c = context("alex", "is Bob building something");
        assertTrue(c.contains("OTHER PLAYERS ONLINE (2): bob (") && c.contains("DISTANCE FROM ASKING PLAYER"));
        assertFalse(c.contains("WORLD ("));
        // askai.hidden removes bob from the player list and from every mention.
        ts.run("perm bob askai.hidden true");
        c = context("alex", "who is online");
        assertTrue(c.contains("OTHER PLAYERS ONLINE (1): carl (") && !c.contains("bob"));
        // config rebuilds config.yml from the bundled default, so this also turns inventory and
        // knowledge back on; after reload only max-chars 300 differs.
        ts.config(Map.of("context.max-chars", 300));
        ts.run("as alex askai reload");
        c = context("alex", "who is online at night");
        // At 300 characters the context is cut and ends with the omission note, and the world
        // section no longer fits.
        assertTrue(c.endsWith("(more data omitted)") && !c.contains("WORLD ("), c);
    }

    @Test
    void theEventLogKeepsItsNewestEntriesButNeverFewerThanFiveAndSkipsHiddenPlayers() throws Exception {
        // A log size of 2 is below the floor of five, so five entries are kept.
        start(Map.of("context.event-log-size", 2));
        // dave joins before he is hidden, so his join is logged but his quit is not. Of the six
        // events left, keeping the newest five drops alex's join.
        ts.run("join alex op", "join bob", "join carl", "join dave", "perm dave askai.hidden true", "quit dave",
                "quit carl", "quit bob");
        String events = context("alex", "what happened recently");
        assertTrue(events.endsWith("RECENT SERVER EVENTS: just now: bob joined for the FIRST time (new player);"
                + " just now: carl joined for the FIRST time (new player); just now: dave joined for the FIRST time"
                + " (new player); just now: carl left; just now: bob left"), events);
        // Splitting on "just now" gives one more piece than there are entries.
        assertEquals(5, events.split("just now").length - 1);
    }
}
