package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.model.Photo;

import java.io.InputStream;

/**
 * Glide URL loader for Photo, fetching through the app's OkHttp client. A photo without an image
 * gives no URL, so Glide reports the load as failed and shows the placeholder.
 */
public class PhotoModelLoader extends BaseGlideUrlLoader<Photo> {

    public static class Factory implements ModelLoaderFactory<Photo, InputStream> {

        private final ModelCache<Photo, GlideUrl> modelCache = new ModelCache<>(100);

        @Override
        public ModelLoader<Photo, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new PhotoModelLoader(context, modelCache, factories);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    public PhotoModelLoader(Context context, ModelCache<Photo, GlideUrl> modelCache, GenericLoaderFactory factory) {
        super(new OkHttpUrlLoader.Factory(HTTPSConnection.getClient(context)).build(context, factory), modelCache);
    }

    @Override
    protected String getUrl(Photo model, int width, int height) {
        return model.hasImage() ? model.getUrl() : null;
    }
}
