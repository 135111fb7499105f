/*
 * Stand-in for the app's three servers, which can't be had here: the config server (data2.json,
 * encrypted on each request as HttpService's EncryptionInterceptor decrypts it), the auth server
 * (auth.php, checked against users.json) and the VPN profiles (profiles/). One HTTP server on
 * 127.0.0.1: the JVM's proxy setting (http.proxyHost, http.proxyPort) points the app's requests at
 * it, so they keep their own URLs, and it routes them by path.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    private static final File DATA = new File("stubs/stubserver");
    // HttpService's passphrase: IV its MD5 digest, key its SHA-256 digest
    public static final String PASSPHRASE = "ENCRYPTION_PASSPHRASE_PLACEHOLDER";
    public String passphrase = PASSPHRASE;
    private final HttpServer mServer;

    public StubServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        useAsProxy();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            if (path.endsWith("/data2.json")) {
                body = encrypt(read("data2.json"));
            } else if (path.endsWith("/auth.php")) {
                JSONObject answer = authenticate(query(exchange.getRequestURI().getRawQuery()));
                status = answer.getString("Status").equals("Failed") ? 401 : 200;
                body = answer.toString();
            } else if (path.startsWith("/profiles/") && new File(DATA, path).isFile()) {
                body = read(path);
            } else {
                status = 404;
                body = "<html><body><h1>404 Not Found</h1></body></html>";
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Status FirstUse (no expiry date yet), OK or Expired, from the user's expiry date and today
    private JSONObject authenticate(Map<String, String> query) throws Exception {
        JSONArray users = new JSONArray(read("users.json"));
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!user.getString("Username").equals(query.get("username"))
                    || !user.getString("Password").equals(query.get("password"))) {
                continue;
            }
            String expireDate = user.getString("ExpireDate");
            if (expireDate.isEmpty()) {
                return new JSONObject(read("auth.json")).put("Status", "FirstUse");
            }
            long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expireDate));
            JSONObject answer = days < 0 ? new JSONObject().put("Status", "Expired")
                    : new JSONObject(read("auth.json")).put("Status", "OK");
            return answer.put("ExpireAt", days).put("ExpireDate", expireDate);
        }
        return new JSONObject().put("Status", "Failed");
    }

    private String encrypt(String plain) throws Exception {
        byte[] iv = MessageDigest.getInstance("MD5").digest(passphrase.getBytes(StandardCharsets.UTF_8));
        byte[] key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }
}
