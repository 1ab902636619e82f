/*
 * Renders one tutorial page from its arguments: a title, a description, an optional action label
 * and any number of drawable resources added in order to a container. The two factories pack these
 * values into the fragment arguments under fixed keys, and onCreateView unpacks them into the
 * inflated layout.
 */
package com.elnovik.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elnovik.R;

public class ProfileTutorialFragment extends Fragment {

    /**
     * Bundle keys shared by the factories and onCreateView.
     */
    private static  String titleKey = "title";
    private static  String descKey = "desc";
    private static  String actionKey = "action";

    private static  String drawablesKey = "drawables";

    public static ProfileTutorialFragment newInstance(String title, String desc, int ...
            drawables){
        // An empty action string makes onCreateView hide the action view.
        return  newInstance(title, desc, "", drawables);
    }

    public static ProfileTutorialFragment newInstance(String title, String desc,
                                                      String action, int ... drawables){
        Bundle args = new Bundle();
        args.putString(titleKey, title);
        args.putString(descKey, desc);
        args.putString(actionKey, action);
        // When no drawables are passed, the varargs parameter is an empty array, so no images are
        // added.
        args.putIntArray(drawablesKey, drawables);
        ProfileTutorialFragment profileTutorialFragment = new ProfileTutorialFragment();
        profileTutorialFragment.setArguments(args);
        return profileTutorialFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_tutorial, container, false);
        final Bundle args = getArguments();
        // Without arguments the layout is returned with its default contents.
        if(args != null){
            TextView title = view.findViewById(R.id.title);
            TextView desc = view.findViewById(R.id.desc);
            TextView action = view.findViewById(R.id.action);
            LinearLayout drawableContainer = view.findViewById(R.id
                    .drawables_container);
            if(args.containsKey(titleKey)){
                title.setText(getArguments().getString(titleKey));
            }
            if(args.containsKey(descKey)){
                desc.setText(getArguments().getString(descKey));
            }
            // The action view is shown only for a non-empty label and is set to GONE otherwise, so
            // it takes no space.
            if(args.containsKey(actionKey) && !TextUtils.isEmpty(getArguments().getString
                    (actionKey))){
                action.setText(getArguments().getString(actionKey));
                action.setVisibility(View.VISIBLE);
            }else{
                action.setVisibility(View.GONE);
            }
            if(args.containsKey(drawablesKey)){
                int[] drawables = getArguments().getIntArray(drawablesKey);
                // Each resource becomes a new ImageView with the drawable as its background,
                // appended to the container in the order given.
                for(int res: drawables) {
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setBackgroundResource(res);
                    drawableContainer.addView(imageView);
                }
            }
        }

        return view;
    }
}
