package com.belnenia.belnenia;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

// Sends the device's own user agent in place of OkHttp's
public class UserAgentInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("User-Agent", System.getProperty("http.agent", "Android"))
                .build());
    }
}
