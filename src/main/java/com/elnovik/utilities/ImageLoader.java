/*
 * Loads images into ImageViews through Glide: article photos, video thumbnails and comment-author
 * avatars. Each kind goes through a request builder created once in the constructor and reused by
 * every later call. Photos are cropped from the top or the centre, following a per-instance flag
 * or a full-screen argument, and avatars can be redrawn with a badge icon and colour taken from
 * the author's subsystem. Static helpers turn image names of the form name_width_height.ext into a
 * pixel size or a URL on the current locale's static content host. The constructor also records in
 * a static field whether the device is high-memory, which other classes read through
 * canDisplayLargeImages.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.Profile;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.Comment;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.Photo;
import com.elnovik.model.VideoThumbnail;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.views.CommentAvatarDrawable;
import com.twitter.sdk.android.core.TwitterCore;

public class ImageLoader {

    public static final int PRE_LOAD_COUNT = 3;

    private final CenterCrop mCenterCrop;
    private final TopCrop mTopCrop;
    private final DrawableRequestBuilder<Photo> mGlideModelRequest;
    private final BitmapRequestBuilder<VideoThumbnail, Bitmap> glideVideoThumbnailRequest;
    private final BitmapRequestBuilder<Comment, Bitmap> mGlideAvatarRequest;

    /**
     * Static, so every new ImageLoader overwrites it for all readers of canDisplayLargeImages();
     * TopCrop is given the same value.
     */
    private static boolean canDisplayLargeImages;
    /**
     * -1 means no placeholder; only the three-argument constructor assigns one.
     */
    private int mPlaceHolderResId = -1;
    private boolean mCropToTop;

    private static String TAG = "ImageLoader";

    /**
     * Create a new ImageLoader.
     */
    public ImageLoader(Context context) {
        canDisplayLargeImages = UIUtils.isHighMemoryClass(context);
        mCenterCrop = new CenterCrop(Glide.get(context).getBitmapPool());
        mTopCrop = new TopCrop(context, canDisplayLargeImages);

        // The default crop mode comes from the application-wide setting; the boolean constructors
        // replace it after this constructor has run.
        mCropToTop = ElnoVikApplication.isCropToTop();

        // DiskCacheStrategy.SOURCE keeps the downloaded original rather than the transformed
        // result, so the same photo can be cropped differently without being fetched again.
        mGlideModelRequest = Glide
                .with(context)
                .from(Photo.class).transform(mCenterCrop).diskCacheStrategy(DiskCacheStrategy.SOURCE);


        // Avatars decode as Bitmap, so loadAvatar's listener receives a Bitmap it can wrap in a
        // drawable.
        mGlideAvatarRequest = Glide
                .with(context)
                .from(Comment.class)
                .asBitmap()
                .placeholder(R.drawable.emptyavatar)
                .transform(mCenterCrop)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);


        glideVideoThumbnailRequest = Glide.with(context)
                .from(VideoThumbnail.class)
                .asBitmap()
                .transform(mCenterCrop)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);

        // Side effect: every construction sets the Google API key on the shared SocialManager from
        // R.string.google_api_key.
        SocialManager.getInstance().getGoogleSocial().setApiKey(context.getResources().getString(R.string.google_api_key));

        LogUtils.LOGI(TAG, "canDisplayLargeImages = " + canDisplayLargeImages);

    }

    public ImageLoader(Context context, int placeholderResId) {
        this(context);
    }

    public ImageLoader(Context context, boolean topcrop) {
        this(context);
        this.mCropToTop = topcrop;
    }

    public ImageLoader(Context context, int placeholderResId, boolean cropToTop) {
        this(context);
        mPlaceHolderResId = placeholderResId;
        mCropToTop = cropToTop;
    }

    /**
     * Full-screen photos use the top crop and all others the centre crop, regardless of
     * mCropToTop. The placeholder is applied only when one was set at construction and the
     * listener only when non-null; animation is turned off before the load starts.
     */
    public void loadImage(Photo imgUrl, ImageView imageView, boolean isFullscreen, RequestListener requestListener) {

        if (mPlaceHolderResId != -1) {
            mGlideModelRequest
                    .placeholder(mPlaceHolderResId);
        }

        mGlideModelRequest.load(imgUrl)
                .transform(isFullscreen ? mTopCrop : mCenterCrop);

        if (requestListener != null) {
            mGlideModelRequest.listener(requestListener);
        }
        mGlideModelRequest.dontAnimate()
                .into(imageView);
    }

    /**
     * Same as loadImage(Photo): returns the configured request without starting it.
     */
    public GenericRequestBuilder loadPhoto(Photo photo) {
        return loadImage(photo);
    }

    /**
     * Always shows the gradient placeholder, crops according to mCropToTop, and starts the load at
     * once.
     */
    public void loadImage(Photo imgUrl, int position, ImageView imageView) {
        mGlideModelRequest.placeholder(R.drawable.gradient_placeholder)
                .load(imgUrl)
                .transform(mCropToTop ? mTopCrop : mCenterCrop)
                .into(imageView);
    }

    /**
     * Returns the builder without starting a load; the caller finishes it with into(...). For
     * null, only the placeholder is set and no model is loaded by this call.
     */
    public DrawableRequestBuilder<Photo> loadImage(Photo imgUrl) {
        if (imgUrl == null) {
            return mGlideModelRequest.placeholder(R.drawable.gradient_placeholder);
        }
        return mGlideModelRequest.placeholder(R.drawable.gradient_placeholder).transform(mCropToTop ? mTopCrop : mCenterCrop).load(imgUrl);
    }

    /**
     * Thumbnails are always centre-cropped; null is handled as in loadImage(Photo).
     */
    public BitmapRequestBuilder<VideoThumbnail, Bitmap> loadVideoThumbnail(VideoThumbnail videoThumbnail) {
        if (videoThumbnail == null) {
            return glideVideoThumbnailRequest.placeholder(R.drawable.gradient_placeholder);
        }
        return glideVideoThumbnailRequest.placeholder(R.drawable.gradient_placeholder).transform(mCenterCrop).load(videoThumbnail);
    }

    public void loadAvatar(ImageView imageView, final Comment comment, final boolean applyAppBadge) {

        mGlideAvatarRequest.load(comment)
                .listener(new RequestListener<Comment, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Comment model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide's default behaviour.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Comment model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // With applyAppBadge set, the bitmap is wrapped with the subsystem's app
                        // icon and colour and set by hand, and returning true stops Glide from
                        // setting the resource itself. Returning false lets Glide show the plain
                        // bitmap.
                        if (applyAppBadge) {
                            Badge badge = comment.getReaderBadge();
                            Context context = imageView.getContext();
                            Drawable drawable = new BitmapDrawable(context.getResources(), resource);
                            Drawable appIconDrawable = null;
                            int appIconDrawableId = 0;
                            // Without a badge, the primary colour is used and no app icon is
                            // drawn.
                            int colorOfSystem = context.getResources().getColor(R.color.primary);
                            if (badge != null) {
                                String subSystemId = badge.subsystem;
                                // A null or empty subsystem falls back to the "root" entry.
                                if (TextUtils.isEmpty(subSystemId)) {
                                    subSystemId = "root";
                                }
                                UserProfileManager profileManager = UserProfileManager.getInstance(context);
                                colorOfSystem = profileManager.getColorOfSystem(subSystemId);
                                appIconDrawableId = profileManager.getAppIconResourceId(subSystemId);
                                // An id of 0 means the subsystem has no app icon, so none is
                                // drawn.
                                if (appIconDrawableId != 0) {
                                    appIconDrawable = context.getResources().getDrawable(appIconDrawableId);
                                }
                            }
                            CommentAvatarDrawable userIconDrawable = new CommentAvatarDrawable(context, drawable, appIconDrawable, colorOfSystem);
                            imageView.setImageDrawable(userIconDrawable);
                            return true;
                        }
                        return false;
                    }
                })
                .dontAnimate()
                .into(imageView);

    }

    public void loadAvatar(ImageView imageView, Comment comment) {
        loadAvatar(imageView, comment, false);
    }

    /**
     * Network and id are wrapped in a new Comment because the avatar request's model type is
     * Comment.
     */
    public void loadUserAvatar(ImageView imageView, String network, String id) {
        Comment comment = new Comment();
        comment.setAuthorNetwork(network);
        comment.setAuthorNetworkID(id);
        loadAvatar(imageView, comment, false);
    }

    // Loading user profile avatar image on ImageView
    public void loadUserAvatar(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Comment comment = new Comment();
        // When nobody is logged in, the Comment carries no author fields and is loaded as it is.
        if (CommentsManager.isLoggedIn()) {
            String network = CommentsManager.getNetworkName();
            comment.setAuthorNetwork(network);
            // Each known network needs its own live session to supply the user id; without one the
            // method returns and leaves the ImageView untouched. Networks other than these three
            // keep the network name but get no id.
            if (network.equals("Facebook")) {
                if (SocialManager.getInstance().isFacebookLoggedIn()) {
                    if (Profile.getCurrentProfile() != null)
                        comment.setAuthorNetworkID(Profile.getCurrentProfile().getId());
                    else
                        return;
                } else
                    return;
            } else if (network.equals("Twitter")) {
                // The Twitter user id is numeric and is turned into a string.
                if (SocialManager.getInstance().isTwitterLoggedInIn())
                    comment.setAuthorNetworkID(String.valueOf(TwitterCore.getInstance().getSessionManager().getActiveSession().getUserId()));
                else
                    return;
            } else if (network.equals("Google")) {

                String usedId = SocialManager.getInstance().getGoogleSocial().getUsedId();
                if (!TextUtils.isEmpty(usedId)) {
                    comment.setAuthorNetworkID(usedId);
                } else
                    return;

            }
        }

        loadAvatar(imageView, comment);
    }

    /**
     * Parses names such as abc_640_480.jpg: the part before the first '.' is split on '_', giving
     * {640, 480}. Null, empty or "None" names, and any name that fails to parse (no '.', too few
     * parts, non-numeric parts), yield {-1, -1}.
     */
    public static int[] getImageResolution(String image) {
        int resolution[] = {-1, -1}; // default, when image is not available
        // to handle exception
        try {
            if (!TextUtils.isEmpty(image) && !image.equalsIgnoreCase("None")) {
                int index = image.indexOf(".");
                image = image.substring(0, index);
                String parts[] = image.split("_");
                resolution[0] = Integer.parseInt(parts[1]);
                resolution[1] = Integer.parseInt(parts[2]);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not parse image resolution");
        }
        return resolution;
    }

    public static String getImageUrl(String image) {
        // Null or "None" means there is no image.
        if (image == null || image.equalsIgnoreCase("None")) {
            return null;
        }

        ElnovikConfig config = ElnoVikApplication.getinstance().config;
        String staticContentHost = LocaleManager.getInstance().getCurrentLocale().getStaticContentHost();
        // Keeps the text before the first '_' and the extension after the first '.', so
        // abc_640_480.jpg becomes abc.jpg under the host and image base path. A name without '.'
        // throws ArrayIndexOutOfBoundsException.
        return staticContentHost + config.getAppConfig().getImageBasePath() + image.split("_")[0] + "." + image.split("\\.")[1];
    }

    /**
     * Reflects the most recently constructed ImageLoader, and is false until one has been
     * constructed.
     */
    public static boolean canDisplayLargeImages() {
        return canDisplayLargeImages;
    }

    public static String getYoutubeImageUrl(String videoId) {
        // Builds the YouTube thumbnail URL by putting videoId in the video id slot.
        return String.format("https://img.youtube.com/vi/%1$s/0.jpg", videoId);
    }
}
