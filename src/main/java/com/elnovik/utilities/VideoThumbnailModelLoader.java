/*
 * Plugs VideoThumbnail models into Glide. The factory builds loaders that share one model cache.
 * The URL path runs through an OkHttp stream loader built on HTTPSConnection's client, while
 * getResourceFetcher hands each model to VideoThumbnailFetcher, which extracts a frame from the
 * video itself.
 */
package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.model.VideoThumbnail;

import java.io.InputStream;

public class VideoThumbnailModelLoader extends BaseGlideUrlLoader<VideoThumbnail> {

    public static class Factory implements ModelLoaderFactory<VideoThumbnail, InputStream> {

        /**
         * The cache is a factory field, so every loader this factory builds shares the same
         * 100-entry map from model to GlideUrl.
         */
        private final ModelCache<VideoThumbnail, GlideUrl> modelCache = new ModelCache<>(100);

        @Override
        public ModelLoader<VideoThumbnail, InputStream> build(Context context, GenericLoaderFactory
                factories) {
            return new VideoThumbnailModelLoader(context, modelCache, factories);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    public VideoThumbnailModelLoader(Context context, ModelCache<VideoThumbnail, GlideUrl> modelCache, GenericLoaderFactory factory) {
        // Wraps an OkHttp stream loader that uses the client from HTTPSConnection; getUrl below
        // supplies its URL.
        super(new OkHttpUrlLoader.Factory(HTTPSConnection.getClient(context)).build(context, factory), modelCache);
    }

    @Override
    protected String getUrl(VideoThumbnail model, int width, int height) {
        return model.getURL();
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(VideoThumbnail model, int width, int height) {
        // Overrides the base fetcher, so loads take a video frame through VideoThumbnailFetcher
        // rather than using the OkHttp URL path; width and height are not passed on.
        return new VideoThumbnailFetcher(model);
    }

}
