/*
 * Connects the Kiip SDK to an activity's create, start and stop calls. Each call does nothing
 * unless both the Kiip app key and secret in ElnoVikApplication are non-empty.
 */
package com.elnovik.viewadapters.v2.ads;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.elnovik.extras.ElnoVikApplication;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

// Helper around the Kiip SDK session and fragment handling
public class KiipHelper {
    /**
     * Tag under which the Kiip fragment is added and later found.
     */
    private static final String KIIP_TAG = "kiip_fragment_tag";

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        // Only an AppCompatActivity can host the support KiipFragmentCompat. On recreation the
        // fragment is looked up by tag rather than added again, because the fragment manager
        // restores added fragments.
        if ((activity instanceof AppCompatActivity) && hasValidKeys()) {
            if (savedInstanceState != null) {
                ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(KIIP_TAG);
            } else {
                KiipFragmentCompat kiipFrag = new KiipFragmentCompat();
                ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction().add(kiipFrag, KIIP_TAG).commit();
            }
        }
    }

    public static void onStart(Activity activity) {
        if (Kiip.getInstance() != null && hasValidKeys()) {
            // The session callbacks ignore both outcomes, so a failed start passes silently.
            Kiip.getInstance().startSession(new Kiip.Callback() {
                @Override
                public void onFailed(Kiip kiip, Exception e) {

                }

                @Override
                public void onFinished(Kiip kiip, Poptart poptart) {

                }
            });
        }
    }

    public static void onStop(Activity activity) {
        if (Kiip.getInstance() != null && hasValidKeys()) {
            Kiip.getInstance().endSession(new Kiip.Callback() {
                @Override
                public void onFailed(Kiip kiip, Exception e) {

                }

                @Override
                public void onFinished(Kiip kiip, Poptart poptart) {

                }
            });
        }
    }

    /**
     * Every entry point checks this before touching the SDK or adding the fragment.
     */
    public static boolean hasValidKeys() {
        return !TextUtils.isEmpty(ElnoVikApplication.kiipAppSecret) &&
                !TextUtils.isEmpty(ElnoVikApplication.kiipAppKey);
    }

}
