/*
 * Builds the app's two HTTP requests and the OkHttp clients that send them. The app-data request
 * goes through the getHttpClient client, whose EncryptionInterceptor replaces each 200 response
 * body with its Base64-decoded, AES-decrypted text. The login request uses the
 * getHttpClientClearText client, which lacks that interceptor. Both clients are created on first
 * use and then reused.
 */
package com.belnenia.belnenia;

import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpService {
    private static final String SERVER = "http://app-config.example/mob/data2.json?rand=%s";
    private static final String API_URL = "http://203.0.113.10/IBSng/user/auth.php?username=%s&password=%s";
    private static OkHttpClient mHttpClientClearText;
    private static OkHttpClient mHttpClient;

    public static OkHttpClient getHttpClientClearText() {
        // Only a network interceptor is added here, so response bodies reach callers as sent.
        if (mHttpClientClearText == null) {
            mHttpClientClearText = new OkHttpClient
                    .Builder()
                    .addNetworkInterceptor(new UserAgentInterceptor())
                    .build();
        }
        return mHttpClientClearText;
    }

    public static OkHttpClient getHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = new OkHttpClient
                    .Builder()
                    .addInterceptor(new EncryptionInterceptor())
                    .addNetworkInterceptor(new UserAgentInterceptor())
                    .build();
        }
        return mHttpClient;
    }

    public static Request getAuthenticateRequest(String username, String password) {
        return new Request.Builder()
                .url(String.format(Locale.ROOT, API_URL, Uri.encode(username), Uri.encode(password)))
                .build();
    }

    public static Request getApplicationData() {
        return new Request.Builder()
                .url(String.format(SERVER, UUID.randomUUID().toString()))
                .build();
    }

    public static class EncryptionInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            // Only 200 responses are decoded; any other code is returned untouched.
            if (response.code() == 200) {
                // string() consumes the body, so both the success and the failure paths must build
                // a new body from the text already read.
                String body = response.body().string();
                try {
                    String newBody = decryptStrAndFromBase64("ENCRYPTION_PASSPHRASE_PLACEHOLDER",
                            "ENCRYPTION_PASSPHRASE_PLACEHOLDER",
                            body);
                    ResponseBody newResponseBody = ResponseBody.create(response.body().contentType(), newBody);
                    return response.newBuilder().body(newResponseBody).build();
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any decode or decrypt failure the original text is returned with the same
                    // content type.
                    return response.newBuilder().body(ResponseBody.create(response.body().contentType(), body)).build();
                }
            }
            return response;
        }

        // IV is the MD5 digest of the first passphrase, key the SHA-256 digest of the second
        public static byte[] decrypt(String iv, String key, byte[] data) throws Exception {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(iv.getBytes());
            byte[] iv_ = md.digest();
            md = MessageDigest.getInstance("SHA-256");
            md.update(key.getBytes());
            // The MD5 digest is 16 bytes, matching the AES block size a CBC IV needs, and the
            // 32-byte SHA-256 digest selects AES-256.
            return decrypt(iv_, md.digest(), data);
        }

        static byte[] decrypt(byte[] iv, byte[] key, byte[] data) throws Exception {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            return cipher.doFinal(data);
        }

        public static String decryptStrAndFromBase64(String iv, String key, String data) throws Exception {
            // Base64 flag 0 is DEFAULT; doFinal strips the PKCS5 padding and the plaintext bytes
            // are read as UTF-8.
            byte[] data_ = decrypt(iv, key, Base64.decode(data.getBytes("UTF-8"), 0));
            return new String(data_, "UTF-8");
        }
    }
}
