// Stand-in for the posApps cloud (its sign-in service, digital receipts and customer API), which can't be reached
// from here: a small HTTP server on this machine. Logins are checked against a users file (email = password),
// password reminders are recorded, each receipt it would email is written as that email's text into an outbox
// folder, and customers are kept in memory per auth key. Start: java stubs.PosAppsCloud PORT USERS_FILE OUTBOX
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.gallenix.common.Utilities;

public class PosAppsCloud {

    private final HttpServer server;
    private final Properties users = new Properties();
    private final Path outbox;
    private final AtomicInteger receiptCount = new AtomicInteger();

    public final List<String> reminders = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, JsonObject>> customers = new ConcurrentHashMap<>();

    public PosAppsCloud(int port, Path usersFile, Path outbox) throws IOException {
        try (Reader reader = Files.newBufferedReader(usersFile)) {
            users.load(reader);
        }
        this.outbox = Files.createDirectories(outbox);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/user/login", exchange -> handle(exchange, this::login));
        server.createContext("/api/user/reminder", exchange -> handle(exchange, this::reminder));
        server.createContext("/api/receipt", exchange -> handle(exchange, this::receipt));
        server.createContext("/api/customer", exchange -> handle(exchange, this::customer));
        server.start();
        log("posApps cloud stand-in on " + customerEndpoint());
    }

    public String customerEndpoint() {
        return "http://localhost:" + server.getAddress().getPort() + "/api/customer";
    }

    public Map<String, JsonObject> customers(String authKey) {
        return customers.computeIfAbsent(authKey, key -> new ConcurrentHashMap<>());
    }

    public void stop() {
        server.stop(0);
    }

    private interface Route {
        Answer answer(HttpExchange exchange, JsonObject body) throws IOException;
    }

    private static class Answer {
        final int status;
        final String body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body == null ? "" : new Gson().toJson(body);
        }
    }

    private void handle(HttpExchange exchange, Route route) throws IOException {
        Answer answer;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            answer = route.answer(exchange, body);
        } catch (RuntimeException e) {
            answer = new Answer(400, Map.of("error", String.valueOf(e.getMessage())));
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + answer.status);
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer login(HttpExchange exchange, JsonObject body) {
        String email = text(body, "emailAddress");
        String password = users.getProperty(email);
        if (password == null || !password.equals(text(body, "password"))) {
            return new Answer(404, Map.of("error", "no such user"));
        }
        return new Answer(200, Map.of("emailAddress", email));
    }

    private Answer reminder(HttpExchange exchange, JsonObject body) throws IOException {
        String email = text(body, "emailAddress");
        reminders.add(email);
        Files.writeString(outbox.resolve("reminders.txt"), email + (users.containsKey(email) ? "" : " (unknown)") + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return new Answer(200, null);
    }

    // The merchant signs the receipt with its user name and the MD5 of its password
    private Answer receipt(HttpExchange exchange, JsonObject body) throws IOException {
        String merchant = text(body, "merchantUser");
        String password = users.getProperty(merchant);
        if (password == null || !Utilities.encrypt(password).equals(text(body, "merchantPassword"))) {
            return new Answer(401, Map.of("error", "unknown merchant"));
        }
        JsonObject customer = body.getAsJsonObject("customer");
        String to = text(customer, "emailAddress");
        StringBuilder mail = new StringBuilder()
                .append("From: ").append(merchant).append('\n')
                .append("To: ").append(to).append('\n')
                .append("Subject: Your receipt\n")
                .append("Template: ").append(text(body, "template")).append("\n\n")
                .append("Dear ").append(text(customer, "firstName")).append(' ').append(text(customer, "lastName")).append(",\n\n");
        double total = 0;
        for (JsonElement element : body.getAsJsonArray("products")) {
            JsonObject line = element.getAsJsonObject();
            String symbol = text(line, "currencySymbol");
            mail.append(text(line, "quantity")).append(" x ").append(text(line, "productName"))
                    .append(" @ ").append(symbol).append(text(line, "grossUnitPrice"))
                    .append(" = ").append(symbol).append(text(line, "receiptTotal"))
                    .append(" (tax ").append(symbol).append(text(line, "receiptTax")).append(")\n");
            total += Double.parseDouble(text(line, "receiptTotal").replace(",", ""));
        }
        mail.append(String.format("%nTotal: %.2f%n", total));
        Path file = outbox.resolve("receipt-" + receiptCount.incrementAndGet() + "-" + to + ".txt");
        Files.writeString(file, mail);
        return new Answer(200, Map.of("sent", to));
    }

    private Answer customer(HttpExchange exchange, JsonObject body) {
        String key = exchange.getRequestHeaders().getFirst("Authorization");
        if (key == null || key.isBlank()) {
            return new Answer(401, Map.of("error", "no auth key"));
        }
        Map<String, JsonObject> kept = customers(key);
        String path = exchange.getRequestURI().getPath();
        String id = path.startsWith("/api/customer/") ? path.substring("/api/customer/".length()) : null;
        switch (exchange.getRequestMethod()) {
            case "GET":
                return new Answer(200, kept.values());
            case "POST":
                kept.put(text(body, "id"), body);
                return new Answer(201, body);
            case "PUT":
                if (id == null || !kept.containsKey(id)) {
                    return new Answer(404, Map.of("error", "no such customer"));
                }
                kept.put(id, body);
                return new Answer(200, body);
            case "DELETE":
                return new Answer(id != null && kept.remove(id) != null ? 200 : 404, null);
            default:
                return new Answer(405, null);
        }
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static void log(String line) {
        System.out.println("[posApps cloud] " + line);
    }

    public static void main(String[] args) throws IOException {
        new PosAppsCloud(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
    }
}
