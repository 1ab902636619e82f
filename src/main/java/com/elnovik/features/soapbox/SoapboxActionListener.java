/*
 * Callbacks a soapbox list raises on user actions, each handing over the entry, answer or poll
 * acted on.
 */
package com.elnovik.features.soapbox;

public interface SoapboxActionListener {
	void onSoapboxEntryPressed(SoapboxEntry entry);
	void onSoapboxEntryVotePressed(SoapboxEntry entry, boolean isUpvote);
	void onSoapboxEntryActionExpand(SoapboxEntry entry);
	void onEntryDeletePressed(SoapboxEntry entry);
	void onEntryReportPressed(SoapboxEntry entry);
	void onEntryEditPressed(SoapboxEntry entry);
	/**
	 * Carries the parent question's ID alongside the answer being marked best.
	 */
	void onBestAnswerPressed(SoapboxAnswer answer, long questionID);
	void onQuestionCustomActionPressed(SoapboxEntry entry);
	void onAutoAnswerStateChanged(SoapboxAnswer answer, boolean accepted);
	void onCommentsPressed(SoapboxEntry entry);
	void onEntryBlockPressed(SoapboxEntry entry);

    // Polls
    void onPollOptionPressed(SoapboxPoll poll, String option);
}
