package dev.lorenzo.askai;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.Yaml;

import standin.StandinServer;

/**
 * Runs AskAI as the stand-in server loads it, in a temporary server folder, with OpenAI-compatible
 * providers on 127.0.0.1 whose replies the tests compute from each request.
 */
final class TestServer implements AutoCloseable {

    record Reply(int status, String body, Map<String, String> headers) {
        static Reply answer(String text) {
            JsonObject message = AiClient.message("assistant", text);
            JsonObject choice = new JsonObject();
            choice.add("message", message);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            JsonObject body = new JsonObject();
            body.add("choices", choices);
            return new Reply(200, body.toString(), Map.of());
        }
    }

    /** Every request's body, with the provider it was sent to added as "provider". */
    final List<JsonObject> requests = new CopyOnWriteArrayList<>();
    /** How each provider, by name, replies; by default it echoes the last message. */
    final Map<String, Function<JsonObject, Reply>> replies = new ConcurrentHashMap<>();
    /** Every line the server printed: its log, the console's messages and "[to name] ..." ones. */
    final List<String> out = new CopyOnWriteArrayList<>();
    final Path dir;
    private final HttpServer http;
    private StandinServer server;

    TestServer() throws IOException {
        dir = Files.createTempDirectory("askai");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> {
            String name = ex.getRequestURI().getPath().split("/")[1];
            JsonObject request = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8))
                    .getAsJsonObject();
            request.addProperty("provider", name);
            requests.add(request);
            Reply r = replies.getOrDefault(name, q -> Reply.answer("echo: " + last(q))).apply(request);
            r.headers().forEach(ex.getResponseHeaders()::add);
            byte[] body = r.body().getBytes(UTF_8);
            ex.sendResponseHeaders(r.status(), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
    }

    static String last(JsonObject request) {
        JsonArray messages = request.getAsJsonArray("messages");
        return messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
    }

    String url(String provider) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + provider;
    }

    Map<String, Object> provider(String name) {
        return Map.of("name", name, "base-url", url(name), "key", "test-key", "model", "m");
    }

    /** Writes config.yml (see config) unless changes is null, and starts the server with AskAI. */
    TestServer start(Map<String, Object> changes, String... standinPlugins) throws Exception {
        if (changes != null) {
            config(changes);
        }
        server = new StandinServer(dir.toFile(), List.of(standinPlugins), out::add);
        server.start(AskAI.class.getClassLoader());
        return this;
    }

    /** Writes the plugin's own config.yml with the provider "main" and these changes (dotted keys). */
    @SuppressWarnings("unchecked")
    void config(Map<String, Object> changes) throws IOException {
        Map<String, Object> c;
        try (InputStream in = AskAI.class.getResourceAsStream("/config.yml")) {
            c = new Yaml().load(in);
        }
        c.put("providers", List.of(provider("main")));
        changes.forEach((key, value) -> {
            Map<String, Object> section = c;
            String[] parts = key.split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                section = (Map<String, Object>) section.get(parts[i]);
            }
            section.put(parts[parts.length - 1], value);
        });
        Path file = dir.resolve("plugins/AskAI/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new Yaml().dump(c));
    }

    /** Runs console lines, and returns once the server thread has run them. */
    void run(String... lines) throws InterruptedException {
        for (String line : lines) {
            server.console(line);
        }
        CountDownLatch done = new CountDownLatch(1);
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("AskAI"), done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Waits up to 10 s for a printed line that contains the text, and returns it. */
    String await(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String line : out) {
                if (line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        return fail("no line with \"" + text + "\" in:\n" + String.join("\n", out));
    }

    boolean saw(String text) {
        return out.stream().anyMatch(line -> line.contains(text));
    }

    @Override
    public void close() throws IOException {
        if (server != null) {
            server.console("stop");
        }
        http.stop(0);
        try (var files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
