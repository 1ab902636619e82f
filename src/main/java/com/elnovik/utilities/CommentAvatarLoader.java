/*
 * Glide model loader that turns a Comment into an avatar InputStream by handing each request to a
 * new CommentAvatarFetcher, which shares the loader's OkHttp client and application context.
 */
package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.model.Comment;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public class CommentAvatarLoader implements StreamModelLoader<Comment>
{
    public static class Factory implements ModelLoaderFactory<Comment, InputStream>
    {

        /**
         * One 500-entry cache per factory, passed to every loader it builds.
         */
        private final ModelCache<Comment, InputStream> modelCache = new ModelCache<>(500);

        @Override
        public ModelLoader<Comment, InputStream> build(Context context, GenericLoaderFactory factories)
        {
            return new CommentAvatarLoader(context, modelCache);
        }

        @Override
        public void teardown()
        {

        }
    }

    final OkHttpClient client;
    final Context context;
    private final ModelCache<Comment, InputStream> cache;

    public CommentAvatarLoader(Context context, ModelCache<Comment, InputStream> cache)
    {
        // The client comes from HTTPSConnection and is reused by every fetcher this loader
        // creates.
        this.client = HTTPSConnection.getClient(context);
        this.context = context.getApplicationContext();
        this.cache = cache;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(Comment comment, int width, int height)
    {
        // The requested width and height are not passed on to the fetcher.
        return new CommentAvatarFetcher(context, comment, client);
    }
}
