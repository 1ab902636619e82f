/*
 * Picks the layout and builds the RecyclerView view holder for an integer ad type, with setup for
 * particular networks. It also defines the abstract provider that each network subclasses. The
 * provider decides whether an ad is shown collapsed and restyles a bound holder, using an explicit
 * layout mode or the int stored under "bundle_ad_type" in an arguments Bundle. The carrier View
 * only keeps a reference to one provider through its getter and setter.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.UIUtils;
import com.sharethrough.sdk.BasicAdView;

import me.kiip.sdk.KiipNativeRewardViewHolder;

public class NativeAdCarrier extends View {
    private RealAdViewProvider realAdProvider;

    public NativeAdCarrier(Context context) {
        super(context);
    }

    public NativeAdCarrier(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdCarrier(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RealAdViewProvider getRealAdProvider() {
        return realAdProvider;
    }

    public void setRealAdProvider(RealAdViewProvider realAdProvider) {
        this.realAdProvider = realAdProvider;
    }

    /**
     * Plain equality checks against the view type constants. Any type not listed falls through to
     * the large cover layout. SHARETHROUGH and SHARETHROUGH_COLLAPSED return the same outer layout
     * because createViewHolder tells them apart with the inner layout it passes to
     * prepareWithResourceIds.
     */
    public static int getLayoutResourceId(int adType) {
        if (adType == Constants.ViewTypes.FACEBOOK) {
            return R.layout.native_ad_facebook;
        } else if (adType == Constants.ViewTypes.FACEBOOK_COLLAPSED) {
            return R.layout.native_ad_collapsed_facebook;
        } else if (adType == Constants.ViewTypes.SHARETHROUGH) {
            return R.layout.native_ad_sharethrough;
        } else if (adType == Constants.ViewTypes.SHARETHROUGH_COLLAPSED) {
            return R.layout.native_ad_sharethrough;
        } else if (adType == Constants.ViewTypes.FLURRY) {
            return R.layout.native_ad_large_cover_layout;
        } else if (adType == Constants.ViewTypes.FLURRY_COLLAPSED) {
            return R.layout.native_ad_collapsed;
        } else if (adType == Constants.ViewTypes.ADMOB) {
            return R.layout.native_ad_admob;
        } else if (adType == Constants.ViewTypes.MOPUB) {
            return R.layout.native_ad_mopub;
        } else if (adType == Constants.ViewTypes.MOPUB_COLLAPSED) {
            return R.layout.native_ad_mopub_collapsed;
        } else if (adType == Constants.ViewTypes.DFP_UNIFIED_AD) {
            return R.layout.native_ad_dfp_unified_ad;
        } else if (adType == Constants.ViewTypes.DFP_UNIFIED_AD_COLLAPSED) {
            return R.layout.native_ad_dfp_unified_ad_collapsed;
        } else if (adType == Constants.ViewTypes.HYPER) {
            return R.layout.native_ad_large_cover_layout;
        } else if (adType == Constants.ViewTypes.HYPER_COLLAPSED) {
            return R.layout.native_ad_collapsed;
        } else if (adType == Constants.ViewTypes.MOBFOX) {
            return R.layout.native_ad_large_cover_layout;
        } else if (adType == Constants.ViewTypes.MOBFOX_COLLAPSED) {
            return R.layout.native_ad_collapsed;
        } else if (adType == Constants.ViewTypes.KIIP) {
            return R.layout.navie_ad_avocarrot_collapsed;
        } else {
            return R.layout.native_ad_large_cover_layout;
        }
    }

    /**
     * KIIP returns a KiipNativeRewardViewHolder built from its own layout and skips all later
     * setup. The DFP types get a DFPViewHolder over a fresh inflation of the same layout. Every
     * other type wraps the inflated root in a NativeAdViewHolder.
     */
    public static RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int adType) {
        int res = getLayoutResourceId(adType);
        NativeAdViewHolder viewHolder;
        // attachToRoot is false because RecyclerView adds item views to the parent itself. The
        // cast needs the layout's top element to be a ViewGroup.
        ViewGroup root = (ViewGroup) inflater.inflate(res, parent, false);
        if (adType == Constants.ViewTypes.KIIP) {
            View view = inflater.inflate(R.layout.native_ad_kiip, parent, false);
            return new KiipNativeRewardViewHolder(view, R.id.kiip_native_reward_view);
        } else if (adType == Constants.ViewTypes.DFP_UNIFIED_AD ||
                adType == Constants.ViewTypes.DFP_UNIFIED_AD_COLLAPSED) {
            viewHolder = new NativeDFPAdapter.DFPViewHolder(inflater.inflate(res, parent, false));
        } else {
            viewHolder = new NativeAdViewHolder(root);
        }
        // The Sharethrough layout's root must be a BasicAdView, or this cast throws. Both
        // Sharethrough types use the same outer layout and differ only in the inner layout passed
        // here, with -1 given as the third id.
        if (adType == Constants.ViewTypes.SHARETHROUGH) {
            BasicAdView basicAdView = (BasicAdView) viewHolder.root;
            basicAdView.prepareWithResourceIds(R.layout.native_ad_sharethrough_large_cover,
                    R.id.ad_title, -1, R.id.category, R.id.cover_parent, R.id.ad_icon, R.id.brand_logo, R.id.slug);
            NativeSharethroughAdsAdapter.initializeSharethroughViewHolder(basicAdView, viewHolder);
        } else if (adType == Constants.ViewTypes.SHARETHROUGH_COLLAPSED) {
            BasicAdView basicAdView = (BasicAdView) viewHolder.root;
            basicAdView.prepareWithResourceIds(R.layout.native_ad_sharethrough_collapsed,
                    R.id.ad_title, -1, R.id.category, R.id.cover_parent, R.id.ad_icon, R.id.brand_logo, R.id.slug);
            NativeSharethroughAdsAdapter.initializeSharethroughViewHolder(basicAdView, viewHolder);
        } else if (adType == Constants.ViewTypes.ADMOB) {
            // The 16 is converted with getSizeInDp using the parent's context before it is used as
            // top padding.
            viewHolder.root.setPadding(0, CommonUtilities.getSizeInDp(parent.getContext(),
                    16), 0, 0);
        }
        // Only expanded types are listed, so collapsed layouts keep their own cover size. Both
        // views are null-checked because a layout may lack ad_cover or cover_parent, and
        // findViewById then leaves the field null.
        if (adType == Constants.ViewTypes.ADMOB ||
                adType == Constants.ViewTypes.SHARETHROUGH ||
                adType == Constants.ViewTypes.FACEBOOK ||
                adType == Constants.ViewTypes.FLURRY ||
                adType == Constants.ViewTypes.MOPUB ||
                adType == Constants.ViewTypes.DFP_UNIFIED_AD ||
                adType == Constants.ViewTypes.HYPER ||
                adType == Constants.ViewTypes.MOBFOX) {
            if (viewHolder.cover != null) {
                ImageViewAspectRatioUtil.updateLayoutParams(3, viewHolder.cover);
            }
            if (viewHolder.coverParent != null) {
                ImageViewAspectRatioUtil.updateLayoutParams(3, viewHolder.coverParent);
            }
        }

        return viewHolder;
    }

    /**
     * Subclasses supply the native ad object, the item view type, a provider name and the binding.
     * layoutMode overrides the mode otherwise derived from the arguments.
     */
    public static abstract class RealAdViewProvider {
        /**
         * NativeAdItem.bindView sets this from the NativeAd before each bind. Setting it to -1
         * brings back derivation from the arguments.
         */
        int layoutMode = -1; // -1 means not set

        String priorityString() {
            return "";
        }

        /**
         * Resolution order: an explicit layoutMode wins; otherwise ad type 2 forces 1 and ad type
         * 3 forces 0; any other type uses the app-wide UIUtils.getListMode. Example: layoutMode -1
         * with bundle_ad_type 2 gives 1.
         */
        public int getListMode(Context context, Bundle args) {
            if (layoutMode != -1)
                return layoutMode;
            if (getAdType(args) == 2) return 1;
            else if (getAdType(args) == 3) return 0;
            else return UIUtils.getListMode(context);
        }

        public boolean isCollapsed(Context context, Bundle args) {
            // When the mode is unset, collapsed means getListMode returns 1. When it is set, any
            // nonzero value counts as collapsed, so 1 or 2 give true and 0 gives false.
            return layoutMode == -1 ? getListMode(context, args) == 1 : layoutMode != 0;
        }

        /**
         * NativeAdItem.isLoaded calls this with the item's position. This default allows every
         * position.
         */
        public boolean readyToShowAd(int position) {
            return true;
        }

        abstract String getProviderName();

        public abstract Object getRealNativeAd();

        public abstract int getItemViewType();

        /**
         * A null bundle or a missing key gives 0, which matches none of the styled cases in
         * applyItemViewChanges.
         */
        public static int getAdType(Bundle args) {
            return args != null && args.containsKey("bundle_ad_type")
                    ? args.getInt("bundle_ad_type")
                    : 0;
        }

        public abstract void onBindViewHolder(int position, NativeAdViewHolder holder);

        /**
         * Type 2 gives root and card the container background plus 8 side and top margins. Type 4
         * removes elevation and margins, sets the full-content background, and pads 16 on the
         * sides and 8 above and below. Type 3 flattens the card, adds an 8 top margin, shows the
         * divider and mutes the sponsor label. Any other type leaves the holder as inflated.
         */
        public void applyItemViewChanges(Bundle args, NativeAdViewHolder viewHolder) {
            Context context = viewHolder.itemView.getContext();
            if (getAdType(args) == 2) {
                if (viewHolder.root != null) {
                    viewHolder.root.setBackgroundResource(R.drawable.nativead_container);
                    UIUtils.setSidesMargin(viewHolder.root, 8);
                    UIUtils.setTopMargin(viewHolder.root, 8);
                }
                if (viewHolder.card != null) {
                    viewHolder.card.setBackgroundResource(R.drawable.nativead_container);
                    UIUtils.setSidesMargin(viewHolder.card, 8);
                    UIUtils.setTopMargin(viewHolder.card, 8);
                }
            } else if (getAdType(args) == 4) {
                if (viewHolder.root != null) {
                    viewHolder.root.setBackgroundResource(R.drawable.nativead_full_content);
                    UIUtils.setSidesMargin(viewHolder.root, 0);
                    UIUtils.setTopMargin(viewHolder.root, 0);
                    UIUtils.setSidePadding(viewHolder.root, 16);
                    UIUtils.setPaddingTop(viewHolder.root, 8);
                    UIUtils.setPaddingBottom(viewHolder.root, 8);
                }
                if (viewHolder.card != null) {
                    viewHolder.card.setCardElevation(0f);
                    viewHolder.card.setBackgroundResource(R.drawable.nativead_full_content);
                    UIUtils.setSidesMargin(viewHolder.card, 0);
                    UIUtils.setTopMargin(viewHolder.card, 0);
                    UIUtils.setSidePadding(viewHolder.card, 16);
                    UIUtils.setPaddingTop(viewHolder.card, 8);
                    UIUtils.setPaddingBottom(viewHolder.card, 8);
                }
            } else if (getAdType(args) == 3) {
                if (viewHolder.card != null) {
                    viewHolder.card.setCardElevation(0f);
                    UIUtils.setTopMargin(viewHolder.card, 8);
                    // Only card is null-checked here, so any layout that has an ad_card must also
                    // contain bottom_divider and sponsor.
                    viewHolder.bottomDivider.setVisibility(View.VISIBLE);
                    viewHolder.sponsor.setBackgroundColor(Color.TRANSPARENT);
                    viewHolder.sponsor.setTextColor(ContextCompat.getColor(context, R.color.default_text_color_lighter));
                }
            }
        }

        public void setLayoutMode(int layoutMode) {
            this.layoutMode = layoutMode;
        }
    }
}
