package dev.lorenzo.askai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Async OpenAI-compatible chat client (java.net.http.HttpClient) with ordered provider fallback:
 * a request always starts with the first ready provider, moves to the next only if that one
 * fails, and the failing provider is put on its own cooldown.
 */
final class AiClient {

    /** A configured OpenAI-compatible endpoint. Cooldown state is the only mutable part. */
    static final class Provider {
        final String name;
        final String endpoint;      // full URL ending in /chat/completions
        final String key;
        final String model;
        final String reasoningEffort;
        final int maxTokens;
        final boolean deepseek;     // apply the thinking toggle
        final boolean thinking;
        volatile long cooldownUntil = 0;
        volatile String lastError = "";
        final AtomicInteger served = new AtomicInteger();  // answers handed out

        Provider(String name, String baseUrl, String key, String model,
                 int maxTokens, String reasoningEffort, boolean thinking) {
            String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
            this.name = name;
            this.endpoint = base + "/chat/completions";
            this.key = key;
            this.model = model;
            this.maxTokens = maxTokens;
            this.reasoningEffort = reasoningEffort == null ? "" : reasoningEffort.trim();
            this.thinking = thinking;
            // Decided from the endpoint text. A DeepSeek endpoint gets the thinking object and
            // never reasoning_effort.
            this.deepseek = endpoint.contains("deepseek.com");
        }

        boolean ready() {
            return System.currentTimeMillis() >= cooldownUntil;
        }

        long cooldownLeftSec() {
            // Rounds up to whole seconds, so 1001 ms left reads as 2 s, and a cooldown already
            // past reads as 0.
            return Math.max(0, (cooldownUntil - System.currentTimeMillis() + 999) / 1000);
        }
    }

    /** A successful answer, attributed to the provider that produced it. */
    record Answer(String text, Provider provider) {
    }

    /**
     * A provider failure, classified for the cooldown policy and feedback.
     * {@code retryAfterMs} is the parsed Retry-After header (0 when absent).
     */
    static final class AiException extends RuntimeException {
        final String reasonKey;
        final long retryAfterMs;

        AiException(String reasonKey, String detail, long retryAfterMs) {
            super(detail);
            this.reasonKey = reasonKey;
            this.retryAfterMs = retryAfterMs;
        }
    }

    /**
     * Only the connection phase is limited here. The whole-request limit comes from the configured
     * timeout on each request.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    final List<Provider> providers;
    private final double temperature;
    private final Duration timeout;
    private final long rateLimitCooldownMs;
    private final long errorCooldownMs;
    private final long brokenCooldownMs;
    private final Consumer<String> log;

    AiClient(List<Provider> providers, double temperature, int timeoutSeconds, int rateLimitCooldownSec,
             int errorCooldownSec, int brokenCooldownSec, Consumer<String> log) {
        // This is an immutable copy, so later changes to the caller's list do not affect fallback
        // order.
        this.providers = List.copyOf(providers);
        this.temperature = temperature;
        this.timeout = Duration.ofSeconds(timeoutSeconds);
        // The long multiply keeps large second counts from overflowing int.
        this.rateLimitCooldownMs = rateLimitCooldownSec * 1000L;
        this.errorCooldownMs = errorCooldownSec * 1000L;
        this.brokenCooldownMs = brokenCooldownSec * 1000L;
        this.log = log;
    }

    static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }

    /** Tries the default provider order. Completes with the answer, or exceptionally. */
    CompletableFuture<Answer> chat(List<JsonObject> messages) {
        return chat(messages, providers);
    }

    /** Tries the given provider order: first ready provider -> next ready one -> ... */
    CompletableFuture<Answer> chat(List<JsonObject> messages, List<Provider> order) {
        return tryFrom(order, 0, messages, null);
    }

    /**
     * Builds a provider order from a wish list of names: matching providers first (in the
     * list's order), then the rest in the default order, so a missing provider never means a
     * request has nowhere to go.
     */
    List<Provider> ordered(List<String> preferred) {
        List<Provider> out = new ArrayList<>();
        for (String name : preferred) {
            for (Provider p : providers) {
                // Names match case-insensitively after trimming. Unknown names are ignored, and
                // repeated names add a provider only once.
                if (p.name.equalsIgnoreCase(name.trim()) && !out.contains(p)) {
                    out.add(p);
                }
            }
        }
        for (Provider p : providers) {
            if (!out.contains(p)) out.add(p);
        }
        return out;
    }

