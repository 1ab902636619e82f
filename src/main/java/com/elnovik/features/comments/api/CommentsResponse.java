/*
 * Carries the comment list of a comments response in one public field.
 */
package com.elnovik.features.comments.api;

import com.elnovik.model.Comment;

import java.util.List;

public class CommentsResponse {
    public List<Comment> comments;
}
