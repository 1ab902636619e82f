/*
 * An RxJava mapping step that reads a response's error text, sets a numeric error code from it,
 * and returns the same response object so it can sit inside a stream.
 */
package com.elnovik.features.soapbox.api;

import android.text.TextUtils;

import com.elnovik.connection.BaseResponse;

import io.reactivex.functions.Function;

public class ErrorCodeMapper<T extends BaseResponse> implements Function<T ,T>
{
	@Override
	public T apply(T result) throws Exception
	{
		// Null or empty error text leaves errorCode untouched. The checks run in order: a prefix
		// match gives 9, one of three exact bad-words messages gives 6, duplicate-key or
		// repeated-vote text gives 8, and any other text gives -1.
		if (!TextUtils.isEmpty(result.error))
		{
			if (result.error.startsWith("Poll is still open for votes"))
			{
				result.errorCode = 9;
			}
			else if (result.error.equals("Title contains bad words") || result.error.equals("One of the options contains bad words") || result.error.equals("Body contains bad words"))
			{
				result.errorCode = 6;
			}
			else if (result.error.contains("duplicate key value") || result.error.contains("Can't vote twice"))
			{
				result.errorCode = 8;
			}
			else
			{
				result.errorCode = -1;
			}
		}
		return result;
	}
}
