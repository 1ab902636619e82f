/*
 * Models a question entry in the soapbox feed, reporting type code 2 and comment type 3 through
 * the SoapboxEntry overrides. It can be filled by copy from another entry: the superclass fields
 * are copied first, and the question fields only when the source is also a question. It travels
 * between Android components as a Parcelable, with the superclass part written and read before its
 * own fields.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class SoapboxQuestion extends SoapboxEntry
{
	public long questionID;
	
	public String title;
	
	public String body;
	
	public SoapboxAnswer acceptedAnswer;
	public String previewText;
	public long answers;
	
	@Override
	public int getType()
	{
		return 2;
	}
	
	@Override
	public long getID()
	{
		return questionID;
	}
	
	@Override
	public String getTitle()
	{
		return title;
	}
	
	@Override
	public int getCommentType()
	{
		return 3;
	}
	
	@Override
	public String getNamedType()
	{
		return "Question";
	}
	
	@Override
	public void extractImages()
	{
		// Image extraction prefers the full body; when the body is null or empty it falls back to
		// the shorter preview text.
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
	public void copy(SoapboxEntry entry)
	{
		super.copy(entry);
		// A source that is not a question leaves these fields untouched, so only the shared base
		// fields change.
		if (entry instanceof SoapboxQuestion)
		{
			SoapboxQuestion convertedEntry = (SoapboxQuestion) entry;
			this.questionID = convertedEntry.questionID;
			this.title = convertedEntry.title;
			this.body = convertedEntry.body;
			// The accepted answer is assigned by reference, so both entries point to the same
			// answer object.
			this.acceptedAnswer = convertedEntry.acceptedAnswer;
			this.previewText = convertedEntry.previewText;
			this.answers = convertedEntry.answers;
		}
	}
	
	@Override
	public String getBody()
	{
		return body;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order here must match the read order in the Parcel constructor: base fields,
		// ID, title, body, then answer count. Accepted answer and preview text are not part of the
		// parcel and stay at their defaults after unparceling.
		super.writeToParcel(dest, flags);
		dest.writeLong(this.questionID);
		dest.writeString(this.title);
		dest.writeString(this.body);
		dest.writeLong(this.answers);
	}
	
	public SoapboxQuestion()
	{}
	
	protected SoapboxQuestion(Parcel in)
	{
		super(in);
		this.questionID = in.readLong();
		this.title = in.readString();
		this.body = in.readString();
		this.answers = in.readLong();
	}
	
	/**
	 * Creator that the Android framework uses to rebuild questions from a Parcel through the
	 * protected constructor.
	 */
	public static final Parcelable.Creator<SoapboxQuestion> CREATOR = new Parcelable.Creator<SoapboxQuestion>()
	{
		@Override
		public SoapboxQuestion createFromParcel(Parcel source)
		{
			return new SoapboxQuestion(source);
		}
		
		@Override
		public SoapboxQuestion[] newArray(int size)
		{
			return new SoapboxQuestion[size];
		}
	};
}
