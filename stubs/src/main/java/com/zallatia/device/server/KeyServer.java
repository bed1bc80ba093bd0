package com.zallatia.device.server;

import com.calnerel.server.PaymentServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the remote key injection server that can't be had (the hosts RemoteKeyInjectionTask
 * names by fixed addresses). A small working HTTPS server on localhost, whose certificate (CN and
 * SAN localhost, 127.0.0.1) is the one in the trust store shipped as raw resource mystore.bks.
 * Point the task at it with device_setSymmetric_RKI_URL / RemoteKeyInjectionTask.SRKI_URL,
 * LSRKI_URL and RKI_URL (getUrl). It answers from what each request carries:
 * - POST (any path), body "IDTECH0n" + serial + reader data [";" + extra]: the text
 *   "IDTECH0nY" + the key data for the reader, a 48-byte MAC of the body under the server's key in
 *   hex; "IDTECH0nN" when the serial is refused; 400 for any other body.
 * - GET .../authorize/{serial}/{fw}, .../step1/{reader reply}, .../step2/{serial}/{reader reply},
 *   .../step3/{serial}/{reader reply}: JSON {"Authorize"|"Step 1"|"Step 2"|"Step 3": {...}} with
 *   Result Success and the next reader command framed 02 len payload lrc sum 03 (Command: the RKI
 *   start 55524B4930; Command4 / Command5: 55524B4931 / 55524B4932 + MAC of the reply) or, for
 *   step 3, "Mac Result" (MAC of the reply); Result Fail with "Error Code: " 01 when the serial is
 *   refused; 404 for any other path.
 */
public class KeyServer {
    private static final String STORE_PASSWORD = "keyserver";
    // PKCS12 holding the server's private key and the certificate of mystore.bks
    private static final String SERVER_KEY
            = "MIIEFgIBAzCCA8AGCSqGSIb3DQEHAaCCA7EEggOtMIIDqTCCATAGCSqGSIb3DQEHAaCCASEEggEdMIIBGTCCARUGCyqGSIb3DQEM"
            + "CgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBTyNGqQLQzRODamJoGCntRSorTm7gICJxACASAwDAYIKoZI"
            + "hvcNAgkFADAdBglghkgBZQMEASoEEHRlHlw8MEI4WshS+qgX/BYEUKq8F625T4xLk7cj8k/B45pbX4XenGBJ0RTov+Z7ByFmJssS"
            + "N0W/wIV5NJ2YWDXxo8uArzNjOoBwhuSkd7rFN/l3yB4eUiwIbnv+o+6Zr0saMUYwIQYJKoZIhvcNAQkUMRQeEgBrAGUAeQBzAGUA"
            + "cgB2AGUAcjAhBgkqhkiG9w0BCRUxFAQSVGltZSAxNzk3MjcwMDI4ODEwMIICcQYJKoZIhvcNAQcGoIICYjCCAl4CAQAwggJXBgkq"
            + "hkiG9w0BBwEwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFFtMu36xydf1a+Ot6ywze8kVMtvtAgInEAIBIDAMBggqhkiG"
            + "9w0CCQUAMB0GCWCGSAFlAwQBKgQQsWwQUXO8hrnmeKy0u62n9YCCAeArof7KYNuO4oQormMD71Jz7TGKp/MmCwfGDTSuwTGGPiMC"
            + "4vJoNjsnWIz37uxLPYsfefp4bIa8chseMButdK5wC/UbCKD1axbjB07NGCcMF0xFut6q9zkdvebbZTRMcjBhqLc4XVaBBdISF8+b"
            + "si1e4ru++woyJ10iWSwQt2YQKaA141SMuUahaqHFbDG8xHTHEmvRXlWJMEbbVLujmBtdMELNSDDi9QR/qm5WdHBvPacRsOxmjVVt"
            + "TO/XfLpRWPPUj6GgzOmC+hrEJ8Dh5tZbIc0eriJdg0dZO2M2+HZLLYnLgG58XvpgnFUVEhZi9urZxlm4Hy1PqJlpxbIwJBCBwZV1"
            + "b7kJ7NlZIIc9GTNv2XzwfkEdcLpZ1rQXDckRBM6ay2NgLBjqxZmozlFRs0B8ekRLya3f2M2xhIjeWvQ2NN83rE6rgwgJgASw0kqi"
            + "x06jUZ0nlWM00i7rJHvMziS+Mi8e9Vv+ZnQSqmQ+HYge0LF2LNRsEEQbJc/jEsrVKe46y8JHRqz3VJLVL6/2Zl3nTKBkV3CyoIje"
            + "DW61YYZvYwgr/xFrHiGTsw+z4OfcWVG4boeDF48q+3sxWbrLRYG6ds9cEJKRV+9fSt6jqUGS21c4GAfUHiZ8Th+GDr+aTuwwTTAx"
            + "MA0GCWCGSAFlAwQCAQUABCCQwRddt1QW9NkJhXC7640JP9KpqS7+vv8GHgDL7vKHPAQUN21VMSW1OpJwH+T7aykiHWSM+vACAicQ";
    private static final byte[] MAC_KEY = "key server stand-in".getBytes(StandardCharsets.US_ASCII);

