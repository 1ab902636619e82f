/*
 * Server reply after creating an entry, with separate ID fields for posts, questions, answers and
 * polls.
 */
package com.elnovik.features.soapbox.api;

import com.elnovik.connection.BaseResponse;

public class CreateEntryResponse extends BaseResponse
{
	public long postID;
	public long questionID;
	public long answerID;
	public long pollID;
}
