/*
 * Shows the comment being answered, with its author's avatar, and lets the user type a reply. The
 * target CommentPostData and the parent Comment come in as parcelable arguments from newInstance.
 * The send icon is enabled only while the input has text. Tapping it checks the text with
 * CommentsManager.isValidComment, fills postData.parent and postData.comment, calls reply, and
 * closes the dialog.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;

public class CommentReplyDialog extends DialogFragment {

    CommentsManager commentsMgr;
    private EditText editComment;
    private ImageView sendComment;
    private CommentPostData postData;
    private Comment parent;

    /**
     * Both objects are stored as parcelables so they can be read back in onCreateDialog after the
     * fragment is recreated.
     */
    public static CommentReplyDialog newInstance(CommentPostData data, Comment parent) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_comment_postdata", data);
        bundle.putParcelable("bundle_comment", parent);
        CommentReplyDialog frag = new CommentReplyDialog();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentsMgr = CommentsManager.getInstance(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b  = new AlertDialog.Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_reply_comment, null);
        postData = getArguments().getParcelable("bundle_comment_postdata");
        parent = getArguments().getParcelable("bundle_comment");
        // With no parent there is nothing to reply to, so the user sees an error toast and the
        // dialog is closed.
        if (parent == null) {
            Toast.makeText(getActivity(), R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
            dismiss();
            // onCreateDialog still has to return a Dialog, so an empty one is built and handed
            // back after dismiss.
            return b.create();
        }
        String title = getString(R.string.reply_to, parent.getDisplayName());
        TextView tComment = view.findViewById(R.id.text_comment);
        ImageView avatarView = view.findViewById(R.id.avatar);
        tComment.setText(parent.getBody());
        tComment.setPadding(0, 0, 0, CommonUtilities.getSizeInDp(getActivity(), 8));
        ImageLoader loader = new ImageLoader(getActivity());
        loader.loadAvatar(avatarView, parent);
        b.setView(view).setTitle(title);
        editComment = view.findViewById(R.id.edit_input);
        sendComment = view.findViewById(R.id.input_send);
        // The send icon starts disabled and afterTextChanged turns it on only while the text
        // length is above zero, so an empty reply can't be sent by tapping.
        sendComment.setEnabled(false);
        editComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                sendComment.setEnabled(s.length() > 0);
            }
        });
        editComment.setHint(R.string.enter_reply);
        ImageView imgAvatar = view.findViewById(R.id.enter_comment_avatar);
        loader.loadUserAvatar(imgAvatar);
        sendComment.setOnClickListener(v -> {
            String comment = editComment.getText().toString();
            // If the check fails, nothing is posted and the dialog stays open, keeping the typed
            // text for another try.
            if (commentsMgr.isValidComment(comment, postData.id)) {
                // The shared postData object is filled with the parent and text just before reply,
                // so the fields hold the values from this tap.
                postData.parent = parent;
                postData.comment = comment;
                commentsMgr.reply(postData);
                dismiss();
            }
        });
        return b.create();
    }
}
