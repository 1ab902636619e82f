/*
 * Refreshes invite state on a background thread. It sends a base JSON object with time zone and
 * locale added to UserProfileManager.URL_PERSONAL_ENG and, when MassiveInviteManager is supported,
 * parses that reply and a second reply from URL_INVITE_FRIENDS into the manager. Replies are
 * consumed only by the manager; the listener learns only whether the task was cancelled.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.google.gson.JsonObject;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

public class GetMassiveInviteStatusTask extends RetryNetworkTask<Void,Void,Void> {

    private final EmptyTaskListener listener;

    public GetMassiveInviteStatusTask(Context ctx, EmptyTaskListener listener) {
        super(ctx);
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        MassiveInviteManager instance = MassiveInviteManager.getInstance(context);

        JsonObject object = CommentsManager.getBaseJsonObject();
        CommentsManager.addTZAndLocale(object);

        // This request is made even when invites are unsupported; only its parsing depends on
        // support.
        String dataFromServer = execute(UserProfileManager.URL_PERSONAL_ENG, object);

        if (MassiveInviteManager.isSupported())
            instance.parseMassiveInviteResponse(dataFromServer);

        if (MassiveInviteManager.isSupported())
            instance.parseInviteFriendsResponse(execute(MassiveInviteManager.URL_INVITE_FRIENDS, object));

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if(listener != null) {
            if (!isCancelled())
                listener.onSuccess();
            else
                listener.onError();
        }
    }

    @Override
    protected void onCancelled(Void result) {
        // A cancelled task gets onError from here, because AsyncTask does not call onPostExecute
        // after cancellation.
        super.onCancelled(result);

        if (listener != null)
            listener.onError();
    }
}
