/*
 * Holds top-level comments and builds a flat list from them. It sorts a copy of the comments by
 * their natural ordering, then appends each comment's own flattened tree in that order.
 */
package com.elnovik.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoapboxComments extends BaseCommentsModel {

    List<Comment> comments;

    public SoapboxComments(List<Comment> comments) {
        this.comments = comments;
    }

    public SoapboxComments() {
        comments = new ArrayList<Comment>();
        filtered = new ArrayList<Comment>();
    }

    @Override
    protected List<Comment> flatten() {

        // Replaced with a new list on each call rather than cleared, so a list returned earlier is
        // left untouched.
        flatted = new ArrayList<>();
        ArrayList<Comment> sorted = new ArrayList<>();

        for (Comment comment : comments) {
            sorted.add(comment);
        }

        Collections.sort(sorted);

        for (Comment comment : sorted) {
            List<Comment> comentsTree = comment.flatten();
            flatted.addAll(comentsTree);
        }

        return flatted;
    }
}
