/*
 * Answer entry in the soapbox feed: adds an answer ID, parent question ID, accepted and visible
 * flags, and a body that is trimmed of surrounding whitespace when it is set or first read.
 * Identity, equality and hashing all use answerID.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model specifically for the Answer item.
 *
 */

public class SoapboxAnswer extends SoapboxEntry {

	public static final Parcelable.Creator<SoapboxAnswer> CREATOR = new Parcelable.Creator<SoapboxAnswer>() {
		@Override
		public SoapboxAnswer createFromParcel(Parcel source) {
			return new SoapboxAnswer(source);
		}

		@Override
		public SoapboxAnswer[] newArray(int size) {
			return new SoapboxAnswer[size];
		}
	};
	public long answerID;
	public long questionID;
	public boolean isAccepted;
	public boolean isVisible;
	private String body;
	/**
	 * Whether {@code body} has already been trimmed, so it is trimmed only once.
	 */
	private boolean trimmed;

	public SoapboxAnswer() {
	}

	/**
	 * Reads after the base fields in the order writeToParcel writes them; questionID is not in the
	 * parcel, so it comes back as zero.
	 */
	protected SoapboxAnswer(Parcel in) {
		super(in);
		this.answerID = in.readLong();
		this.isAccepted = in.readByte() != 0;
		this.isVisible = in.readByte() != 0;
		this.body = in.readString();
	}

	@Override
	public int getType() {
		return TYPE_ANSWER;
	}

	@Override
	public String getNamedType() {
		return "Answer";
	}

	@Override
	public int getCommentType() {
		return 4;
	}

	@Override
	public void copy(SoapboxEntry entry) {
		super.copy(entry);

		// Answer-only fields are taken only when the source is also an answer; otherwise just the
		// base fields are copied.
		if (entry instanceof SoapboxAnswer) {
			final SoapboxAnswer answer = (SoapboxAnswer) entry;
			setBody(answer.getBody());
			answerID = answer.answerID;
			extras = answer.extras;
			questionID = answer.questionID;
			isAccepted = answer.isAccepted;
		}
	}

	/**
	 * Marks the body trimmed so getBody does not trim it again.
	 */
	public void setBody(String body) {
		trimmed = true;
		this.body = body.trim();
	}

	@Override
	public String getBody() {
		if (body == null) {
			return "";
		}

		if (!trimmed) {
			// Trims the surrounding whitespace of the body once
			trimmed = true;
			this.body = this.body.trim();
		}

		return this.body;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SoapboxAnswer that = (SoapboxAnswer) o;

		return answerID == that.answerID;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit ID into 32 bits by XOR of its two halves; for answerID 5 the high half
		// is 0, giving 5.
		return (int) (answerID ^ (answerID >>> 32));
	}

	@Override
	public long getID() {
		return answerID;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(this.answerID);
		dest.writeByte(this.isAccepted ? (byte) 1 : (byte) 0);
		dest.writeByte(this.isVisible ? (byte) 1 : (byte) 0);
		dest.writeString(this.body);
	}

	@Override
	public String getTitle() {
		return "";
	}
}