    private CompletableFuture<Answer> tryFrom(List<Provider> order, int index, List<JsonObject> messages, AiException last) {
        for (int i = index; i < order.size(); i++) {
            Provider p = order.get(i);
            // A provider still cooling down is skipped without a request. If every remaining one
            // is skipped, the loop ends and the request fails.
            if (!p.ready()) continue;
            final int next = i + 1;
            // handle() sees success and failure alike and returns a future either way.
            // thenCompose(f -> f) flattens that nested future into one chain.
            return send(p, messages).handle((answer, err) -> {
                if (err == null) {
                    // Counts only answers actually returned, never attempts.
                    p.served.incrementAndGet();
                    return CompletableFuture.completedFuture(new Answer(answer, p));
                }
                AiException ae = classify(err);
                long cd = cooldownFor(ae);
                // This is written even for a zero cooldown, which leaves the provider ready at
                // once.
                p.cooldownUntil = System.currentTimeMillis() + cd;
                p.lastError = ae.getMessage();
                log.accept("Provider '" + p.name + "' failed (" + ae.getMessage() + "), skipping it for "
                        + (cd / 1000) + "s" + (next < order.size() ? ", trying next" : ""));
                // The search continues after the failed provider, never from the start. Within one
                // request each provider is tried at most once, and an earlier one that has since
                // become ready is not revisited.
                return tryFrom(order, next, messages, ae);
            }).thenCompose(f -> f);
        }
        // Reports the most recent real failure. Only when nothing was attempted is a synthetic
        // rate-limited error used.
        return CompletableFuture.failedFuture(last != null ? last
                : new AiException("rate-limited", "all providers are cooling down", 0));
    }

    /** Cooldown worth applying to one failure, per the configured policy. */
    private long cooldownFor(AiException e) {
        return switch (e.reasonKey) {
            // A server's Retry-After is capped at one hour (3,600,000 ms). Without it, the
            // configured rate-limit cooldown applies.
            case "rate-limited" -> e.retryAfterMs > 0
                    ? Math.min(e.retryAfterMs, 3_600_000L) : rateLimitCooldownMs;
            case "invalid-key", "no-balance", "bad-config" -> brokenCooldownMs;
            case "garbled" -> 0L;  // one poisoned answer, not a provider problem
            default -> errorCooldownMs;
        };
    }

    /** Unwraps future wrappers and maps the cause to a classified failure. */
    private static AiException classify(Throwable err) {
        Throwable c = err;
        while ((c instanceof CompletionException || c instanceof ExecutionException) && c.getCause() != null) {
            c = c.getCause();
        }
        // Failures thrown inside parse arrive wrapped in CompletionException. Unwrapping them
        // first keeps their original classification.
        if (c instanceof AiException ae) return ae;
        if (c instanceof HttpTimeoutException) {
            return new AiException("timeout", "request timed out", 0);
        }
        return new AiException("network", "network error: " + c, 0);
    }

