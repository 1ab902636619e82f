/*
 * Models a tip entry with type code 6 and comment type 1, whose displayed title has a tip prefix
 * stripped. Its copy method accepts another tip or a post, taking ID and body through the base
 * accessors and preview text from the concrete source type.
 */
package com.elnovik.features.soapbox;

import android.text.TextUtils;

public class SoapboxTip extends SoapboxEntry
{
	public long postID;
	public String title;
	public String body;
	public String previewText;
	
	@Override
	public long getID()
	{
		return postID;
	}
	
	@Override
	public int getType()
	{
		return 6;
	}
	
	@Override
	public String getNamedType()
	{
		return "Tip";
	}
	
	@Override
	public String getTitle()
	{
		// Only the first match of the shared prefix pattern is removed; null or empty titles are
		// returned as they are.
		if (!TextUtils.isEmpty(title))
		{
			return title.replaceFirst(SoapboxEntry.TIP_PREFIX_REGEX, "");
		}
		else
		{
			return title;
		}
	}
	
	@Override
	public int getCommentType()
	{
		return 1;
	}
	
	@Override
	public void extractImages()
	{
		if (!TextUtils.isEmpty(this.body))
		{
			extractImages(body);
		}
		else
		{
			extractImages(previewText);
		}
	}
	
	@Override
	public String getBody()
	{
		return body;
	}
	
	@Override
	public void copy(SoapboxEntry entry)
	{
		super.copy(entry);
		// ID and body come from the base-class getters, so any entry type can supply them, even
		// one that is neither a tip nor a post.
		this.postID = entry.getID();
		String entryBody = entry.getBody();
		this.body = entryBody;
		if (entry instanceof SoapboxTip)
		{
			// With a non-empty body, the preview is set to the source body, otherwise to the
			// source's own preview text; other entry types leave the preview unchanged.
			if (!TextUtils.isEmpty(entryBody))
			{
				this.previewText = ((SoapboxTip) entry).body;
			}
			else
			{
				this.previewText = ((SoapboxTip) entry).previewText;
			}
		}
		else if (entry instanceof SoapboxPost)
		{
			if (!TextUtils.isEmpty(entryBody))
			{
				this.previewText = ((SoapboxPost) entry).body;
			}
			else
			{
				this.previewText = ((SoapboxPost) entry).previewText;
			}
		}
	}
}
