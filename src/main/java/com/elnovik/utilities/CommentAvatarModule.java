/*
 * Glide module that adds no builder options and registers stream loaders for comments, photos and
 * video thumbnails, so Glide can load those model objects straight into images.
 */
package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.elnovik.model.Comment;
import com.elnovik.model.Photo;
import com.elnovik.model.VideoThumbnail;

import java.io.InputStream;

public class CommentAvatarModule implements GlideModule
{

    @Override
    public void applyOptions(Context context, GlideBuilder builder)
    {
    }

    @Override
    public void registerComponents(Context context, Glide glide)
    {
        // Each registration maps a model class to the loader factory that produces its
        // InputStream.
        glide.register(Comment.class, InputStream.class, new CommentAvatarLoader.Factory());
        glide.register(Photo.class, InputStream.class, new PhotoModelLoader.Factory());
        glide.register(VideoThumbnail.class, InputStream.class, new VideoThumbnailModelLoader.Factory());
    }
}
