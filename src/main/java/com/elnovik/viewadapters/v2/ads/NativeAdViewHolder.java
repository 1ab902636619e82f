/*
 * Holds the standard ad views, found by id inside an inflated item layout. Any id the layout lacks
 * leaves its field null, so callers null-check before use.
 */
package com.elnovik.viewadapters.v2.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;

public class NativeAdViewHolder extends RecyclerView.ViewHolder {
    public View root;
    public CardView card;
    public TextView title;
    public TextView description;
    public TextView action;
    public TextView sponsor;
    public View cover;
    public View coverParent;
    public ViewGroup sponsorContainer;
    public ViewGroup container;
    public View adChoice;
    public ImageView brandLogo;
    public TextView category;
    public View bottomDivider;
    public View starsContainer;

    /**
     * root is the item view itself. Each findViewById returns null for a missing id, which is why
     * createViewHolder and applyItemViewChanges check cover, coverParent and card.
     */
    public NativeAdViewHolder(View itemView) {
        super(itemView);

        root = itemView;

        card = itemView.findViewById(R.id.ad_card);
        action = itemView.findViewById(R.id.ad_action);
        cover = itemView.findViewById(R.id.ad_cover);
        coverParent = itemView.findViewById(R.id.cover_parent);
        sponsorContainer = itemView.findViewById(R.id.sponsor_container);
        title = itemView.findViewById(R.id.ad_title);
        sponsor = itemView.findViewById(R.id.sponsor);
        description = itemView.findViewById(R.id.ad_description);
        container = itemView.findViewById(R.id.ad_container);
        bottomDivider = itemView.findViewById(R.id.bottom_divider);
        starsContainer = itemView.findViewById(R.id.stars_container);
        brandLogo = itemView.findViewById(R.id.brand_logo);
        category = itemView.findViewById(R.id.category);
    }
}
