package com.elnovik.model;

import java.util.List;

/**
 * The answer of an article search: the matching items and how many there are in all.
 */
public class SearchArticleModel {

    public int maxResults;
    public List<RelatedItems> items;

    public List<RelatedItems> getItems() {
        return items;
    }
}
