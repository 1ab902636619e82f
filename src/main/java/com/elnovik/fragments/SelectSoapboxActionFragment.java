/*
 * Shows an overlay of floating action buttons from which the user picks what to compose for the
 * given mailbox: a poll, a post or, unless the locale is foreign, a question. Each button carries
 * its entry type in its tag, and one shared click handler passes the mailbox and that type to the
 * compose activity, then pops the back stack. Tapping the background removes the overlay.
 */
package com.elnovik.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.R;
import com.elnovik.locale.LocaleManager;
import com.elnovik.utilities.Constants;

import java.util.Arrays;
import java.util.List;

public class SelectSoapboxActionFragment extends BaseFragment {

    FloatingActionButton fabQuestion, fabPost, fabPoll;
    List<FloatingActionButton> fabs;
    private String mailbox;

    public static SelectSoapboxActionFragment newInstance(String mailbox) {
        Bundle args = new Bundle();
        args.putString("mailbox", mailbox);
        SelectSoapboxActionFragment fragment = new SelectSoapboxActionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; a fragment created without them fails here.
        mailbox = getArguments().getString("mailbox");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The foreign-language layout may lack a question button, so fabQuestion can be null
        // below.
        View view = inflater.inflate(LocaleManager.getInstance().isForeignLanguage() ?
                R.layout.fragment_select_community_action_no_question : R.layout.fragment_select_community_action,
                container, false);

        view.findViewById(R.id.background).setOnClickListener((men) ->
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit());

        fabQuestion = view.findViewById(R.id.fab_question);
        fabPost = view.findViewById(R.id.fab_post);
        fabPoll = view.findViewById(R.id.fab_poll);

        if(fabQuestion != null) {
            // Tags are the entry types sent to the compose screen: 0 for poll, 1 for post, 2 for
            // question.
            fabQuestion.setTag(2);
        }
        fabPost.setTag(1);
        fabPoll.setTag(0);

        // The list may hold a null question button, which the loop below skips.
        fabs = Arrays.asList(fabQuestion, fabPoll, fabPost);

        View.OnClickListener fabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int type = (int) v.getTag();
                Intent spEntryIntent = new Intent(getActivity(),
                        ComposeSoapboxEntryActivity.class);
                spEntryIntent.putExtra("mailbox", mailbox);
                spEntryIntent.putExtra("bundle_sp_entry_type", type);
                startActivityForResult(spEntryIntent, Constants.COMPOSE_SOAPBOX_REQ_CODE);
                // Closes this overlay right after the compose activity has been started.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        };
        for(FloatingActionButton fab : fabs) {
            if(fab != null) {
                fab.setOnClickListener(fabListener);
            }
        }

        return view;
    }
}
