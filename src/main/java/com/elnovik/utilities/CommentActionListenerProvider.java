/*
 * Implementers supply the listener that handles actions on comment views.
 */
package com.elnovik.utilities;

import com.elnovik.features.comments.CommentViewActionListener;

public interface CommentActionListenerProvider
{
    CommentViewActionListener provideCommentsListener();
}
