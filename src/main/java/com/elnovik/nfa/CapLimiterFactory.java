/*
 * Chooses the cap limiter and the default limit by app package. For the package isHarif matches,
 * it uses HarifCapLimiter with no default limit. Otherwise it uses a CapLimiter keyed on the
 * interstitial unit ID, defaulting to one impression per hour.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.extras.ElnoVikApplication;

public class CapLimiterFactory {
    public static ICapLimiter getInstance(Context context, CapLimit capLimit) {
        if (isHarif(context)) {
            return new HarifCapLimiter();
        } else {
            return new CapLimiter(ElnoVikApplication.getDFPInterstitialUnitID(), capLimit);
        }
    }

    public static CapLimit getDefaultCapLimit(Context context) {
        if (isHarif(context)) {
            return null;
        } else {
            return new CapLimit(1, 1);
        }
    }

    public static boolean isHarif(Context context) {
        return context.getPackageName().equals("com.conduit.app_7a14dd7451a24ce19f9e94925e80ee09.app");
    }
}
