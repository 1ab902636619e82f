/*
 * Shows a video, identified only by its URL string, as a tappable thumbnail. Each bind sizes the
 * thumbnail with ImageViewAspectRatioUtil (argument 3), loads a frame through a VideoThumbnail
 * built from the URL, and sets a click listener. The listener starts ExoPlayerVideoActivity with
 * the URL in the "video_uri" extra. Both diff checks treat two rows as the same item with
 * unchanged content exactly when their URLs are equal.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.ExoPlayerVideoActivity;
import com.elnovik.R;
import com.elnovik.model.VideoThumbnail;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;

public class FullContentVideoModel extends RecyclerViewModel<String,FullContentVideoModel.ViewHolder> {

    public FullContentVideoModel(Context context, String vidUrl) {
        super(context,vidUrl);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SIMPLE_VIDEO;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageViewAspectRatioUtil.updateLayoutParams(3,holder.thumbnail);
        // A new ImageLoader is created on each bind instead of being held in a field.
        ImageLoader imageLoader = new ImageLoader(context);
        imageLoader.loadVideoThumbnail(new VideoThumbnail(model))
                   .into(holder.thumbnail);
        // The listener is replaced on every bind, so a recycled holder always launches the URL of
        // the row it currently shows.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), ExoPlayerVideoActivity.class);
                i.putExtra("video_uri", model);
                v.getContext().startActivity(i);
            }
        });
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        if(!isSameModelClass(other))
            return false;
        String vidUrl = (String) other.getModel();
        // equals is called on the other row's URL, so a null URL in the other model throws rather
        // than returning false.
        return vidUrl.equals(getModel());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if(!isSameModelClass(other))
            return false;
        String vidUrl = (String) other.getModel();
        return vidUrl.equals(getModel());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public ImageView thumbnail;
        public ImageView playIcon;
        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.video_thumbnail);
            playIcon = itemView.findViewById(R.id.icon_play);
        }
    }
}
