package com.dorvetec.server;

import com.calnerel.server.PaymentServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the profile server that can't be had (the one ProfileManager names by a fixed
 * address). A small working server on localhost at /api/devices:
 * - POST stores the posted profile ({deviceProfile:{…},model,manufacture}, as ProfileToJSON writes
 *   it) under its manufacture and model; 201 with the stored profile, 400 if the body lacks them.
 * - GET ?manufacture=…&model=… answers {"profiles":[profile]} (the shape JSONtoProfile reads), or
 *   {"profiles":[]} when none is stored; 400 without both parameters.
 * Any other path answers 404.
 */
public class ProfileServer {

    public static final String PATH = "/api/devices";

    private final HttpServer server;
    private final Map<String, JSONObject> profiles = new HashMap<>();

    /** Starts on a free port of the loopback address. */
    public ProfileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The base URL to give ProfileManager.setUrl. */
    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        String body;
        try {
            if (!ex.getRequestURI().getPath().equals(PATH)) {
                status = 404;
                body = "";
            } else if ("POST".equals(ex.getRequestMethod())) {
                JSONObject posted = new JSONObject(PaymentServer.read(ex.getRequestBody()));
                JSONObject profile = posted.getJSONObject("deviceProfile");
                synchronized (profiles) {
                    profiles.put(key(posted.getString("manufacture"), posted.getString("model")), profile);
                }
                status = 201;
                body = profile.toString();
            } else if ("GET".equals(ex.getRequestMethod())) {
                Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                if (!query.containsKey("manufacture") || !query.containsKey("model")) {
                    status = 400;
                    body = "";
                } else {
                    JSONArray list = new JSONArray();
                    synchronized (profiles) {
                        JSONObject profile = profiles.get(key(query.get("manufacture"), query.get("model")));
                        if (profile != null)
                            list.put(profile);
                    }
                    status = 200;
                    body = new JSONObject().put("profiles", list).toString();
                }
            } else {
                status = 405;
                body = "";
            }
        } catch (JSONException e) {
            status = 400;
            body = "";
        }
        byte[] bytes = body.getBytes("utf-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String key(String manufacture, String model) {
        return manufacture + "\n" + model;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null)
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), "utf-8"), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
        }
        return map;
    }
}
