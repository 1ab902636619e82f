package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One image name of a related item, stored in its own table and read back through
 * RelatedItems.moreImages.
 */
@DatabaseTable(tableName = "images")
public class Images implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String image;

    /**
     * Stored as the column relatedItems_id.
     */
    @DatabaseField(foreign = true)
    private RelatedItems relatedItems;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setRelatedItem(RelatedItems relatedItems) {
        this.relatedItems = relatedItems;
    }
}
