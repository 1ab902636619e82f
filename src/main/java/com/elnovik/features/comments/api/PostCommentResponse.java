/*
 * Result of posting a comment: success flag, the stored comment, or error text and code.
 */
package com.elnovik.features.comments.api;

import com.elnovik.model.Comment;

public class PostCommentResponse {
    public boolean success;
    public Comment comment;
    public String error;
    public int errorCode;
}
