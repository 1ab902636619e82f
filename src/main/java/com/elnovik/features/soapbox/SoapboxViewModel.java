/*
 * Wraps a soapbox entry for display and can link to a parent model, as answers do with their
 * question. The create factory picks the question subclass for type 2. The comment count prefers
 * locally loaded, filtered comments over the count stored on the entry.
 */
package com.elnovik.features.soapbox;

import android.content.Context;

import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentsManager;

public class SoapboxViewModel<T extends SoapboxEntry>
{
	public T entry;
	public SoapboxViewModel parentModel;
	
	protected SoapboxViewModel(T entry)
	{
		this.entry = entry;
	}
	
	public long getItemId()
	{
		return entry.getID();
	}
	
	public static <T extends SoapboxEntry> SoapboxViewModel create(T entry)
	{
		// Type 2 entries are cast to SoapboxQuestion, so any entry reporting that type must be
		// one.
		if (entry.getType() == 2)
		{
			return new QuestionViewModel((SoapboxQuestion) entry);
		}
		else
		{
			return new SoapboxViewModel(entry);
		}
	}
	
	public int getCommentsCount(Context context)
	{
		SoapboxComments comments = CommentsManager.getInstance(context).getSoapboxComments(entry.getID());
		// For example, if 5 comments are loaded and 2 are filtered out, this returns 3 instead of
		// the entry's count.
		return comments != null ? comments.getFilteredSize() : entry.commentsCount;
	}
}
