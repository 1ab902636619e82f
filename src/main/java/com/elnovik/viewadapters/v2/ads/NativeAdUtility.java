/*
 * Fills a row of star images from a fractional rating.
 */
package com.elnovik.viewadapters.v2.ads;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnovik.R;

public class NativeAdUtility {
    /**
     * Sets full stars up to the whole part of the rating, one half star if there is a fractional
     * part, and empty stars for the rest. Example: 3.5 with five children gives 3 full, 1 half and
     * 1 empty. The child count caps every step, and every child must be an ImageView. Nothing
     * happens if there is no stars_container.
     */
    public static void setStarsCount(View infoView, double starRating) {
        LinearLayout startsContainer = infoView.findViewById(R.id.stars_container);
        if (startsContainer != null) {
            int rating = (int) starRating;
            int count = startsContainer.getChildCount();
            int i = 0;

            while (i < rating && i < count) {
                ImageView star = (ImageView) startsContainer.getChildAt(i);
                star.setImageResource(R.drawable.star_full);
                i++;
            }

            if (rating < starRating && i < count) {
                ImageView halfStar = (ImageView) startsContainer.getChildAt(i);
                halfStar.setImageResource(R.drawable.star_half);
                i++;
            }

            while (i < count) {
                ImageView grayStar = (ImageView) startsContainer.getChildAt(i);
                grayStar.setImageResource(R.drawable.star_empty);
                i++;
            }
        }
    }
}
