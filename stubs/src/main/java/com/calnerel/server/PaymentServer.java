package com.calnerel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the payment server that can't be had (the one com.calnerel.paymentsdk's
 * RestServiceClient posts to). A small working server on localhost that answers each JSON POST
 * from what it carries:
 * - {"transaction":{…}} (Transaction.convertToTransactionPayload): approved (200,
 *   {"status":"approved","transaction_id":…}) when it carries card data that matches its
 *   e_format (e_track_data for "idtech", emv_request for "idtech_emv", or a card_number for a
 *   card-not-present request) and, unless it is an AVS check, a positive transaction_amount;
 *   refused otherwise (402, {"status":"refused","message":…}).
 * - a device settings request (IDTECHBLEService.getDeviceSettings, carrying
 *   device_serial_number): the terminal configuration set for that serial number,
 *   {"general_configuration":{…}}; refused (404) for a serial number it doesn't know.
 * - anything else, or a body that is not JSON: 400.
 */
public class PaymentServer {

    public static final String PATH = "/api/transactions";

    private final HttpServer server;
    private final AtomicInteger nextId = new AtomicInteger(1);
    // each terminal's general_configuration, by device_serial_number
    private final Map<String, JSONObject> configurations = new ConcurrentHashMap<>();

    /** Starts on a free port of the loopback address. */
    public PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The URL to give RestServiceClient. */
    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + PATH;
    }

    /** Sets the general_configuration the server gives the reader of this serial number. */
    public void configure(String deviceSerialNumber, JSONObject generalConfiguration) {
        configurations.put(deviceSerialNumber, generalConfiguration);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        JSONObject reply = new JSONObject();
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
                reply.put("status", "error").put("message", "POST only");
            } else {
                JSONObject request = new JSONObject(read(ex.getRequestBody()));
                if (request.has("transaction")) {
                    JSONObject t = request.getJSONObject("transaction");
                    String refusal = check(t);
                    if (refusal == null) {
                        status = 200;
                        reply.put("status", "approved")
                                .put("transaction_id", String.valueOf(nextId.getAndIncrement()))
                                .put("action", t.optString("action", ""))
                                .put("transaction_amount", t.optString("transaction_amount", ""));
                    } else {
                        status = 402;
                        reply.put("status", "refused").put("message", refusal);
                    }
                } else if (request.has("device_serial_number")) {
                    JSONObject configuration = configurations.get(request.getString("device_serial_number"));
                    if (configuration != null) {
                        status = 200;
                        reply.put("general_configuration", configuration);
                    } else {
                        status = 404;
                        reply.put("status", "refused").put("message", "unknown device");
                    }
                } else {
                    status = 400;
                    reply.put("status", "error").put("message", "unknown request");
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
            try {
                reply.put("status", "error").put("message", "malformed request");
            } catch (JSONException ignored) {
            }
        }
        byte[] bytes = reply.toString().getBytes("utf-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Why the transaction is refused, or null when it is approved. */
    private static String check(JSONObject t) {
        String format = t.optString("e_format", "");
        boolean cardData;
        if (format.equals("idtech"))
            cardData = !t.optString("e_track_data", "").isEmpty();
        else if (format.equals("idtech_emv"))
            cardData = !t.optString("emv_request", "").isEmpty();
        else
            cardData = !t.optString("card_number", "").isEmpty();
        if (!cardData)
            return "no card data";
        if (t.optString("action", "").equals("avs_only"))
            return null;
        try {
            if (Double.parseDouble(t.optString("transaction_amount", "")) <= 0)
                return "amount must be positive";
        } catch (NumberFormatException e) {
            return "no valid transaction_amount";
        }
        return null;
    }

    /** A request's body as text (the profile and key servers read theirs here too). */
    public static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
