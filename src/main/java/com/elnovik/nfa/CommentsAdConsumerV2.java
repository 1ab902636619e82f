/*
 * Places native ads among comment rows and requests more while the user scrolls. getPositions
 * counts top-level comments, computes the ad slots and stores them as positions. missingAdsCount
 * turns the gap between slots and held ads into a request size, capped at 3 and held at 0 while
 * under half the ads have impressions. onCommentBind posts fillRunnable on the main thread once
 * the bound row has moved more than seven rows, and the runnable asks both the adapter and the
 * manager to fill this consumer.
 */
package com.elnovik.nfa;

import android.os.Handler;
import android.os.Looper;

import com.elnovik.model.Comment;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommentsAdConsumerV2 implements AdConsumerV2 {

    private static final String TAG = CommentsAdConsumerV2.class.getCanonicalName();
    private static final int startFrom = 6;
    private static final int firstAdPosition = 6;
    /**
     * Below three top-level comments no ads are placed, and at most three are requested at once.
     */
    private static final int minimumCountForAds = 3;
    private static final int frequency = 7;

    private final ArrayList<NativeAd> ads = new ArrayList<>();
    private NativeAdsManager adsManager;
    private AdAdapterV2 adapter;
    /**
     * Both setActive and setVisible set this flag, and both isActive and fill read it.
     */
    private boolean isVisible;
    private Handler handler;
    /**
     * This starts at 0, so the first post needs a bind beyond row 7.
     */
    private int lastBindPosition;
    private List<Integer> positions;
    private Runnable fillRunnable;


    public CommentsAdConsumerV2(NativeAdsManager manager) {
        adsManager = manager;
        handler = new Handler(Looper.getMainLooper());
        positions = new ArrayList<>();

        // fill ads while the user scrolls through the comments
        fillRunnable = new Runnable() {
            @Override
            public void run() {
                // no new ad requests while less than half of the ads got impressions
                if (isActive() && getImpressionRate() > 0.5) {
                    adapter.fillConsumer(CommentsAdConsumerV2.this);
                    manager.fillConsumer(CommentsAdConsumerV2.this);
                }
            }
        };
    }

    public void consume(List<NativeAd> ad) {
        for (int i = 0; i < ad.size(); i++) {
            final NativeAd nativeAd = ad.get(i);
            // Comment ads always use layout mode 1.
            nativeAd.setLayoutMode(1);
            ads.add(nativeAd);

            String network = nativeAd.getNetwork() != null ? nativeAd.getNetwork().getNetworkName() : "";
            LogUtils.LOGI(NativeAdsManager.TAG, String.format("%s consumed ad #%d  %s", getTag(), i, network));
        }
        if (adapter != null) {
            adapter.onAdConsumed(ad);
        }
    }

    public void recycleAds() {
        Iterator<NativeAd> iterator = ads.iterator();

        while (iterator.hasNext()) {
            NativeAd ad = iterator.next();
            if (ad != null && ad.recyclable()) {
                ad.recycle(adsManager);
                // Removing recycled ads means they no longer count toward held ads or the
                // impression rate.
                iterator.remove();
            }
        }
    }

    public int missingAdsCount() {
        // This is negative when ads outnumber slots, and the min below keeps the negative value.
        int missing = positions.size() - ads.size();

        //currently minimum threshold is more than 50%
        if (getImpressionRate() < 0.5 && !ads.isEmpty()) {
            return 0;
        }

        return Math.min(missing, minimumCountForAds);
    }

    public double getImpressionRate(){
        if(ads.isEmpty()){
            return 1.0;
        }else{
            // Example: 3 of 4 ads impressed gives 0.75.
            return getImpressionCount()/(double)ads.size();
        }
    }

    public void onDestroy() {
        // Drops queued fillRunnable posts so none run after the ads are destroyed.
        handler.removeCallbacksAndMessages(null);

        for (NativeAd ad : ads) {
            if (ad != null) {
                ad.destroy();
            }
        }

        ads.clear();
        adapter = null;
    }

    @Override
    public boolean isActive() {
        return isVisible;
    }

    @Override
    public List<Integer> getPositions(List<RecyclerViewModel> data, List<RecyclerViewModel> result) {
        ArrayList<Integer> list = new ArrayList<>();

        LogUtils.LOGD("getting comments positions "+data.size());
        int totalCount = 0;
        // Only top-level comments, those without a parent, count; replies do not.
        for(RecyclerViewModel model:data){
            if(model.getModel() instanceof Comment){
                Comment comment = (Comment) model.getModel();
                if(comment.getParent() == null)
                    totalCount++;
            }
        }

        // This returns without storing, so positions keeps its previous slots.
        if (totalCount < minimumCountForAds) {
            return list;
        }

        // Three to six top-level comments get a single ad after the last row.
        if (totalCount <= 6) {
            list.add(data.size());
            positions = list;
            return list;
        }

        int count = 0;
        for (int i = 0; i < data.size(); i++) {
            RecyclerViewModel viewModel = data.get(i);
            if (!(viewModel instanceof CommentModel)){
                continue;
            }

            Comment comment = (Comment) data.get(i).getModel();
            if (comment.getParent() == null) {
                count++;
                // An ad slot follows every seventh top-level comment.
                if (count == frequency) {

                    // Skips the replies that follow the seventh comment so the ad lands after its
                    // whole thread.
                    while (i + 1 < data.size() &&
                            data.get(i + 1) instanceof CommentModel &&
                            ((Comment) data.get(i + 1).getModel()).getParent() != null) {
                        i++;
                    }

                    count = 0;

                    LogUtils.LOGV(TAG, "Adding ad at position " + (list.size() + i + 1));
                    // Adding list.size() shifts the index past the ads already inserted. Example:
                    // if the seventh comment's thread ends at row 9, the ad goes to 10; if the
                    // next thread ends at row 20, that ad goes to 22.
                    list.add(list.size() + i + 1);
                }
            }
        }

        positions = list;

        return list;
    }

    @Override
    public List<NativeAd> getNativeAds() {
        return ads;
    }

    @Override
    public NativeAdsManager getAdManager() {
        return adsManager;
    }

    @Override
    public void setActive(boolean active) {
        isVisible = active;
    }

    @Override
    public void fill() {
        if (isVisible) {
            adsManager.fillConsumer(this);
        }
    }

    @Override
    public int canImproveAd(int networkPriority) {
        return -1;
    }

    public int getFilledAdsCount() {
        return ads.size();
    }

    @Override
    public List<NativeAdItem> getAds() {
        return null;
    }

    @Override
    public boolean improveAd(NativeAd nativeAd) {
        return false;
    }

    @Override
    public int getAdType() {
        return ConfigFetcher.COMMENTS;
    }

    @Override
    public String getTag() {
        return "Comments";
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public NativeAdsManager getAdsManager() {
        return adsManager;
    }

    @Override
    public void setAdapter(AdAdapterV2 adapter) {
        this.adapter = adapter;
    }

    /**
     * Counts held ads with a recorded impression, and getImpressionRate divides this by the number
     * of held ads.
     */
    public int getImpressionCount() {
        int count = 0;
        for(int i = 0; i < ads.size(); i++){
            if(ads.get(i).isImpressionRecorded()){
                count++;
            }
        }

        return count;
    }

    public void onCommentBind(int position) {
        //check for difference with previous
        if (Math.abs(lastBindPosition - position) > frequency) {
            lastBindPosition = position;
            handler.post(fillRunnable);
        }
    }
}
