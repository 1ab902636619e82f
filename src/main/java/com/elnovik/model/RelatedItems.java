package com.elnovik.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.elnovik.utilities.LargestImageFromCluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An item of news article belonging to a cluster
 */
@DatabaseTable(tableName = "relateditems")
public class RelatedItems implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Item's publication date
     */
    @DatabaseField
    public long publicationDate;

    /**
     * Not a database field, so the blocked state is lost when the row is reloaded.
     */
    public boolean isBlocked;

    /**
     * Item's id
     */
    @DatabaseField
    public long itemID;

    /**
     * Item's news source
     */
    @DatabaseField
    public String associatedSource;

    /**
     * Item's title
     */
    @DatabaseField
    public String title;

    /**
     * Item's URL
     */
    @DatabaseField
    public String uri;

    /**
     * Item's thumbnail URL
     */
    @DatabaseField
    public String thumbnailUrl;

    /**
     * Item's summary text
     */
    @DatabaseField
    public String previewText;

    /**
     * List containing names of images
     */
    public List<String> moreImageNames;

    /**
     * List containing image objects related to this item
     */
    @ForeignCollectionField
    public ForeignCollection<Images> moreImages;

    /**
     * foreign reference to clusters
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Clusters clusters;

    @DatabaseField
    public boolean proprietaryContent;

    /**
     * Persisted, unlike isBlocked and clusterID.
     */
    @DatabaseField
    private boolean isReadLater;

    @DatabaseField
    public int durationSeconds;

    /**
     * Not persisted; after loading from the database this is 0 until setClusterID is called,
     * independent of the clusters reference.
     */
    private int clusterID;
    @DatabaseField
    public boolean isSourceRead;

    /**
     * The local database id
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Cached result of updatePhoto; not persisted, so a reloaded item rebuilds it on first
     * getPhoto call.
     */
    private Photo photo;

    /**
     * Gets the ID of the cluster this item belongs to
     *
     * @return the identifier
     */
    public int getClusterID() {
        return clusterID;
    }

    /**
     * Set the cluster ID
     *
     * @param clusterID the ID to set
     */
    public void setClusterID(int clusterID) {
        this.clusterID = clusterID;
    }

    /**
     * Gets this item's ID
     *
     * @return the item's ID
     */
    public long getItemID() {
        return itemID;
    }

    /**
     * Gets this item's title
     *
     * @return the item's title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets this item's URL
     *
     * @return the item's URL
     */
    public String getUri() {
        return uri;
    }

    /**
     * Gets this item's publication date
     *
     * @return the item's publication date
     */
    public long getPublicationDate() {
        return publicationDate;
    }

    /**
     * Gets this item's thumbnail URL
     *
     * @return the item's thumnail URL
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Gets this item's news source
     *
     * @return the item's news source
     */
    public String getAssociatedSource() {
        return associatedSource;
    }

    /**
     * Gets this item's summary text
     *
     * @return the item's summary text
     */
    public String getPreviewText() {
        return previewText;
    }

    /**
     * Gets this item's image names
     *
     * @return this item's image names
     */
    public List<String> getMoreImageNames() {
        // Names supplied directly take priority over the stored image collection.
        if (moreImageNames != null) {
            return moreImageNames;
        }

        // Returns null, not an empty list, when neither names nor the foreign collection are
        // present; an empty collection gives an empty list.
        List<String> result = null;

        if (moreImages != null) {
            result = new ArrayList<>();
            // Iterating a lazy ORMLite foreign collection may query the database on each call, and
            // the result is not cached.
            for(Images image : moreImages) {
                result.add(image.getImage());
            }
        }

        return result;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setClusters(Clusters clusters) {
        this.clusters = clusters;
    }

    public Clusters getClusters() {
        return clusters;
    }

    public boolean isSourceRead() {
        return isSourceRead;
    }

    public void setSourceRead(boolean sourceRead) {
        isSourceRead = sourceRead;
    }

    public int getId() {
        return id;
    }

    /**
     * Any positive duration marks the item as a video; 0 or negative means not a video.
     */
    public boolean isVideo() {
        return getDurationSeconds() > 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Built lazily once; later changes to images or duration are not reflected until updatePhoto
     * is called again.
     */
    public Photo getPhoto() {
        if (photo == null)
            updatePhoto();

        return photo;
    }

    /**
     * Assumes getLargestImageFromItem returns non-null details; the photo type depends on duration
     * and image size.
     */
    public void updatePhoto() {
        LargestImageFromCluster imageUtil = new LargestImageFromCluster();
        LargestImageFromCluster.ImageDetails imageDetails = imageUtil.getLargestImageFromItem(this);
        String url = imageDetails.getImageUrl();
        photo = new Photo(url);
        photo.setType(getDurationSeconds(), imageDetails.getWidth(), imageDetails.getHeight());
    }

    public boolean isReadLater() {
        return isReadLater;
    }

    public void setReadLater(boolean readLater) {
        isReadLater = readLater;
    }

}
