/*
 * Request for one view model by id, with an optional parent id, topic and detail-view flag;
 * ApiRequest's flags stay false.
 */
package com.elnovik.data;

public class ViewModelApiRequest extends ApiRequest {

    public long id;
    public long parentID;
    public String topic;
    public boolean isDetailView;

    public ViewModelApiRequest(long id) {
        this.id = id;
    }

    @Override
    public String key() {
        return Long.toString(id);
    }

    public ViewModelApiRequest(long id, boolean isDetailView) {
        this(id, 0, isDetailView, "");
    }

    public ViewModelApiRequest(long id, long parentID, boolean isDetailView) {
        this(id, parentID, isDetailView, "");
    }

    public ViewModelApiRequest(long id, String topic) {
        this.id = id;
        this.topic = topic;
    }

    public ViewModelApiRequest(long id, long parentID, boolean isDetailView, String topic) {
        this.id = id;
        this.parentID = parentID;
        this.isDetailView = isDetailView;
        this.topic = topic;
    }
}
