package com.elnovik.connection;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * When the backend refuses the server key (HTTP 401), logs the device in silently again to get a
 * new one; once per locale, as each locale's backend keeps its own keys.
 */
public class ServerKeyRecoveryInterceptor implements Interceptor {

    private static volatile boolean recovered;

    public static void onLocaleChanged() {
        recovered = false;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() == 401 && claimRecovery()) {
            LogUtils.LOGI("ServerKeyRecovery", "Server key refused, logging in silently again");
            CommentsManager.getInstance(ElnoVikApplication.getinstance()).loginSilently(null);
        }
        return response;
    }

    private static synchronized boolean claimRecovery() {
        if (recovered) {
            return false;
        }
        recovered = true;
        return true;
    }
}
