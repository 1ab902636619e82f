/*
 * Server reply holding a question entry and its list of answers; unlike the other replies, it does
 * not extend BaseResponse.
 */
package com.elnovik.features.soapbox.api;

import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxQuestion;

import java.util.List;

public class GetQuestionResponse
{
	public SoapboxQuestion question;
	public List<SoapboxAnswer> answers;
}
