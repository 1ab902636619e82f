package com.elnovik;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.LocalBillingService;

import elnovik.backend.LocalBackend;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static com.elnovik.AppHarness.list;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in the ads tests: Google Play's billing service as the app binds it, answered
 * by the given billing stand-in; and the feed read as a user scrolls it.
 */
final class AdsHost {

    private AdsHost() {
    }

    static <T extends LocalBillingService> T start(T billing) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(LocalBillingService.BIND_ACTION).setPackage(LocalBillingService.PACKAGE);
        ComponentName name = new ComponentName(LocalBillingService.PACKAGE, "com.android.vending.billing.InAppBillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, billing);
        // As on a device, unbinding does not report the service disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return billing;
    }

    /**
     * The texts of the list on screen, every row scrolled into view in turn.
     */
    static List<String> feedTexts() {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list(AppHarness.foreground().getWindow().getDecorView());
        for (int row = 0; list != null && list.getAdapter() != null && row < list.getAdapter().getItemCount(); row++) {
            list.scrollToPosition(row);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            texts.addAll(AppHarness.texts(list));
        }
        return texts;
    }

    /**
     * The requests the backend stand-in got that start with the prefix.
     */
    static List<String> requests(String prefix) {
        return LocalBackend.start().state().requests.stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
    }
}
