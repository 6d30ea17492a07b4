/*
 * Tests AiClient on its own, without the game server, against the HTTP endpoints of a TestServer.
 * That server records each request body with its provider name and answers through a reply
 * function per provider, or by default with "echo: " plus the last message. Failure cases build a
 * fresh client each time, so no cooldown carries over, then take the AiException out of the failed
 * future and check its reason key, message and the provider's cooldown. Other tests check provider
 * order, fallback past bad answers, salvage of leaked reasoning and the fields added to the
 * request body.
 */
package dev.lorenzo.askai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** AiClient against providers on 127.0.0.1: reasons, cooldowns, fallback and answer checks. */
class AiClientTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own HTTP server, which
     * tearDown closes.
     */
    private final TestServer ts = new TestServer();
    /**
     * Collects the client's log lines through log::add; the list is thread-safe because replies
     * may complete on other threads.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private static final List<JsonObject> ASK = List.of(AiClient.message("user", "hi"));

    /**
     * The ts initializer can throw IOException, and Java requires every constructor to declare the
     * checked exceptions that instance initializers throw.
     */
    AiClientTest() throws Exception {
    }

    @AfterEach
    void tearDown() throws Exception {
        ts.close();
    }

    private AiClient client(String... names) {
        // Each provider's base URL ends in its own name, which TestServer reads as the first path
        // segment to pick the reply and tag the request. With these constructor numbers the tests
        // expect cooldowns of 60 s for rate limits, 20 s for overloaded and unexpected, and 600 s
        // for key and config errors.
        return new AiClient(Arrays.stream(names).map(n -> new AiClient.Provider(n, ts.url(n), "k", "m", 100, "", false))
                .toList(), 0.7, 1, 60, 20, 600, log::add);
    }

    private void reply(String provider, int status, String body, Map<String, String> headers) {
        ts.replies.put(provider, q -> new TestServer.Reply(status, body, headers));
    }

    private static AiClient.AiException failure(CompletableFuture<?> f) {
        // join wraps the failure in a CompletionException; its cause must be an AiException, or
        // the cast fails the test.
        return (AiClient.AiException) assertThrows(CompletionException.class, f::join).getCause();
    }

    @Test
    void eachFailureHasItsReasonAndItsCooldown() {
        // Each value reads "<reasonKey> <seconds left>". For example, HTTP 429 must give
        // rate-limited with 60 s, while 418, which has no reason of its own, counts as unexpected
        // with 20 s.
        Map<Integer, String> reasons = Map.of(401, "invalid-key 600", 403, "invalid-key 600", 402, "no-balance 600",
                429, "rate-limited 60", 400, "bad-config 600", 404, "bad-config 600", 422, "bad-config 600",
                503, "overloaded 20", 418, "unexpected 20");
        reasons.forEach((status, expected) -> {
            reply("a", status, "{}", Map.of());
            AiClient c = client("a");
            AiClient.AiException e = failure(c.chat(ASK));
            assertEquals(expected, e.reasonKey + " " + c.providers.getFirst().cooldownLeftSec(), "HTTP " + status);
        });
        // Holds the reply 1.5 s, so that with the client settings used here the call must end as
        // "timeout".
        ts.replies.put("a", q -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return TestServer.Reply.answer("late");
        });
        assertEquals("timeout", failure(client("a").chat(ASK)).reasonKey);
        // Nothing is expected to listen on port 1, so the connection itself fails and the reason
        // must be "network".
        AiClient closed = new AiClient(List.of(new AiClient.Provider("x", "http://127.0.0.1:1", "k", "m", 1, "", false)),
                0.7, 1, 60, 20, 600, log::add);
        assertEquals("network", failure(closed.chat(ASK)).reasonKey);
    }

    @Test
    void retryAfterSetsTheRateLimitCooldownUpToAnHour() {
        // Maps each header value to the expected seconds: whole seconds are used as given, "1.5"
        // rounds up to 2, an HTTP date already passed falls back to the 60 s default, and 99999 is
        // capped at 3600.
        Map<String, Long> cooldowns = Map.of("30", 30L, "1.5", 2L, "Wed, 21 Oct 2015 07:28:00 GMT", 60L, "99999", 3600L);
        cooldowns.forEach((header, seconds) -> {
            reply("a", 429, "{}", Map.of("Retry-After", header));
            AiClient c = client("a");
            failure(c.chat(ASK));
            assertEquals(seconds, c.providers.getFirst().cooldownLeftSec(), header);
        });
    }

    @Test
    void aCoolingProviderIsSkippedAndWishListsComeFirst() {
        AiClient c = client("a", "b", "c");
        // Puts provider a into a one-minute cooldown by hand, so the first chat must go straight
        // to b.
        c.providers.getFirst().cooldownUntil = System.currentTimeMillis() + 60_000;
        assertEquals("echo: hi", c.chat(ASK).join().text());
        assertEquals(List.of("b"), ts.requests.stream().map(r -> r.get("provider").getAsString()).toList());
        // The wish list is trimmed and matched without case; the unknown "x" and the repeated "c"
        // are ignored, and providers not named follow in configured order, giving c, b, a.
        List<AiClient.Provider> order = c.ordered(List.of(" C ", "x", "c", "B"));
        assertEquals(List.of("c", "b", "a"), order.stream().map(p -> p.name).toList());
        assertEquals("c", c.chat(ASK, order).join().provider().name);
        reply("b", 500, "{}", Map.of());
        reply("c", 500, "{}", Map.of());
        // a is still cooling, so b and c are tried and both return 500; the last failure,
        // overloaded, is the one reported.
        assertEquals("overloaded", failure(c.chat(ASK)).reasonKey);
        // All three providers are now cooling, so the client gives rate-limited with a fixed
        // message.
        AiClient.AiException none = failure(c.chat(ASK));
        assertEquals("rate-limited", none.reasonKey);
        assertEquals("all providers are cooling down", none.getMessage());
    }

    @Test
    void garbledAndEmptyAnswersFallOverAndOnlyGarbledLeavesTheProviderReady() {
        // a answers with reasoning text and no leak marker, and b with null content cut off by
        // length, so c must give the answer.
        ts.replies.put("a", q -> TestServer.Reply.answer("analysis: the user wants a torch"));
        reply("b", 200, "{\"choices\":[{\"message\":{\"content\":null},\"finish_reason\":\"length\"}]}", Map.of());
        AiClient c = client("a", "b", "c");
        assertEquals("c", c.chat(ASK).join().provider().name);
        // The garbled answer leaves a ready, while the empty one puts b into cooldown.
        assertTrue(c.providers.get(0).ready());
        assertFalse(c.providers.get(1).ready());
        assertTrue(log.stream().anyMatch(l -> l.contains("empty answer, finish_reason=length")));
    }

    @Test
    void salvageKeepsTheAnswerAfterTheLastLeakMarker() {
        // Text after the last marker is kept and trimmed, and in the second case the "assistant
        // final" words after the marker are dropped too. The last two cases must give null:
        // reasoning-like text with no marker, and a lone "x" after a marker.
        assertEquals("Use a pickaxe.", AiClient.salvage("We need to think. <|message|>Use a pickaxe."));
        assertEquals("Hi there", AiClient.salvage("(no response) analysis <|end|>assistant final Hi there"));
        assertEquals("ok", AiClient.salvage("  ok "));
        assertNull(AiClient.salvage("The user asks about torches"));
        assertNull(AiClient.salvage("answer<|end|> x"));
    }

    @Test
    void errorMessagesAreReadFromEachApiShape() {
        // Maps each body to the expected message: a nested error.message, the same wrapped in a
        // JSON array, a non-object error printed as raw JSON with its quotes, and a non-JSON body
        // cut to 300 characters plus "...".
        Map<String, String> shapes = Map.of("{\"error\":{\"message\":\"quota\"}}", "HTTP 400: quota",
                "[{\"error\":{\"message\":\"wrapped\"}}]", "HTTP 400: wrapped",
                "{\"error\":\"plain\"}", "HTTP 400: \"plain\"",
                "x".repeat(301), "HTTP 400: " + "x".repeat(300) + "...");
        shapes.forEach((body, message) -> {
            reply("a", 400, body, Map.of());
            assertEquals(message, failure(client("a").chat(ASK)).getMessage());
        });
        // A 200 reply with no choices counts as unexpected, and the message quotes the body.
        reply("a", 200, "{\"id\":1}", Map.of());
        AiClient.AiException e = failure(client("a").chat(ASK));
        assertEquals("unexpected could not parse: {\"id\":1}", e.reasonKey + " " + e.getMessage());
    }

    @Test
    void deepseekGetsTheThinkingSwitchAndOthersTheReasoningEffort() {
        // The URL path contains "deepseek.com", and the test relies on this to get the thinking
        // object instead of reasoning_effort.
        new AiClient(List.of(new AiClient.Provider("d", ts.url("deepseek.com"), "k", "m", 9, "high", true)),
                0.5, 5, 60, 20, 600, log::add).chat(ASK).join();
        new AiClient(List.of(new AiClient.Provider("o", ts.url("o"), "k", "m", 9, " low ", true)),
                0.5, 5, 60, 20, 600, log::add).chat(ASK).join();
        JsonObject deepseek = ts.requests.get(0);
        assertEquals("{\"type\":\"enabled\"}", deepseek.get("thinking").toString());
        assertFalse(deepseek.has("reasoning_effort"));
        JsonObject other = ts.requests.get(1);
        // The effort " low " is sent trimmed, and max_tokens carries the provider's 9.
        assertEquals("low", other.get("reasoning_effort").getAsString());
        assertFalse(other.has("thinking"));
        assertEquals(9, other.get("max_tokens").getAsInt());
    }
}
