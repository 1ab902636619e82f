/*
 * Turns an integer error code into user feedback inside one FragmentActivity. It first stops any
 * progress shown on the bottom input panel, then, depending on the code, shows a terms dialog,
 * opens the user profile, or shows a long Snackbar message.
 */
package com.elnovik.utilities;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.views.BottomInputView;

public class BaseErrorHandler
{
    protected final FragmentActivity activity;
    /**
     * Optional Snackbar anchor; when null, onError falls back to the window's decor view.
     */
    private final View view;

    public BaseErrorHandler(FragmentActivity activity)
    {
        this(activity, null);
    }

    public BaseErrorHandler(FragmentActivity activity, View view)
    {
        this.activity = activity;
        this.view = view;
    }

    public void onError(int error, Object... params)
    {
        View v = view != null ? view : activity.getWindow().getDecorView();

        try
        {
            // Any exception here, such as a view of another type, is swallowed so the message
            // below still shows.
            BottomInputView panel = activity.findViewById(R.id.bottom_input);
            panel.showProgress(false);
        }
        catch (Exception ignored)
        {
            // the activity may have no bottom input panel
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        // Codes not matched below only hide the progress.
        if(error == Constants.Errors.ERROR_TOS_NOT_ACCEPTED)
        {
            CommentTOSDialog dialog = new CommentTOSDialog();
            dialog.show(fm, "tos");
        } else if (error == Constants.Errors.ERROR_NOT_LOGGED_IN)
        {
            // The cast requires the handler's activity to be a BaseActivity.
            AppNavigator.startUserProfile((BaseActivity)activity);

        } else if(error == Constants.Errors.ERROR_USER_BANNED && params[0] != null && params[0] instanceof Long)
        {
            // Reached only when params[0] is a non-null Long; callers must pass at least one param
            // with this code, since params[0] is read before the type check.
            String banTime = DateTimeUtil.getBanTime((Long)params[0]);
            Snackbar.make(v, activity.getString(R.string.banned, banTime), Snackbar.LENGTH_LONG).show();

        } else if(error == Constants.Errors.ERROR_BAD_WORDS)
        {
            Snackbar.make(v, activity.getString(R.string.error_bad_words), Snackbar.LENGTH_LONG).show();
        }
        else if (error == Constants.Errors.ERROR_UNKNOWN)
        {
            Snackbar.make(v, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
        }
        else if(error == Constants.Errors.ERROR_CANNOT_VOTE_SELF_POST)
        {
           Snackbar.make(v, R.string.error_cannot_vote_self_post, Snackbar.LENGTH_LONG).show();
        }
        else if(error == Constants.Errors.ERROR_CANNOT_VOTE_TWICE)
        {
            Snackbar.make(v, R.string.error_cannot_vote_twice, Snackbar.LENGTH_LONG).show();
        }
    }
}
