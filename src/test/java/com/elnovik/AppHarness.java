package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import elnovik.backend.LocalBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host does (see stubs/host StartApp): the backend stand-in, then the
 * manifest's launcher, following every activity the app starts. The looper is run in steps
 * while background work (tasks, OkHttp calls) lands.
 */
public final class AppHarness {

    /**
     * Every device has an ANDROID_ID; Robolectric's has none until one is given.
     */
    public static final String DEVICE_ID = "3f2a9c1e7b5d4a60";

    private static Activity foreground;
    private static final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

    private AppHarness() {
    }

    /**
     * Starts the app at its launcher and returns once the home screen has loaded.
     */
    public static MainActivity launchHome() {
        closeAll();
        LocalBackend.start();
        android.content.Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        foreground = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        waitFor(() -> foreground instanceof MainActivity);
        settle();
        return (MainActivity) foreground;
    }

    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            launched.add(controller);
            foreground = controller.setup().get();
            return foreground;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Ends the activities an earlier test of the same class left, so their receivers stop.
     */
    private static void closeAll() {
        for (ActivityController<? extends Activity> controller : launched) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyEnded) {
                // finished by the app itself, or never fully started
            }
        }
        launched.clear();
        foreground = null;
    }

    /**
     * The activity on top: the last one the app started.
     */
    public static Activity foreground() {
        return foreground;
    }

    /**
     * Runs the main looper and lets background work land, a few rounds; follows started activities.
     */
    public static void settle() {
        for (int round = 0; round < 8; round++) {
            step();
        }
    }

    /**
     * Settles until the condition holds; fails after about 15 seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int round = 0; round < 150; round++) {
            if (condition.getAsBoolean()) {
                return;
            }
            step();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private static void step() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper();
        if (foreground != null) {
            Intent next = shadowOf(foreground).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(foreground.getPackageName())) {
                launch(next);
            }
        }
    }

    /**
     * The texts of the visible TextViews under the view.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The first shown view under root whose text contains the given text.
     */
    public static View find(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first shown list under root.
     */
    public static RecyclerView list(View root) {
        if (root instanceof RecyclerView && root.isShown()) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the view or its nearest clickable parent, then settles.
     */
    public static void tap(View view) {
        assertNotNull(view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /**
     * The item of the screen's options menu, as its toolbar holds it.
     */
    public static MenuItem menuItem(Activity activity, int id) {
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Taps a shown item of the screen's options menu.
     */
    public static void tapMenu(Activity activity, MenuItem item) {
        assertTrue(item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    public static void tapMenu(Activity activity, int id) {
        tapMenu(activity, menuItem(activity, id));
    }

    public static List<String> screenTexts() {
        return texts(foreground.getWindow().getDecorView());
    }
}
