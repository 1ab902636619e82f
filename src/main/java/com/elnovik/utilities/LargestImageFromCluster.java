/*
 * Picks one image, with its URL and pixel size, to represent a group of related items, and caches
 * the choice per group id. Only a group's first related item is used. Its extra image list is
 * preferred, taking the last entry on high-memory devices and the first otherwise, and its
 * thumbnail is used when that list is empty. Sizes come from the width and height encoded in the
 * image name, and YouTube video thumbnails are switched from /default.jpg to /0.jpg.
 */
package com.elnovik.utilities;

import com.elnovik.model.RelatedItems;

import java.util.HashMap;
import java.util.List;

public class LargestImageFromCluster {

    /**
     * Static and public, so all instances share one cache, and nothing in this class ever removes
     * an entry.
     */
    public static HashMap<String, ImageDetails> imagesMap = new HashMap<>();

    public ImageDetails getLargestImageFromCluster(String itemGroupId, List<RelatedItems> relatedItems) {
        ImageDetails imageDetails = null;
        // A stored null counts as a hit: an empty list caches null for the group, and later calls
        // return null even when items are passed.
        if (imagesMap.containsKey(itemGroupId)) {
            imageDetails = imagesMap.get(itemGroupId);
        } else {
            if (relatedItems.size() > 0) imageDetails = getLargestImageFromItem(relatedItems.get(0));
            imagesMap.put(itemGroupId, imageDetails);
        }
        return imageDetails;
    }

    public ImageDetails getLargestImageFromItem(RelatedItems relatedItem) {

        ImageDetails imageDetails = new ImageDetails();
        String thumbnail = relatedItem.getThumbnailUrl();
        List<String> moreImages = relatedItem.getMoreImageNames();
        String limage = null;

        if (moreImages != null && !moreImages.isEmpty()) {
            int[] maxResolution = null;
            // The last entry is used when ImageLoader reports a high-memory device, otherwise the
            // first.
            if (ImageLoader.canDisplayLargeImages()) {
                limage = moreImages.get(moreImages.size() - 1);
            } else {
                limage = moreImages.get(0);
            }
            maxResolution = getImageResolution(limage);
            imageDetails.setWidth(maxResolution[0]);
            imageDetails.setHeight(maxResolution[1]);
            // Names containing "http" are already URLs and are used as they are, apart from the
            // YouTube swap; other names become URLs through ImageLoader.getImageUrl.
            if (limage.contains("http")) {
                limage = getVideoImage(limage, relatedItem);
                imageDetails.setImageUrl(limage);
            } else
                imageDetails.setImageUrl(ImageLoader.getImageUrl(limage));
        } else {

            // With no extra images, a size of -1 marks a missing thumbnail and 0 a thumbnail of
            // unknown size; the thumbnail itself, possibly null, becomes the URL.
            if (thumbnail == null || thumbnail.equalsIgnoreCase("None")) {
                imageDetails.setHeight(-1);
                imageDetails.setWidth(-1);
            }else {
                imageDetails.setHeight(0);
                imageDetails.setWidth(0);
            }
            imageDetails.setImageUrl(getVideoImage(thumbnail, relatedItem));
        }

        LogUtils.LOGD("ImageDetails", imageDetails.toString());

        return imageDetails;
    }

    private String getVideoImage(String imageUrl, RelatedItems relatedItem) {
        // Only items with a positive duration and a uri containing youtube.com are changed, and
        // uri must be non-null in that case. Example: .../vi/x/default.jpg becomes .../vi/x/0.jpg.
        if (imageUrl != null && relatedItem.durationSeconds > 0 && relatedItem.uri.contains("youtube.com")) { // duration is present, so this item is a video
                imageUrl = imageUrl.replace("/default.jpg", "/0.jpg");
        }
        return imageUrl;
    }

    /**
     * Parses like ImageLoader.getImageResolution, except that a name without '.' makes substring
     * throw StringIndexOutOfBoundsException, which is not caught here and reaches the caller.
     */
    private int[] getImageResolution(String image) {
        int resolution[] = {-1, -1}; // default, when image is not available
        if (image != null && !image.equalsIgnoreCase("None")) {
            int index = image.indexOf(".");
            image = image.substring(0, index);
            try {
                String parts[] = image.split("_");
                resolution[0] = Integer.parseInt(parts[1]);
                resolution[1] = Integer.parseInt(parts[2]);
            } catch (NumberFormatException exception) {
                exception.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return resolution;
    }

    /**
     * An inner, non-static class, so each instance is tied to a LargestImageFromCluster.
     * associatedSource is never set in this file, and toString leaves it out.
     */
    public class ImageDetails {
        private int height;
        private int width;
        private String imageUrl;
        private String associatedSource;

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public String getAssociatedSource() {
            return associatedSource;
        }

        public void setAssociatedSource(String associatedSource) {
            this.associatedSource = associatedSource;
        }

        @Override
        public String toString() {
            return "ImageDetails{" +
                    "height=" + height +
                    ", width=" + width +
                    ", imageUrl='" + imageUrl + '\'' +
                    '}';
        }
    }
}
