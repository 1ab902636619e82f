package com.elnovik.utilities;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.elnovik.model.VideoThumbnail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Gives Glide a PNG of a video's first frame, taken from the thumbnail URL.
 */
public class VideoThumbnailFetcher implements DataFetcher<InputStream> {

    private final VideoThumbnail thumbnail;

    VideoThumbnailFetcher(final VideoThumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        final InputStream inputStream;
        try {
            retriever.setDataSource(this.thumbnail.getURL(), new HashMap<String, String>());
            // Frame at time 0 is the first frame. A null frame would throw on compress, and the
            // catch passes that failure on to Glide.
            final Bitmap bitmap = retriever.getFrameAtTime(0);
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            final byte[] byteArray = stream.toByteArray();
            inputStream = new ByteArrayInputStream(byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrows any failure so Glide can report it. The finally block still releases
            // the retriever.
            throw e;
        } finally {
            retriever.release();
        }
        return inputStream;
    }

    @Override
    public void cleanup() {
        // already cleaned up in loadData and ByteArrayInputStream will be GC'd
    }

    @Override
    public String getId() {
        // The URL is also the cache key, so the same URL reuses the cached frame.
        return this.thumbnail.getURL();
    }

    @Override
    public void cancel() {
        // Nothing to do. We don't support cancellation.
    }
}
