/*
 * Checks native ad selection and ad config caching at unit level, against the local backend.
 * manager() builds a NativeAdsManager from an inline config holding the given networks plus a
 * MobFox entry at priority 9. feed() asks it to fill a four-item feed with one ad slot, then runs
 * ten seconds of looper time so the ad requests finish. The last test drives ConfigFetcher through
 * a first fetch, a cache hit and an expired cache.
 */
package com.elnovik;

import android.app.Application;

import com.google.gson.Gson;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.DefaultFeedConsumer;
import com.elnovik.nfa.NFAResponse;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsRulesTest {

    // Before the app's first HTTP client, which takes the proxy in force when it is built.
    private final LocalBackend backend = LocalBackend.start();
    private final Application app = RuntimeEnvironment.getApplication();

    private NativeAdsManager manager(String networks, String capLimit) {
        NativeAdsManager manager = new NativeAdsManager(app, ConfigFetcher.NATIVE, false);
        // capLimit is pasted in as raw JSON, so callers pass either null or an object literal.
        manager.onFetched(new Gson().fromJson("{\"geo\":\"local\",\"capLimit\":" + capLimit + ",\"networks\":["
                + networks + ",{\"networkName\":\"MobFox\",\"priority\":9}]}", NFAResponse.class));
        // Set directly, so these tests do not wait on the ad-removal check.
        manager.setCanShowAds(true);
        return manager;
    }

    /**
     * A feed of four items: one ad slot.
     */
    private DefaultFeedConsumer feed(NativeAdsManager manager) {
        DefaultFeedConsumer feed = new DefaultFeedConsumer(app, manager);
        // Four null rows and no earlier rows; the consumer works out its ad positions from the
        // count alone.
        feed.getPositions(Collections.<RecyclerViewModel>nCopies(4, null), Collections.<RecyclerViewModel>emptyList());
        manager.fillConsumer(feed);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        return feed;
    }

    @Test
    public void failingNetworkIsRetriedThenTheNextOneInConfigOrderFills() {
        // DFP_DS gets an empty placementID so that it cannot fill; after it is retried, the next
        // network by priority, AdmobNative, fills.
        NativeAdsManager manager = manager("{\"networkName\":\"DFP_DS\",\"priority\":1,\"customFields\":{\"placementID\":\"\"}},"
                + "{\"networkName\":\"AdmobNative\",\"priority\":2,\"customFields\":{\"placementID\":\"second\"}}", "null");
        DefaultFeedConsumer feed = feed(manager);
        assertEquals(1, feed.getNativeAds().size());
        assertEquals("AdmobNative", feed.getNativeAds().get(0).getNetworkName());
    }

    @Test
    public void adUnitCapStopsEveryNetwork() {
        NativeAdsManager manager = manager("{\"networkName\":\"DFP_DS\",\"priority\":1,\"adUnit\":\"/elnovik/native\",\"customFields\":{\"placementID\":\"first\"}},"
                + "{\"networkName\":\"AdmobNative\",\"priority\":2,\"customFields\":{\"placementID\":\"second\"}}",
                "{\"times\":1,\"frequencyInHours\":1}");
        DefaultFeedConsumer first = feed(manager);
        assertEquals("DFP_DS", first.getNativeAds().get(0).getNetworkName());
        // Records an impression so that the unit's one-an-hour allowance is used up.
        first.getNativeAds().get(0).recordImpression(3);
        // The second fill gets no ad from any network, AdmobNative included, though only DFP_DS
        // names the capped unit.
        assertTrue(feed(manager).getNativeAds().isEmpty());
    }

    @Test
    public void adConfigIsAnsweredFromCacheAndRefreshedOnceExpired() {
        List<NFAResponse> answers = new ArrayList<>();
        ConfigFetcher.onConfigFetchedListener listener = new ConfigFetcher.onConfigFetchedListener() {
            @Override
            public void onFetched(NFAResponse response) {
                answers.add(response);
            }

            @Override
            public void onError() {
            }
        };
        String request = "GET https://ads.adconfig.example/v1/elnovik/native/android/";
        ConfigFetcher fetcher = new ConfigFetcher(app);
        fetcher.fetchConfig(ConfigFetcher.NATIVE, listener);
        // The first fetch has no cache, so its answer arrives only after the network request.
        AppHarness.waitFor(() -> answers.size() == 1);
        assertEquals("DFP_DS", answers.get(0).getNetworks().get(0).getNetworkName());

        new ConfigFetcher(app).fetchConfig(ConfigFetcher.NATIVE, listener);
        // A new fetcher answers from the cache before any looper work, and the settle then shows
        // that no second request was made.
        assertEquals(2, answers.size());
        AppHarness.settle();
        assertEquals(1, AdsHost.requests(request).size());

        // Moves the cache expiry three hours into the past.
        SharedPreference.writeLong(fetcher.getCacheExpirationKey(ConfigFetcher.NATIVE, null),
                System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3));
        new ConfigFetcher(app).fetchConfig(ConfigFetcher.NATIVE, listener);
        // An expired cache is still answered at once (answer 3), then refreshed from the network
        // (answer 4), which makes two requests in all.
        assertEquals(3, answers.size());
        AppHarness.waitFor(() -> answers.size() == 4);
        assertEquals(2, AdsHost.requests(request).size());
    }
}