    private final HttpsServer server;
    private final Set<String> refused = new HashSet<>();

    /** Starts on a free port of the loopback address. */
    public KeyServer() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        keys.load(new ByteArrayInputStream(Base64.getDecoder().decode(SERVER_KEY)), STORE_PASSWORD.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        // the first TLS provider (Conscrypt under Robolectric), as the JDK's fails to start after it
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** URL of a text (POST) service, e.g. getUrl("/api/srki/process"). */
    public String getUrl(String path) {
        return "https://localhost:" + server.getAddress().getPort() + path;
    }

    /** Refuses every request of this serial number from now on. */
    public synchronized void refuse(String serial) {
        refused.add(serial);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized boolean isRefused(String serialAndData) {
        for (String s : refused) {
            if (serialAndData.startsWith(s)) {
                return true;
            }
        }
        return false;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                String req = PaymentServer.read(ex.getRequestBody());
                if (req.matches("IDTECH0[0-9].+")) {
                    String step = req.substring(0, 8);
                    body = "\"" + (isRefused(req.substring(8)) ? step + "N" : step + "Y" + mac(req)) + "\"";
                } else {
                    status = 400;
                    body = "";
                }
            } else {
                JSONObject answer = answer(ex.getRequestURI().getPath());
                if (answer != null) {
                    body = answer.toString();
                } else {
                    status = 404;
                    body = "";
                }
            }
        } catch (JSONException | GeneralSecurityException e) {
            status = 500;
            body = "";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    // the JSON answer of a GET path, or null for an unknown one
    private JSONObject answer(String path) throws JSONException, GeneralSecurityException {
        String[] p = path.split("/");
        for (int i = 0; i < p.length; i++) {
            int left = p.length - i - 1;
            JSONObject inner = new JSONObject();
            String key;
            if (p[i].equals("authorize") && left == 2) {
                key = "Authorize";
                inner.put("Command", frame("55524B4930"));
            } else if (p[i].equals("step1") && left == 1) {
                key = "Step 1";
                inner.put("Command4", frame("55524B4931" + mac(p[i + 1])));
            } else if (p[i].equals("step2") && left == 2) {
                key = "Step 2";
                inner.put("Command5", frame("55524B4932" + mac(p[i + 2])));
            } else if (p[i].equals("step3") && left == 2) {
                key = "Step 3";
                inner.put("Mac Result", mac(p[i + 2]));
            } else {
                continue;
            }
            if (left == 2 && isRefused(p[i + 1])) {
                inner = new JSONObject().put("Error Code: ", "01");
                inner.put("Result", "Fail");
            } else {
                inner.put("Result", "Success");
            }
            return new JSONObject().put(key, inner);
        }
        return null;
    }

    // 02, little-endian length, payload, LRC, sum, 03
    private static String frame(String payloadHex) {
        int n = payloadHex.length() / 2;
        int lrc = 0;
        int sum = 0;
        for (int i = 0; i < n; i++) {
            int b = Integer.parseInt(payloadHex.substring(2 * i, 2 * i + 2), 16);
            lrc ^= b;
            sum += b;
        }
        return String.format(Locale.US, "02%02X%02X%s%02X%02X03", n & 0xFF, n >> 8, payloadHex, lrc, sum & 0xFF);
    }

    private static String mac(String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA384");
        mac.init(new SecretKeySpec(MAC_KEY, "HmacSHA384"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.US_ASCII))) {
            sb.append(String.format(Locale.US, "%02X", b));
        }
        return sb.toString();
    }
}
