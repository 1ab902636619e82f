package com.elnovik.features.soapbox;

import android.content.Context;
import android.text.TextUtils;

import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.recyclermodels.ImageListModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Splits an entry body into text and image view models, keeping the order in which the images
 * appear.
 */
public class SoapboxBodyTransformer {
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_IMAGE = 1;
    private final Context context;

    public SoapboxBodyTransformer(Context context) {
        this.context = context;
    }

    public List<RecyclerViewModel> transform(SoapboxEntry entry) {
        List<Item> items = generateItems(entry);

        List<RecyclerViewModel> models = new ArrayList<>();
        for (Item item : items) {
            if (item.type == TYPE_TEXT) {
                // Empty text between adjacent images is dropped, while image items are always
                // kept.
                if (!TextUtils.isEmpty(item.body)) {
                    models.add(createTextModel(item.body));
                }
            }

            if (item.type == TYPE_IMAGE) {
                models.add(createImageModel(item.body));
            }
        }

        return models;
    }

    private List<Item> generateItems(SoapboxEntry entry) {
        List<Item> items = new ArrayList<>();
        List<String> images = entry.getImagesUrl();
        String body = entry.getBody();

        if (images == null || images.isEmpty()) {
            items.add(new Item(body, TYPE_TEXT));
        } else {
            /*
             In order to process the body , we will split the string by image url, getting the text before an image, and then appending the image.
             The items are added to a list of items , where each item holds either some text or an image.

              Example:
              Body : <genImageBlock imageId="xxxx"></genImageBlock><b>Text</b> text imageUrl <b>Text text </b> text imageUrl
                - Image urls: "imageUrl"

              The first iteration we will have have :

               textLeft = "<genImageBlock imageId="xxxx"></genImageBlock><b>Text</b> text"
               imageUrl = "imageUrl"

               * */

            try {
                String textLeft = body;
                for (int i = 0; i < images.size(); i++) {
                    String imgUrl = images.get(i);

                    if (!TextUtils.isEmpty(textLeft)) {
                        // Quoting makes characters such as '.' or '?' in the URL match literally
                        // instead of acting as a regex. Only the first occurrence is split off and
                        // all text after it is kept for the next image. A URL that does not
                        // appear in the text leaves it whole as a single text item.
                        String[] splitString = textLeft.split(Pattern.quote(imgUrl), 2);
                        if (splitString.length > 0) {
                            items.add(new Item(splitString[0].trim(), TYPE_TEXT));
                            if (splitString.length > 1) {
                                textLeft = splitString[1];
                            } else {
                                textLeft = "";
                            }
                        }
                    }

                    items.add(new Item(imgUrl, TYPE_IMAGE));

                    // Trailing text after the last image is added unless it is exactly one of the
                    // image URLs.
                    if (i == images.size() - 1) {
                        if (!TextUtils.isEmpty(textLeft)) {
                            textLeft = textLeft.trim();

                            if (!images.contains(textLeft)) {
                                items.add(new Item(textLeft, TYPE_TEXT));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // just in case : in case the input is inconsistent .
                LogUtils.LOGI("SoapboxBodyTransformer", String.format("Error generating body items: %s", ex.getMessage()));
                items.clear();
                items.add(new Item(body, TYPE_TEXT));
            }
        }
        return items;
    }

    private SimpleTextModel createTextModel(String body) {
        SimpleTextModel model = new SimpleTextModel(context, () -> body);
        model.setSidePadding(CommonUtilities.getSizeInDp(context, 16));
        model.supportsLink(true);
        return model;
    }

    private ImageListModel createImageModel(String url) {
        return new ImageListModel(context, url);
    }

    private static class Item {
        String body;
        int type;

        public Item(String body, int type) {
            this.body = body;
            this.type = type;
        }
    }
}
