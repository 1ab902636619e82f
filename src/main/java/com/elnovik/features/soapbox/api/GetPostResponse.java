/*
 * Server reply carrying a single post entry alongside the base response fields.
 */
package com.elnovik.features.soapbox.api;

import com.elnovik.connection.BaseResponse;
import com.elnovik.features.soapbox.SoapboxPost;

public class GetPostResponse extends BaseResponse
{
	public SoapboxPost post;
}
