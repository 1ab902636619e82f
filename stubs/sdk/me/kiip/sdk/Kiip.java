// Stand-in for the Kiip rewards SDK, which Maven Central does not serve. There is no reward
// service behind it: sessions open and close at once, and saving a moment gives a plain
// placeholder reward for that moment.
package me.kiip.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Kiip {
    private static Kiip instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static Kiip init(Context context, String appKey, String appSecret) {
        return new Kiip();
    }

    public static Kiip getInstance() {
        return instance;
    }

    public static void setInstance(Kiip kiip) {
        instance = kiip;
    }

    public void startSession(final Callback callback) {
        handler.post(() -> callback.onFinished(this, null));
    }

    public void endSession(final Callback callback) {
        handler.post(() -> callback.onFinished(this, null));
    }

    public void saveMoment(final String momentId, final Callback callback) {
        handler.post(() -> callback.onFinished(this, new Poptart(momentId)));
    }

    public interface Callback {
        void onFailed(Kiip kiip, Exception exception);

        void onFinished(Kiip kiip, Poptart poptart);
    }
}
