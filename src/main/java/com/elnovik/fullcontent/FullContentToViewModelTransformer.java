/*
 * Maps the provider's content items onto recycler view models in the same order. Text becomes a
 * padded, link-enabled text model, images become image models, videos are kept only for recent
 * articles, and ad markers produce no model here.
 */
package com.elnovik.fullcontent;

import android.content.Context;

import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentImageModel;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentVideoModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.TextProvider;

import java.util.ArrayList;
import java.util.List;

public class FullContentToViewModelTransformer {

    private final Context context;
    private final ImageLoader imageLoader;

    public FullContentToViewModelTransformer(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    /**
     * A null items list yields an empty list; source is read only for video items, so it must be
     * non-null whenever any are present.
     */
    public List<RecyclerViewModel> transform(List<FullContentItem> items, RelatedItems source) {
        List<RecyclerViewModel> res = new ArrayList<>();
        if (items != null) {
            for (final FullContentItem item : items) {
                switch (item.getType()) {
                    case FullContentItem.TYPE_AD:
                        break;
                    case FullContentItem.TYPE_IMAGE:
                        res.add(new FullContentImageModel(context, imageLoader, new Photo(item.rawData)));
                        break;
                    case FullContentItem.TYPE_VIDEO:
                        // Videos appear only while the article is at most 24 hours old; one
                        // published 30 hours ago gives hours 30, and the video is skipped.
                        double hours = DateTimeUtil.hoursSince(source.getPublicationDate());
                        if (hours <= 24) {
                            res.add(new FullContentVideoModel(context, item.rawData));
                        }
                        break;
                    case FullContentItem.TYPE_TEXT:
                        // The anonymous provider captures the item, so the model gets the rawData
                        // HTML whenever it asks for its text.
                        SimpleTextModel model = new SimpleTextModel(context, new TextProvider() {

                            @Override
                            public CharSequence provide() {
                                return item.rawData;
                            }
                        });
                        model.setSidePadding(CommonUtilities.getSizeInDp(context, 16));
                        model.supportsLink(true);
                        res.add(model);
                        break;
                }
            }
        }
        return res;
    }

}
