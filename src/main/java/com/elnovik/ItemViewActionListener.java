package com.elnovik;

import com.elnovik.model.Comment;

/**
 * What the article pages ask of the screen that hosts them.
 */
public interface ItemViewActionListener {

    /**
     * The position of the page the user is on.
     */
    int currentPagerIndex();

    /**
     * Opens the visible article on its source site.
     */
    void readOnWeb();

    void onCommentReplyPressed(Comment parent);
}
