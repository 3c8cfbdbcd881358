// Stand-in for the OpenAI Responses API and Anthropic Messages API servers, for local runs and
// tests: serves POST /v1/responses and POST /v1/messages on 127.0.0.1 in those APIs' shapes and
// decides the NPC's next action from the fields of the prompt it is sent.
package standin.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AiProviderServer {
    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();

    private AiProviderServer(HttpServer server) {
        this.server = server;
    }

    public static AiProviderServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        AiProviderServer provider = new AiProviderServer(http);
        http.createContext("/", provider::handle);
        http.start();
        return provider;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> requests() {
        synchronized (requests) {
            return List.copyOf(requests);
        }
    }

    public static void main(String[] args) throws IOException {
        AiProviderServer provider = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("AI provider stand-in listening on http://127.0.0.1:" + provider.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        boolean claude = path.equals("/v1/messages");
        String line = method + " " + path;
        try (exchange) {
            if (!claude && !path.equals("/v1/responses")) {
                refuse(exchange, claude, line, 404, "not_found_error", "No route for " + path);
                return;
            }
            if (!method.equals("POST")) {
                exchange.getResponseHeaders().set("Allow", "POST");
                refuse(exchange, claude, line, 405, "invalid_request_error", "Only POST is allowed on " + path);
                return;
            }
            // Any non-blank key is accepted here, whereas the real OpenAI and Anthropic APIs
            // answer 401 for keys they do not know; the anthropic-version header that Anthropic
            // requires is never checked either.
            String key = claude ? exchange.getRequestHeaders().getFirst("x-api-key") : bearer(exchange);
            if (key == null || key.isBlank()) {
                refuse(exchange, claude, line + " key=missing", 401, "authentication_error", "No API key was given");
                return;
            }
            line += " key=" + key.trim();
            JsonObject request;
            String prompt;
            try {
                // Only the model and the message list are read, whereas the real Anthropic API
                // also requires max_tokens and answers 400 when it is missing.
                request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                prompt = userText(request.get(claude ? "messages" : "input"));
            } catch (RuntimeException badJson) {
                refuse(exchange, claude, line, 400, "invalid_request_error", "The request body is not valid JSON for this API");
                return;
            }
            // The model is echoed back unchecked, whereas both real APIs refuse model names they
            // do not know.
            JsonElement model = request.get("model");
            // The reply text comes from the fixed rules in decide, not from a language model, so
            // the same prompt fields always give the same action.
            JsonObject decision = decide(fields(prompt));
            record(line + " model=" + (model != null && model.isJsonPrimitive() ? model.getAsString() : "none")
                    + " action=" + decision.get("action").getAsString());
            reply(exchange, 200, claude ? claudeReply(model, decision.toString()) : openAiReply(model, decision.toString()));
        }
    }

    private void refuse(HttpExchange exchange, boolean claude, String line, int status, String type, String message) throws IOException {
        record(line + " status=" + status);
        reply(exchange, status, error(claude, type, message));
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    // The text of the last user message; content is a string or a list of parts with "text".
    private static String userText(JsonElement messages) {
        String text = "";
        for (JsonElement element : messages.getAsJsonArray()) {
            JsonObject message = element.getAsJsonObject();
            if (!"user".equals(message.get("role").getAsString())) {
                continue;
            }
            JsonElement content = message.get("content");
            if (content.isJsonPrimitive()) {
                text = content.getAsString();
                continue;
            }
            StringBuilder parts = new StringBuilder();
            for (JsonElement part : content.getAsJsonArray()) {
                JsonElement partText = part.getAsJsonObject().get("text");
                if (partText != null) {
                    parts.append(partText.getAsString());
                }
            }
            text = parts.toString();
        }
        return text;
    }

    // "a=1, b=x, c=2. Sentence." -> {a=1, b=x, c=2}; the last value loses the sentence after it.
    private static Map<String, String> fields(String prompt) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : prompt.split(", ")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                int stop = value.indexOf(". ");
                fields.put(pair.substring(0, eq).trim(), stop >= 0 ? value.substring(0, stop) : value.trim());
            }
        }
        return fields;
    }

    private static double number(Map<String, String> fields, String key) {
        try {
            return Double.parseDouble(fields.getOrDefault(key, ""));
        } catch (NumberFormatException missing) {
            return Double.NaN;
        }
    }

    private static JsonObject decide(Map<String, String> fields) {
        double health = number(fields, "npc_health");
        double distance = number(fields, "distance");
        double range = number(fields, "attack_range");
        boolean low = health < 20.0 / 3.0;
        if ("null".equals(fields.get("target_type"))) {
            String anchor = fields.getOrDefault("build_anchor", "unset");
            return low ? decision("IDLE", false, "resting at low health " + health)
                    : anchor.equals("unset") ? decision("EXPLORE", false, "no build anchor yet")
                    : decision("BUILD_HOUSE", false, "building at anchor " + anchor);
        }
        return low ? decision("RETREAT", true, "low health " + health)
                : distance <= range ? decision("ATTACK", false, "target within reach at " + distance)
                : decision("CHASE", distance > 2 * range, "closing distance " + distance);
    }

    private static JsonObject decision(String action, boolean sprint, String reason) {
        return object("action", action, "sprint", sprint, "reason", reason);
    }

    /**
     * Only id, object, model and output are set, whereas the real Responses API also returns
     * fields such as status, created_at and usage.
     */
    private static JsonObject openAiReply(JsonElement model, String decision) {
        JsonObject message = object("type", "message", "role", "assistant",
                "content", array(object("type", "output_text", "text", decision)));
        return object("id", "resp_" + UUID.randomUUID().toString().replace("-", ""), "object", "response",
                "model", model, "output", array(message));
    }

    /**
     * Unlike the real Messages API, this reply has no usage token counts and no stop_sequence
     * field, and stop_reason is always end_turn.
     */
    private static JsonObject claudeReply(JsonElement model, String decision) {
        return object("id", "msg_" + UUID.randomUUID().toString().replace("-", ""), "type", "message",
                "role", "assistant", "model", model, "content", array(object("type", "text", "text", decision)),
                "stop_reason", "end_turn");
    }

    // Anthropic: {"type":"error","error":{"type":..,"message":..}}; OpenAI: {"error":{"message":..,"type":..,..}}.
    private static JsonObject error(boolean claude, String type, String message) {
        return claude
                ? object("type", "error", "error", object("type", type, "message", message))
                : object("error", object("message", message, "type", "invalid_request_error", "param", null, "code", null));
    }

    private static JsonObject object(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            object.add((String) keysAndValues[i], value instanceof JsonElement element ? element
                    : value instanceof String text ? new JsonPrimitive(text)
                    : value instanceof Boolean flag ? new JsonPrimitive(flag) : JsonNull.INSTANCE);
        }
        return object;
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private void record(String line) {
        synchronized (requests) {
            requests.add(line);
        }
        System.out.println(line);
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
