/*
 * Server reply after creating a post, holding a post ID with package-only access.
 */
package com.elnovik.features.soapbox.api;

import com.elnovik.connection.BaseResponse;

public class CreatePostResponse extends BaseResponse
{
	long postID;
}