    private CompletableFuture<String> send(Provider p, List<JsonObject> messages) {
        JsonObject body = new JsonObject();
        body.addProperty("model", p.model);
        JsonArray arr = new JsonArray();
        messages.forEach(arr::add);
        body.add("messages", arr);
        body.addProperty("max_tokens", p.maxTokens);
        body.addProperty("temperature", temperature);
        body.addProperty("stream", false);
        if (p.deepseek) {
            JsonObject t = new JsonObject();
            t.addProperty("type", p.thinking ? "enabled" : "disabled");  // send only for DeepSeek
            body.add("thinking", t);
        } else if (!p.reasoningEffort.isEmpty()) {
            body.addProperty("reasoning_effort", p.reasoningEffort);
        }

        HttpRequest req = HttpRequest.newBuilder(URI.create(p.endpoint))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + p.key)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(AiClient::parse);
    }

    private static String parse(HttpResponse<String> resp) {
        int code = resp.statusCode();
        if (code != 200) {
            String apiMsg = extractError(resp.body());
            String key = switch (code) {
                case 401, 403 -> "invalid-key";
                case 402 -> "no-balance";
                case 429 -> "rate-limited";
                // 404 (wrong URL/model) and 422 (bad parameter) point at the configuration,
                // not the provider's health.
                case 400, 404, 422 -> "bad-config";
                // Any other status (3xx, 408, ...) is "unexpected" and gets the general error
                // cooldown.
                default -> code >= 500 ? "overloaded" : "unexpected";
            };
            // Retry-After is read as seconds; an HTTP-date yields 0.
            long retryMs = resp.headers().firstValue("retry-after")
                    .map(v -> {
                        try {
                            // Fractions are accepted: "1.5" gives 1500 ms. An HTTP-date fails to
                            // parse and gives 0, so the configured cooldown is used instead.
                            return (long) (Double.parseDouble(v.trim()) * 1000);
                        } catch (NumberFormatException e) {
                            return 0L;
                        }
                    })
                    .orElse(0L);
            throw new AiException(key, "HTTP " + code + ": " + apiMsg, retryMs);
        }
        try {
            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
            // A missing or empty "choices" throws here and is reported as "unexpected" by the
            // generic catch below.
            JsonObject choice = json.getAsJsonArray("choices").get(0).getAsJsonObject();
            JsonElement content = choice.getAsJsonObject("message").get("content");
            // A null or absent content counts as empty, not as a parse error.
            String text = (content == null || content.isJsonNull()) ? "" : content.getAsString().trim();
            if (text.isEmpty()) {
                String finish = choice.has("finish_reason") && !choice.get("finish_reason").isJsonNull()
                        ? choice.get("finish_reason").getAsString() : "?";
                throw new AiException("empty", "empty answer, finish_reason=" + finish, 0);
            }
            // Strip leaked reasoning; a leak with no answer after it is treated as a bad
            // answer so fallback can take over.
            String clean = salvage(text);
            if (clean == null) {
                throw new AiException("garbled", "garbled answer: " + truncate(text), 0);
            }
            return clean;
        } catch (AiException e) {
            throw e;
        } catch (Exception e) {
            throw new AiException("unexpected", "could not parse: " + truncate(resp.body()), 0);
        }
    }

    /**
     * Extracts the usable answer from a model reply that leaked its reasoning. The final
     * answer comes after the last leak marker; a reply that is nothing but leaked
     * reasoning is a bad answer (null), which lets the next provider answer.
     */
    private static final Pattern LEAK_MARKER = Pattern.compile(
            "\\((?:no|empty) (?:response|answer|reply)\\)|<\\|[a-z_]+\\|>|assistant\\s?final",
            Pattern.CASE_INSENSITIVE);

    static String salvage(String text) {
        String t = text.trim();
        Matcher m = LEAK_MARKER.matcher(t);
        int lastEnd = -1;
        while (m.find()) lastEnd = m.end();
        if (lastEnd >= 0) {
            t = t.substring(lastEnd).trim();
        }
        // These checks ignore case and return false when the text is shorter than the prefix.
        if (t.regionMatches(true, 0, "analysis", 0, 8)
                || t.regionMatches(true, 0, "we need to", 0, 10)
                || t.regionMatches(true, 0, "the user asks", 0, 13)) {
            return null;
        }
        // A remainder under 2 characters, including an empty one left after the last marker,
        // counts as no answer.
        return t.length() < 2 ? null : t;
    }

    /** Pulls the human-readable message out of the different API error shapes. */
    private static String extractError(String body) {
        try {
            JsonElement root = JsonParser.parseString(body);
            // Some APIs wrap the error object in an array, so the first element is used.
            if (root.isJsonArray() && !root.getAsJsonArray().isEmpty()) {
                root = root.getAsJsonArray().get(0);
            }
            // A non-object body throws here and falls back to the raw body.
            JsonObject json = root.getAsJsonObject();
            if (json.has("error")) {
                JsonElement err = json.get("error");
                if (err.isJsonObject() && err.getAsJsonObject().has("message")) {
                    return err.getAsJsonObject().get("message").getAsString();
                }
                return err.toString();
            }
        } catch (Exception ignored) {
            // fall through to the truncated raw body
        }
        return truncate(body);
    }

    private static String truncate(String s) {
        // At most 300 characters are kept, plus "..." when cut.
        return s == null ? "" : (s.length() > 300 ? s.substring(0, 300) + "..." : s);
    }
}
