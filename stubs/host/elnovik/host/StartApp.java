/*
 * The host's part of the start command (see README): Robolectric plays the device. It starts the
 * backend stand-in, lets Robolectric create the manifest's Application and launch the manifest's
 * launcher activity, follows the activities the app starts, runs the looper until the screen
 * settles, then prints the foreground activity and the texts on screen and writes a PNG of the
 * screen to target/start-screen.png.
 */
package elnovik.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.LocalBillingService;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final int SETTLE_ROUNDS = 40;

    @Test
    public void start() throws Exception {
        LocalBackend.start();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // A device has an ANDROID_ID; Robolectric's has none until one is given.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1e7b5d4a60");
        // Google Play's billing service, answered by the billing stand-in (it answers unpaid).
        Intent billing = new Intent(LocalBillingService.BIND_ACTION).setPackage(LocalBillingService.PACKAGE);
        ComponentName billingName = new ComponentName(LocalBillingService.PACKAGE, "com.android.vending.billing.InAppBillingService");
        ResolveInfo billingInfo = new ResolveInfo();
        billingInfo.serviceInfo = new ServiceInfo();
        billingInfo.serviceInfo.packageName = billingName.getPackageName();
        billingInfo.serviceInfo.name = billingName.getClassName();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(billing, billingInfo);
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(billing, billingName, new LocalBillingService(context));
        shadowOf((Application) context).setUnbindServiceCallsOnServiceDisconnected(false);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = launch(intent);
        for (int round = 0; round < SETTLE_ROUNDS; round++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = launch(next);
            }
        }
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Foreground activity: " + activity.getClass().getName());
        printTexts(root);
        writePng(root, new File("target/start-screen.png"));
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }
}
