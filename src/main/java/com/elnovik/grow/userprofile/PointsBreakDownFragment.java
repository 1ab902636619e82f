/*
 * Profile tab that shows the points breakdown. When the base class delivers profile data, it
 * writes editing, commenting and reading points into three text views, each built by
 * UIUtils.getCountAndTextSpannable as a count paired with a label.
 */
package com.elnovik.grow.userprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.utilities.UIUtils;

public class PointsBreakDownFragment extends BaseUserProfileFragment {

    private static final String ARG_PARAM1 = "isCurrentUser";

    private boolean isCurrentUser;

    private TextView taggingText;
    private TextView readingText;
    private TextView upvotesText;

    /**
     * The owner flag travels as an argument and is read back in onCreate.
     */
    public PointsBreakDownFragment newInstance(boolean param1) {
        PointsBreakDownFragment fragment = new PointsBreakDownFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment.
     */
    public PointsBreakDownFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments isCurrentUser stays false.
        if (getArguments() != null) {
            isCurrentUser = getArguments().getBoolean(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_porfile_points, container, false);
        taggingText = view.findViewById(R.id.tags_pts);
        readingText = view.findViewById(R.id.comments_pts);
        upvotesText = view.findViewById(R.id.upvotes_pts);
        return view;
    }

    @Override
    void onUserProfileDataReady() {
        super.onUserProfileDataReady();
        // A null profile leaves the texts as laid out.
        if (userProfile != null) {
            String tagging = getString(R.string.popular_tags);
            String comments = getString(R.string.comment_upvotes);
            String reading = getString(R.string.reading_articles);
            // Pairs editingPoints with the popular-tags label, commentingPoints with the
            // comment-upvotes label and readingPoints with the reading-articles label, each with
            // the same flag and 1.5f factor.
            taggingText.setText(UIUtils.getCountAndTextSpannable(userProfile.editingPoints, tagging, true, 1.5f));
            upvotesText.setText(UIUtils.getCountAndTextSpannable(userProfile.commentingPoints, comments, true, 1.5f));
            readingText.setText(UIUtils.getCountAndTextSpannable(userProfile.readingPoints, reading, true, 1.5f));
        }
    }
}
