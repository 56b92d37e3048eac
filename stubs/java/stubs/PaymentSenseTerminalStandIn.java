// Stand-in for a PaymentSense card terminal (a device, not here): answers PaymentSense Connect's requests on this
// machine. It refuses a wrong API key (HTTP Basic password) or terminal id, takes each sale with a new transaction
// id and auth code, the card being read one step per poll, and totals its sales in the END_OF_DAY report.
// Start: java stubs.PaymentSenseTerminalStandIn PORT TERMINAL_ID API_KEY
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentSenseTerminalStandIn {

    private static final List<String> SALE_STEPS = List.of("TRANSACTION_STARTED", "PRESENT_CARD", "CARD_INSERTED",
            "PIN_ENTRY", "TRANSACTION_FINISHED");
    private static final List<String> REPORT_STEPS = List.of("REPORT_STARTED", "REPORT_FINISHED");

    private final HttpServer server;
    private final String terminalId;
    private final String apiKey;
    private final Map<String, Map<String, Object>> requests = new ConcurrentHashMap<>();
    private int salesCount;
    private long salesTotal;

    public PaymentSenseTerminalStandIn(int port, String terminalId, String apiKey) throws IOException {
        this.terminalId = terminalId;
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/pac/terminals/", this::handle);
        server.start();
        System.out.println("[terminal] PaymentSense stand-in " + terminalId + " on " + address());
    }

    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        // /pac/terminals/{id}/{transactions|reports}[/{requestId}]
        String[] path = exchange.getRequestURI().getPath().split("/");
        int status;
        Object answer;
        if (!authorised(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = Map.of("error", "Unauthorised");
        } else if (path.length < 5 || !path[3].equals(terminalId)) {
            status = 404;
            answer = Map.of("error", "Unknown terminal");
        } else if (exchange.getRequestMethod().equals("POST") && path.length == 5) {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String requestId = UUID.randomUUID().toString();
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("kind", path[4]);
            request.put("request", body);
            request.put("polls", 0);
            requests.put(requestId, request);
            status = 201;
            answer = Map.of("requestId", requestId, "location", exchange.getRequestURI().getPath() + "/" + requestId);
        } else if (exchange.getRequestMethod().equals("GET") && path.length == 6 && requests.containsKey(path[5])) {
            status = 200;
            answer = poll(requests.get(path[5]));
        } else {
            status = 404;
            answer = Map.of("error", "Unknown request");
        }
        System.out.println("[terminal] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean authorised(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String user = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        return user.substring(user.indexOf(':') + 1).equals(apiKey);
    }

    // Each poll shows one more step; the last step finishes the sale or the report
    private Map<String, Object> poll(Map<String, Object> request) {
        boolean sale = request.get("kind").equals("transactions");
        List<String> steps = sale ? SALE_STEPS : REPORT_STEPS;
        int polls = (Integer) request.get("polls") + 1;
        request.put("polls", polls);
        List<String> shown = new ArrayList<>(steps.subList(0, Math.min(polls, steps.size())));
        boolean finished = shown.size() == steps.size();
        JsonObject body = (JsonObject) request.get("request");
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("notifications", shown);
        if (sale) {
            long amount = body.get("amount").getAsLong();
            state.put("transactionType", body.get("transactionType").getAsString());
            state.put("amount", amount);
            state.put("currency", body.get("currency").getAsString());
            if (finished && !request.containsKey("transactionId")) {
                salesCount++;
                salesTotal += amount;
                request.put("transactionId", String.format("%012d", salesCount));
                request.put("authCode", String.format("%06d", (salesCount * 7919) % 1000000));
            }
            if (finished) {
                // Every sale ends with the result SUCCESSFUL and the scheme VISA here, whatever
                // the request holds, whereas a real card terminal reports the outcome and scheme
                // of the card actually presented, so a declined or cancelled payment never
                // appears.
                state.put("transactionResult", "SUCCESSFUL");
                state.put("transactionId", request.get("transactionId"));
                state.put("authCode", request.get("authCode"));
                state.put("cardSchemeName", "VISA");
                state.put("paymentMethod", "CARD");
            }
        } else {
            state.put("reportType", body.get("reportType").getAsString());
            if (finished) {
                state.put("terminalId", terminalId);
                state.put("salesCount", salesCount);
                state.put("salesTotal", String.format("%.2f", salesTotal / 100.0));
                state.put("currency", "GBP");
            }
        }
        return state;
    }

    public static void main(String[] args) throws IOException {
        new PaymentSenseTerminalStandIn(Integer.parseInt(args[0]), args[1], args[2]);
    }
}
