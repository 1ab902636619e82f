/*
 * Builds a layered badge image off the main thread and puts it into an ImageView. One of the init
 * overloads must be called before execute, because doInBackground and onPostExecute read the
 * fields it sets. The view and its context are held only weakly, so if either has been collected
 * the task produces nothing. The optional Integer parameter is an opacity passed on to
 * BadgeDrawable.layersFromBadge.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.elnovik.model.Badge;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.views.BadgeDrawable;

import java.lang.ref.WeakReference;

public class CreateBadgeTask extends AsyncTask<Integer, Void, BadgeDrawable> {

    WeakReference<ImageView> imgRef;
    WeakReference<Context> ctxRef;
    UserProfile userProfile;
    Badge badge;
    boolean canShowProgress;

    public void init(final ImageView imgView, final UserProfile userProfile) {
        init(imgView, userProfile, null, true);
    }

    public void init(final ImageView imgView, final UserProfile userProfile, final Badge badge) {
        init(imgView, userProfile, badge, true);
    }

    public void init(final ImageView imgView, final UserProfile userProfile, final Badge badge, boolean showProgress) {
        this.imgRef = new WeakReference<>(imgView);
        this.ctxRef = new WeakReference<>(imgView.getContext());

        this.userProfile = userProfile;
        this.badge = badge;
        // Progress is shown only when the caller asks for it and the badge itself allows points to
        // be shown.
        this.canShowProgress = showProgress && badge.canShowPoints();
    }

    @Override
    protected BadgeDrawable doInBackground(final Integer... params) {
        // Opacity stays 0 when no parameter, or a null one, is supplied; execute(128) would use
        // 128.
        int opacity = 0;
        if (params != null && params.length > 0 && params[0] != null) {
            opacity = params[0];
        }
        ImageView imgView = imgRef.get();
        Context ctx = ctxRef.get();

        if (imgView != null && ctx != null) {
            return new BadgeDrawable(BadgeDrawable.layersFromBadge(ctx,
                    this.badge, this.userProfile, opacity, canShowProgress));
        }
        return null;
    }

    @Override
    protected void onPostExecute(final BadgeDrawable drawable) {
        final ImageView imgView = imgRef.get();
        // The update is skipped if the view was collected, the drawable could not be built, or the
        // task was cancelled.
        if (imgView != null && drawable != null && !isCancelled()) {
            // Dusty badges are center-cropped and get a 14 dp bottom inset on their second layer;
            // other badges are stretched to fill the view.
            if (badge.dusty) {
                imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imgView.setAdjustViewBounds(true);
                // add a bottom inset to the second layer
                drawable.setLayerInset(
                        1, 0, 0, 0,
                        CommonUtilities.getSizeInDp(imgView.getContext(), 14)
                );
            } else {
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                imgView.setAdjustViewBounds(true);
            }
            imgView.setImageDrawable(drawable);
        }
    }
}
