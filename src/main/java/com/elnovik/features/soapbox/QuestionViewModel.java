/*
 * Pairs a question with its loaded answers, keeping the question's answer count and accepted
 * answer in step as answers change.
 */
package com.elnovik.features.soapbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * View model for a {@link SoapboxQuestion}. Used for holding its associated answers.
 *
 */

public class QuestionViewModel extends SoapboxViewModel<SoapboxQuestion> {
    public List<SoapboxAnswer> answers;

    public QuestionViewModel(SoapboxQuestion entry) {
        super(entry);
    }

    /**
     * Removes only the first answer with this ID and leaves entry.answers unchanged; returns false
     * when the list is null, empty or has no match.
     */
    public boolean removeAnswer(long answerID) {
        if (answers == null || answers.isEmpty()) {
            return false;
        }

        for (Iterator<SoapboxAnswer> iter = answers.iterator(); iter.hasNext(); ) {
            SoapboxAnswer answer = iter.next();
            if (answer.answerID == answerID) {
                iter.remove();
                return true;
            }
        }

        return false;
    }

    public void addAnswer(SoapboxAnswer answer) {
        if (answers == null) {
            answers = new ArrayList<>();
        }

        // contains relies on SoapboxAnswer.equals, so an answer whose answerID is already listed
        // is skipped and the count is not bumped twice.
        if (!answers.contains(answer)) {
            entry.answers += 1;
            answers.add(answer);
        }
    }

    public void setAcceptedAnswer(SoapboxAnswer answer) {
        if (answers != null) {
            for (SoapboxAnswer a : answers) {
                if (a.answerID != answer.answerID) {
                    a.isAccepted = false;
                } else {
                    a.isAccepted = true;
                }
            }
            entry.answers = answers.size();
        }
        // Runs even when answers is null, so the given answer becomes accepted and visible whether
        // or not it is listed; the count above resets to the list size.
        entry.acceptedAnswer = answer;
        entry.acceptedAnswer.isAccepted = true;
        entry.acceptedAnswer.isVisible = true;
    }

    public SoapboxAnswer getAnswer(long id) {
        if (answers != null) {
            for (SoapboxAnswer a : answers) {
                if (a.getID() == id) {
                    return a;
                }
            }
        }
        return null;
    }
}
