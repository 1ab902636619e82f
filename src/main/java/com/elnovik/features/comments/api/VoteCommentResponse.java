/*
 * Vote result: updated up and down counts on top of the BaseResponse fields.
 */
package com.elnovik.features.comments.api;

import com.elnovik.connection.BaseResponse;

public class VoteCommentResponse extends BaseResponse {
    public int upVotes;
    public int downVotes;
}
