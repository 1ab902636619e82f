package com.elnovik.connection;

import com.elnovik.locale.LocaleManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends every call to the current locale's host, which may differ from the one the service was
 * built with.
 */
public class ElnovikInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(request.newBuilder()
                .url(LocaleManager.getInstance().interceptURL(request, request.url()))
                .build());
    }
}
