package com.elnovik.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a news feed as the server sends it: the clusters and the total the feed holds.
 */
public class LatestNewsResultModel {

    public int maxResults;
    public List<Clusters> clusters;

    public List<Clusters> getClusters() {
        if (clusters == null) {
            clusters = new ArrayList<>();
        }
        return clusters;
    }
}
