/*
 * Builds layered badge images for user profiles and can render them to bitmaps. layersFromBadge
 * picks the main icon through getMainBadgeDrawable. It then either adds a circular level-progress
 * ring on top or, for dusty badges, places the icon between decay back and front images, and the
 * resulting array feeds the LayerDrawable constructor. Reader badges use a dedicated topic
 * drawable when one exists; otherwise they use a level icon overlaid with a circle-cropped topic
 * logo from assets. Every image load uses Glide's blocking get, so these methods must run off the
 * main thread.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class BadgeDrawable extends LayerDrawable {
    public BadgeDrawable(Drawable[] layers) {
        super(layers);
    }

    /**
     * Returns one to three layers, back to front. A positive radius is kept as it is; zero or less
     * is replaced by the badge_radius dimension. When the ring is shown, the icon gets that radius
     * minus the sum of getSizeInDp(8) and getSizeInDp(16).
     */
    public static Drawable[] layersFromBadge(Context context, @NonNull Badge badge, UserProfile user, int radius, boolean centeredDrawable) {
        boolean isSuperfan = Badge.TYPE_SUPERFAN.equals(badge.badgeType);
        // The ring appears only for badges that are neither superfan nor dusty, are below level 3,
        // and have a user to measure progress against.
        boolean showProgressRing = !isSuperfan && user != null && badge.ownedLevel < Badge.LEVEL_GOLD && !badge.dusty;
        boolean shouldDrawCentered = radius > 0;
        List<Drawable> drawableList = new ArrayList<>(4);
        radius = shouldDrawCentered ? radius : (int) context.getResources().getDimension(R.dimen.badge_radius);
        Drawable mainBadgeDrawable = getMainBadgeDrawable(context, badge, showProgressRing ? radius - (CommonUtilities.getSizeInDp(context, 8) + CommonUtilities.getSizeInDp(context, 16)) : radius);
        drawableList.add(mainBadgeDrawable);
        // Dusty badges never get a ring, so every dusty badge reaches the decay branch; the ring
        // is also skipped when centeredDrawable is false.
        if (showProgressRing && centeredDrawable) {
            float progress = badge.getProgress(user);
            CircularProgressDrawable levelProgressDrawable = new CircularProgressDrawable(context, progress);
            levelProgressDrawable.setWrappedImageDimensions(mainBadgeDrawable.getIntrinsicWidth(), mainBadgeDrawable.getIntrinsicHeight());
            drawableList.add(levelProgressDrawable);
        } else if (badge.dusty) {
            Bitmap decayBackBitmap = null, decayFrontBitmap = null;
            try {
                decayBackBitmap = Glide.with(context).load(getDecayBackResource(badge)).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                BitmapDrawable decayBackDrawable = new BitmapDrawable(context.getResources(), decayBackBitmap);
                decayFrontBitmap = Glide.with(context).load(getDecayFrontResource(badge)).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                BitmapDrawable decayFrontDrawable = new BitmapDrawable(context.getResources(), decayFrontBitmap);
                // Both layers are added only after both loads succeed, so a failed or interrupted
                // load leaves the icon alone. The back layer goes to index 0 behind the icon, and
                // the front layer goes on top.
                drawableList.add(0, decayBackDrawable);
                drawableList.add(decayFrontDrawable);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return drawableList.toArray(new Drawable[drawableList.size()]);
    }

    /**
     * Falls back to ic_empty_badge when a reader drawable cannot be built or the superfan id
     * lookup returns 0. If the Glide load fails, mainBitmap stays null and the drawable is still
     * built from it.
     */
    public static Drawable getMainBadgeDrawable(Context context, @NonNull Badge badge, int radius) {
        Drawable drawable;
        Bitmap mainBitmap = null;
        int mainIconResource = R.drawable.ic_empty_badge;
        if (badge.badgeType.equals(Badge.TYPE_READER)) {
            drawable = getReaderBadgeDrawable(context, badge, radius);
            // A null result falls through to load ic_empty_badge, which is still unchanged at this
            // point.
            if (drawable != null)
                return drawable;
        } else if (badge.badgeType.equals(Badge.TYPE_SUPERFAN)) {
            int superfanDrawableResourceId = UserProfileManager.getInstance(context).getSuperfanDrawableResourceId(badge);
            mainIconResource = superfanDrawableResourceId != 0 ? superfanDrawableResourceId : R.drawable.ic_empty_badge;
        } else
            mainIconResource = getBadgeResId(badge);
        try {
            mainBitmap = Glide.with(context).load(mainIconResource).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        drawable = new BitmapDrawable(context.getResources(), mainBitmap);
        ((BitmapDrawable) drawable).setGravity(Gravity.CENTER);
        return drawable;
    }

    public static Drawable getMainBadgeDrawable(Context context, @NonNull Badge badge) {
        return getMainBadgeDrawable(context, badge, 0);
    }

    /**
     * Superfan badges always get gold; other badges get sand for level 1, ice for level 2 and gold
     * for any other level, including 0. getDecayBackResource uses the same mapping, so back and
     * front always match.
     */
    public static int getDecayFrontResource(Badge badge) {
        int resId;
        if (badge.isSuperFan()) {
            resId = R.drawable.decay_gold_front;
        } else if (badge.ownedLevel == Badge.LEVEL_BRONZE) {
            resId = R.drawable.decay_sand_front;
        } else if (badge.ownedLevel == Badge.LEVEL_SILVER) {
            resId = R.drawable.decay_ice_front;
        } else {
            resId = R.drawable.decay_gold_front;
        }
        return resId;
    }

    public static int getDecayBackResource(Badge badge) {
        int resId;
        if (badge.isSuperFan()) {
            resId = R.drawable.decay_gold_back;
        } else if (badge.ownedLevel == Badge.LEVEL_BRONZE) {
            resId = R.drawable.decay_sand_back;
        } else if (badge.ownedLevel == Badge.LEVEL_SILVER) {
            resId = R.drawable.decay_ice_back;
        } else {
            resId = R.drawable.decay_gold_back;
        }
        return resId;
    }

    /**
     * Covers only commenter, editor and reader types at levels 1 to 3; any other type or level,
     * superfan included, gets ic_empty_badge.
     */
    public static int getBadgeResId(@NonNull Badge badge) {
        int resId = R.drawable.ic_empty_badge;
        if (badge.badgeType.equals(Badge.TYPE_COMMENTER)) {
            if (badge.ownedLevel == Badge.LEVEL_BRONZE) {
                resId = R.drawable.ic_badge_debater_bronze;
            }
            if (badge.ownedLevel == Badge.LEVEL_SILVER) {
                resId = R.drawable.ic_badge_debater_silver;
            }
            if (badge.ownedLevel == Badge.LEVEL_GOLD) {
                resId = R.drawable.ic_badge_debater_gold;
            }
        } else if (badge.badgeType.equals(Badge.TYPE_EDITOR)) {
            if (badge.ownedLevel == Badge.LEVEL_BRONZE) {
                resId = R.drawable.ic_badge_tagger_bronze;
            }
            if (badge.ownedLevel == Badge.LEVEL_SILVER) {
                resId = R.drawable.ic_badge_tagger_silver;
            }
            if (badge.ownedLevel == Badge.LEVEL_GOLD) {
                resId = R.drawable.ic_badge_tagger_gold;
            }
        } else if (badge.badgeType.equals(Badge.TYPE_READER)) {
            if (badge.ownedLevel == Badge.LEVEL_BRONZE) {
                resId = R.drawable.ic_badge_scholar_bronze;
            }
            if (badge.ownedLevel == Badge.LEVEL_SILVER) {
                resId = R.drawable.ic_badge_scholar_silver;
            }
            if (badge.ownedLevel == Badge.LEVEL_GOLD) {
                resId = R.drawable.ic_badge_scholar_gold;
            }
        }
        return resId;
    }

    /**
     * Returns null on any load or asset failure, which getMainBadgeDrawable turns into the empty
     * badge. Images loaded here bypass Glide's disk cache.
     */
    public static Drawable getReaderBadgeDrawable(Context context, @NonNull Badge badge, int radius) {
        BitmapDrawable mainBadge;
        try {
            String topic = badge.subsystem;
            if (TextUtils.isEmpty(topic))
                topic = "root";
            // A subsystem of "World News" becomes world_news, so the logo is read from
            // logos/world_news.png.
            String topicAssetName = topic.toLowerCase().replaceAll(" ", "_");
            int mainIconResource = R.drawable.ic_empty_badge;

            int dedicatedScholarResourceId = getDedicatedScholarResourceId(context, badge);
            // A dedicated topic drawable is returned on its own, with no logo overlay.
            if (dedicatedScholarResourceId != 0) {
                Bitmap mainBitmap = Glide.with(context).load(dedicatedScholarResourceId).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                mainBadge = new BitmapDrawable(context.getResources(), mainBitmap);
                mainBadge.setGravity(Gravity.CENTER);
                return mainBadge;
            }
            if (badge.ownedLevel == Badge.LEVEL_BRONZE) {
                mainIconResource = R.drawable.ic_badge_scholar_bronze;
            } else if (badge.ownedLevel == Badge.LEVEL_SILVER) {
                mainIconResource = R.drawable.ic_badge_scholar_silver;
            } else if (badge.ownedLevel == Badge.LEVEL_GOLD) {
                mainIconResource = R.drawable.ic_badge_scholar_gold;
            }
            Bitmap mainBitmap = Glide.with(context).load(mainIconResource).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
            mainBadge = new BitmapDrawable(context.getResources(), mainBitmap);
            mainBadge.setGravity(Gravity.CENTER);

            Bitmap bm;
            // The logo is cropped to the main bitmap's height so both layers share a size. A
            // missing asset throws IOException, which ends in null.
            if (badge.ownedLevel >= Badge.LEVEL_BRONZE) {
                InputStream logoFile = context.getResources().getAssets().open(String.format("logos/%s.png", topicAssetName));
                bm = BitmapFactory.decodeStream(logoFile);
                Bitmap circularBitmap = getCircularCroppedBitmap(context, bm, mainBitmap.getHeight());
                BitmapDrawable logoCroppedDrawable = new BitmapDrawable(context.getResources(), circularBitmap);
                logoCroppedDrawable.setGravity(Gravity.CENTER);
                return new LayerDrawable(new Drawable[]{mainBadge, logoCroppedDrawable});
            }
            // Levels below 1 skip Glide and decode the empty badge directly as a single layer.
            bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_empty_badge);
            mainBadge = new BitmapDrawable(context.getResources(), bm);
            mainBadge.setGravity(Gravity.CENTER);
            return new LayerDrawable(new Drawable[]{mainBadge});
        } catch (IOException e) {
            LogUtils.LOGE("BadgeDrawable", e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 for an empty topic or level 0. Level 2 maps to silver, level 3 to gold and any
     * other level to bronze. For prefix ic_badge, topic "World News" and level 2, the name is
     * ic_badge_world_news_scholar_silver; getIdentifier returns 0 when no such drawable exists.
     */
    private static int getDedicatedResourceId(String prefix, Context context, @NonNull Badge badge) {
        String topicName = badge.getSubsystem();
        if (TextUtils.isEmpty(topicName) || badge.ownedLevel == Badge.LEVEL_NONE)
            return 0;
        String topicResourceName = topicName.toLowerCase().replaceAll(" ", "_");
        String scholarLevel = "bronze";
        if (badge.ownedLevel == Badge.LEVEL_SILVER)
            scholarLevel = "silver";
        else if (badge.ownedLevel == Badge.LEVEL_GOLD)
            scholarLevel = "gold";
        String dedicatedResource = String.format("%1$s_%2$s_scholar_%3$s", prefix, topicResourceName, scholarLevel);
        return context.getResources().getIdentifier(dedicatedResource, "drawable", context.getPackageName());
    }

    public static int getDedicatedScholarResourceId(Context context, @NonNull Badge badge) {
        return getDedicatedResourceId("ic_badge", context, badge);
    }

    public static int getDedicatedCommentScholarResourceId(Context context, @NonNull Badge badge) {
        return getDedicatedResourceId("ic_comment", context, badge);
    }

    /**
     * Here radius is used as the side length of the square output. The source is scaled to that
     * square, a filled circle is drawn, the logo is painted only inside the circle, and a white
     * stroke of getSizeInDp(2) outlines it. With radius 100, the circle is centred at (50, 50)
     * with radius (int) 70.0 / 2 = 35.
     */
    public static Bitmap getCircularCroppedBitmap(Context context, Bitmap bitmap, int radius) {
        Bitmap circleBitmap = null;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, radius, radius, false);
        double newRadius = radius * 0.7;
        int borderWidth = CommonUtilities.getSizeInDp(context, 2);
        circleBitmap = Bitmap.createBitmap((int) radius, (int) radius, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas();
        c.setBitmap(circleBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xff424242);
        c.drawCircle(radius / 2, radius / 2, (int) newRadius / 2, paint);

        // SRC_IN keeps source pixels only where the destination already has pixels, so the logo
        // replaces the circle's fill colour and nothing outside the circle is drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(scaledBitmap, 0, 0, paint);

        // The xfermode must be cleared so the border draws normally over the clipped logo.
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(borderWidth);
        c.drawCircle(radius / 2, radius / 2, (int) newRadius / 2, paint);
        return circleBitmap;
    }

    /**
     * Renders all layers at their intrinsic size over a white background, so transparent areas
     * come out white; createBitmap throws if either size is zero or less.
     */
    public Bitmap getAsBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getIntrinsicWidth(), getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        draw(canvas);
        return bitmap;
    }
}
