/*
 * ORMLite-persisted state for a server-side object: its vote or report status, poll read token and
 * voted option. status holds exactly one STATUS value at a time, and upVote, downVote and report
 * each overwrite it. So after upVote() then report(), isUpVoted() is false and isReported() is
 * true.
 */
package com.elnovik.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "soapboxmetadata")
public class SoapboxMetadata {

    public static int STATUS_UPVOTED = 1;
    public static int STATUS_DOWNVOTED = 2;
    public static int STATUS_REPORTED = 4;

    @DatabaseField
    public long serverId;
    @DatabaseField
    public String readToken;
    @DatabaseField
    public boolean isRead;
    @DatabaseField
    public String votedOption;
    @DatabaseField
    public int status;
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public int type;

    public SoapboxMetadata(long serverId, int type) {
        this.serverId = serverId;
        this.type = type;
    }

    public SoapboxMetadata() {
    }

    public SoapboxMetadata(long serverId, int status, int type) {
        this.serverId = serverId;
        this.status = status;
        this.type = type;
    }

    /**
     * Copies every persisted field, including the local generated id. A null source yields an
     * object with all fields at their defaults.
     */
    public SoapboxMetadata(SoapboxMetadata sourceMetadata) {
        if (sourceMetadata == null) {
            return;
        }

        status = sourceMetadata.status;
        readToken = sourceMetadata.readToken;
        isRead = sourceMetadata.isRead;
        votedOption = sourceMetadata.votedOption;
        serverId = sourceMetadata.serverId;
        id = sourceMetadata.id;
        type = sourceMetadata.type;
    }

    public boolean isUpVoted() {
        return status == STATUS_UPVOTED;
    }

    public boolean isReported() {
        return status == STATUS_REPORTED;
    }

    public boolean isDownVoted() {
        return status == STATUS_DOWNVOTED;
    }

    public void upVote() {
        this.status = STATUS_UPVOTED;
    }

    public void downVote() {
        this.status = STATUS_DOWNVOTED;
    }

    public void report() {
        this.status = STATUS_REPORTED;
    }

    /**
     * TextUtils.isEmpty treats both null and the empty string as empty, so a missing token means
     * no poll vote was cast.
     */
    public boolean userCastedPollVote() {
        return !TextUtils.isEmpty(readToken);
    }
}
