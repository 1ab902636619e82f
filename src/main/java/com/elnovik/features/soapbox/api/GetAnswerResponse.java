/*
 * Server reply carrying a single answer entry alongside the base response fields.
 */
package com.elnovik.features.soapbox.api;

import com.elnovik.connection.BaseResponse;
import com.elnovik.features.soapbox.SoapboxAnswer;

public class GetAnswerResponse extends BaseResponse
{
	public SoapboxAnswer answer;
}
