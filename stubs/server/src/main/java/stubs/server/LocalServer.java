/*
 * Stands in for every server the code calls (licence, config files, telemetry, player content, users and games, logs,
 * light positions, bot, scene credential login and sensor data): one HTTPS server on 127.0.0.1:443 answering for all
 * hosts in ./hosts (the JVM resolves them here through -Djdk.net.hosts.file), with the key in server.p12 whose
 * certificate is in truststore.p12 (-Djavax.net.ssl.trustStore=…truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit).
 * It routes by path, whatever the host. Use:
 *   LocalServer.start(dataFolder)   binds once per JVM; a later call switches to the new folder and forgets what it stored
 *   LocalServer.requests(path)      what it was sent on that path (no query), oldest first: maps with method, query,
 *                                   authorization, contentType, body
 *
 * Data folder layout (a missing file answers 404):
 *   sdk-file/type/<BRAND>_<MODEL>.json  plain camera profile {"Innerparameter":{"fx","fy","cx","cy"},"Isoparameter":{"default"},
 *                                       "Exposureparameter":{"default"},"Focusparameter":{"default"},"Sizeparameter":{"width","height"}};
 *                                       GET /sdk-file/type/<BRAND>_<MODEL>.conf.e serves it the way AuthUtil.decryptConfigFile reads it
 *   sdk-file/tag_model_mapping.json     [{"id":"1","model":"2"},…]
 *   lights/<lightId>.json               the light's coordinate system {"scenes":[…],"map_url","info_url","navigation"}
 *   scenes/<sceneId>.json               one scene (ArScenes JSON)
 *   light_positions/<lightId>.json      {"id","location","matrix":[16 numbers, row-major]}
 *   users.json                          {"<reference_key>":{"coins":3,"vouchers":[…]}}; a key not listed has 0 coins, no vouchers
 *   games.json                          {"<ar_object_id>":{"game_id","game_type","game_name","action","total","data":{…}}}
 *   bot.json                            {"<prompt_id>":{"ai_response_text":"…","recommendations":{…}}}
 *   credentials.json                    {"<id>":{"pwd":"…","data":{"<farmlandid>":[{"displayname","sensordata":[…],"eventdata":[…]}]}}}
 *   any other file                      GET by its path (GET /files/12.zip → files/12.zip), with its length
 *
 * Answers:
 *   POST /api/v1/sdk_applications       403 always (the licence server refuses)
 *   POST /api/v1/decode, /api/v1/sdk_scan_logs, /logs   stored, 201 (/logs needs a user token)
 *   GET  /api/v3/ar_objects/?light_id=, /api/v3/lights/<id>/scenes   {"coordinate_system": lights/<id>.json}
 *   GET  /api/v1/scenes/<id>            scenes/<id>.json
 *        These three and ext_sign_up need "Authorization: Bearer <token>" (any token: the licence server issues none), else 401.
 *   POST /api/v3/ext_sign_up            form reference_key → {"status":"success","token":<the user's token, issued here>}
 *   GET  /api/v3/user_profile           {"user": that user's users.json entry}; an unknown user token gives 401, as for:
 *   POST /api/v3/games                  form ar_object_id: counts the user's hit on it and answers games.json's entry with
 *                                       data.count (hits on this object), data.collected (objects of that game_id hit),
 *                                       data.total, and status "Done" once collected reaches total, else "Success"
 *   DELETE /api/v3/games/reset          forgets the user's hits
 *   GET  /api/v1/light_position/<id>    light_positions/<id>.json
 *   POST /api/v1/chats                  {"data":[{id, ai_response_text of bot.json[prompt_id], question, prompt_id, session_id,
 *                                       language}],"recommendations": bot.json[prompt_id].recommendations}
 *   POST /cred/login                    JSON {"id","pwd"} checked against credentials.json → {"d":"success:<token>;"}, else 401
 *   POST /cred/data                     JSON {"farmlandid","token"} → {"d": that login's data[farmlandid] as a JSON string}
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private LocalServer() {}

    private record Reply(int code, String type, byte[] body) {}

    /**
     * All state sits in one JDK map under a system property, so class loaders that each load this class (Robolectric
     * sandboxes) share one server and one set of stores.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent("stubs.server", k -> new ConcurrentHashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> store(String name) {
        return (Map<String, V>) state().computeIfAbsent(name, k -> new ConcurrentHashMap<String, V>());
    }

    public static void start(File dataFolder) throws Exception {
        Map<String, Object> s = state();
        synchronized (s) {
            Object server = s.get("server");
            s.clear();
            s.put("dir", dataFolder.getAbsolutePath());
            s.put("server", server != null ? server : bind());
        }
    }

    public static List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = LocalServer.<List<Map<String, String>>>store("requests").get(path);
        if (list == null) return List.of();
        synchronized (list) { return new ArrayList<>(list); }
    }

    private static HttpsServer bind() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = LocalServer.class.getResourceAsStream("/server.p12")) { keys.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        // The first TLS provider: under Robolectric that is its Conscrypt, since the JDK's own TLS fails there.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", LocalServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "local-server"); t.setDaemon(true); return t; }));
        // The dispatcher thread takes its daemon flag from the thread that starts it, so it never holds the JVM open.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        return server;
    }

    private static void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            Map<String, String> rec = new HashMap<>();
            rec.put("method", x.getRequestMethod());
            rec.put("query", x.getRequestURI().getRawQuery());
            rec.put("authorization", x.getRequestHeaders().getFirst("Authorization"));
            rec.put("contentType", x.getRequestHeaders().getFirst("Content-Type"));
            rec.put("body", new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            LocalServer.<List<Map<String, String>>>store("requests")
                    .computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(rec);
            Reply r;
            try {
                r = answer(path, rec);
            } catch (Exception e) {
                r = json(500, Map.of("errors", String.valueOf(e)));
            }
            x.getResponseHeaders().set("Content-Type", r.type());
            x.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            x.getResponseBody().write(r.body());
        }
    }

    private static Reply answer(String path, Map<String, String> rec) throws Exception {
        String method = rec.get("method");
        Map<String, String> form = fields(rec.get("body"), rec.get("contentType"));
        String token = bearer(rec.get("authorization"));
        String user = token == null ? null : LocalServer.<String>store("userOfToken").get(token);
        String[] seg = path.split("/");
        if (path.equals("/api/v1/sdk_applications")) return json(403, Map.of("errors", "licence refused"));
        if (path.startsWith("/sdk-file/") && path.endsWith(".conf.e")) {
            byte[] plain = file(path.substring(0, path.length() - ".conf.e".length()) + ".json");
            return plain == null ? notFound() : new Reply(200, "application/octet-stream", encrypt(plain));
        }
        if (path.equals("/api/v1/decode") || path.equals("/api/v1/sdk_scan_logs")) return json(201, Map.of());
        if (path.equals("/api/v3/ar_objects/") || path.matches("/api/v3/lights/[^/]+/scenes")
                || path.startsWith("/api/v1/scenes/") || path.equals("/api/v3/ext_sign_up")) {
            if (token == null || token.isBlank()) return json(401, Map.of("errors", "no bearer token"));
            if (path.equals("/api/v3/ext_sign_up")) {
                String key = form.get("reference_key");
                String issued = LocalServer.<String>store("tokenOfUser").computeIfAbsent(key, k -> UUID.randomUUID().toString());
                LocalServer.<String>store("userOfToken").put(issued, key);
                return json(200, Map.of("status", "success", "token", issued));
            }
            if (path.startsWith("/api/v1/scenes/")) return fileReply("/scenes/" + seg[4] + ".json");
            String light = path.equals("/api/v3/ar_objects/") ? fields(rec.get("query"), "application/x-www-form-urlencoded").get("light_id") : seg[4];
            byte[] cs = file("/lights/" + light + ".json");
            return cs == null ? notFound() : new Reply(200, "application/json",
                    ("{\"coordinate_system\":" + new String(cs, StandardCharsets.UTF_8) + "}").getBytes(StandardCharsets.UTF_8));
        }
        if (path.equals("/api/v3/user_profile") || path.startsWith("/api/v3/games") || path.equals("/logs")) {
            if (user == null) return json(401, Map.of("errors", "unknown user token"));
            Map<String, Integer> hits = store("hits");
            switch (path) {
                case "/api/v3/user_profile": {
                    JsonElement entry = jsonFile("/users.json").get(user);
                    return json(200, Map.of("user", entry != null ? entry : JsonParser.parseString("{\"coins\":0,\"vouchers\":[]}")));
                }
                case "/logs":
                    return json(201, Map.of());
                case "/api/v3/games/reset":
                    hits.keySet().removeIf(k -> k.startsWith(user + "|"));
                    return json(200, Map.of("status", "success"));
                default: {
                    JsonObject games = jsonFile("/games.json");
                    String objectId = form.get("ar_object_id");
                    if (!method.equals("POST") || !games.has(objectId)) return notFound();
                    JsonObject game = games.getAsJsonObject(objectId).deepCopy();
                    int count = hits.merge(user + "|" + objectId, 1, Integer::sum);
                    long collected = games.entrySet().stream().filter(e -> hits.containsKey(user + "|" + e.getKey())
                            && Objects.equals(e.getValue().getAsJsonObject().get("game_id"), game.get("game_id"))).count();
                    int total = game.remove("total").getAsInt();
                    JsonObject data = game.has("data") ? game.getAsJsonObject("data") : new JsonObject();
                    data.addProperty("count", count);
                    data.addProperty("collected", collected);
                    data.addProperty("total", total);
                    game.add("data", data);
                    game.addProperty("status", collected >= total ? "Done" : "Success");
                    return json(200, game);
                }
            }
        }
        if (path.startsWith("/api/v1/light_position/")) return fileReply("/light_positions/" + seg[4] + ".json");
        if (path.equals("/api/v1/chats")) {
            JsonObject q = JsonParser.parseString(rec.get("body")).getAsJsonObject();
            JsonObject reply = jsonFile("/bot.json").getAsJsonObject(q.get("prompt_id").getAsString());
            if (reply == null) return notFound();
            JsonObject item = new JsonObject();
            item.addProperty("id", requests(path).size());
            item.add("ai_response_text", reply.get("ai_response_text"));
            for (String k : List.of("question", "prompt_id", "session_id", "language")) item.add(k, q.get(k));
            JsonArray data = new JsonArray();
            data.add(item);
            JsonObject out = new JsonObject();
            out.add("data", data);
            out.add("recommendations", reply.get("recommendations"));
            return json(200, out);
        }
        if (path.equals("/cred/login")) {
            JsonObject cred = jsonFile("/credentials.json").getAsJsonObject(form.get("id"));
            if (cred == null || !cred.get("pwd").getAsString().equals(form.get("pwd"))) return json(401, Map.of("d", "fail;"));
            String issued = UUID.randomUUID().toString();
            LocalServer.<String>store("credOfToken").put(issued, form.get("id"));
            return json(200, Map.of("d", "success:" + issued + ";"));
        }
        if (path.equals("/cred/data")) {
            String id = LocalServer.<String>store("credOfToken").get(Objects.requireNonNullElse(form.get("token"), ""));
            if (id == null) return json(401, Map.of("d", "fail;"));
            JsonElement data = jsonFile("/credentials.json").getAsJsonObject(id).getAsJsonObject("data").get(form.get("farmlandid"));
            return data == null ? notFound() : json(200, Map.of("d", data.toString()));
        }
        return method.equals("GET") ? fileReply(path) : notFound();
    }

    /** Form fields, or the top-level members of a JSON object body, as strings. */
    private static Map<String, String> fields(String body, String type) {
        Map<String, String> f = new HashMap<>();
        if (body == null) return f;
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!pair.isEmpty()) f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        } else if (body.trim().startsWith("{")) {
            JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(e ->
                    f.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        }
        return f;
    }

    private static String bearer(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    /** AES/CBC/NoPadding with the scanner's config key and IV, the plain text zero-padded to whole blocks. */
    private static byte[] encrypt(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf("1234567890".getBytes(StandardCharsets.UTF_8), 32), "AES"),
                new IvParameterSpec(Arrays.copyOf("123456".getBytes(StandardCharsets.UTF_8), 16)));
        return cipher.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
    }

    private static byte[] file(String path) throws IOException {
        Path p = Path.of((String) state().get("dir"), path);
        return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    private static JsonObject jsonFile(String path) throws IOException {
        byte[] b = file(path);
        return b == null ? new JsonObject() : JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Reply fileReply(String path) throws IOException {
        byte[] b = file(path);
        if (b == null) return notFound();
        String type = URLConnection.guessContentTypeFromName(path);
        return new Reply(200, path.endsWith(".json") ? "application/json" : type != null ? type : "application/octet-stream", b);
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return json(404, Map.of("errors", "not found"));
    }
}
