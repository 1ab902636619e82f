/*
 * Shows a full-screen overlay for tagging items: it receives the tags, the related item ids, a
 * topic name and a touch point as arguments, and binds each tag to one of five fixed tag views. On
 * its first draw it plays a circular reveal from the touch point on Lollipop and later. When a tag
 * view reports a tap, TagsManager records the vote across the item ids; on success the view is
 * refreshed, a local broadcast announces the tagged item, an analytics event is logged and the
 * overlay closes.
 */
package com.elnovik.fragments;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovik.R;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Tag;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.UIUtils;
import com.elnovik.views.TagView;

import java.util.ArrayList;
import java.util.List;

public class SelectTagFragment extends Fragment implements TagsManager.TagsActionsListener {

    ViewGroup container;
    ArrayList<Tag> itemTags;
    ArrayList<TagView> tagViews;
    TagsManager tagsManager;
    private List<Long> itemIds;
    private String firstTopic;

    public static SelectTagFragment newInstance(int[] viewCoordinates, ArrayList<Tag> tags,
            List<Long> ids, String firstTopic) {
        Bundle args = new Bundle();
        args.putIntArray("viewCoordinates", viewCoordinates);
        args.putParcelableArrayList("tags", tags);
        // The id list is flattened to a long array for the bundle and rebuilt as a list in
        // onCreateView.
        args.putLongArray("itemIds", CommonUtilities.listToPrimitive(ids));
        args.putString("firstTopic", firstTopic);
        SelectTagFragment selectTagFragment = new SelectTagFragment();
        selectTagFragment.setArguments(args);
        return selectTagFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_select_tag, container, false);
        tagsManager = TagsManager.getInstance(getContext());

        itemTags = getArguments().getParcelableArrayList("tags");
        // A missing topic defaults to an empty string, which is what the analytics event then
        // receives.
        firstTopic = getArguments().getString("firstTopic", "");
        long[] listOfLong = getArguments().getLongArray("itemIds");
        itemIds = new ArrayList<>();
        // Unboxes each id back into the list that TagsManager uses for vote checks.
        for (long i : listOfLong) {
            itemIds.add(i);
        }
        // A clickable root consumes taps on the overlay so they do not reach the views underneath.
        view.setEnabled(true);
        view.setClickable(true);
        view.getViewTreeObserver().addOnPreDrawListener(new
                ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself so the reveal runs only on the first
                        // pre-draw, when the view already has its size.
                        if (view.getViewTreeObserver().isAlive()) {
                            view.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        if (UIUtils.isLollipopAndAbove()) {
                            int[] viewCoordinates = null;
                            if (getArguments() != null && getArguments().containsKey("viewCoordinates")) {
                                viewCoordinates = getArguments().getIntArray("viewCoordinates");
                            }
                            // Without coordinates the reveal starts from the top-left corner.
                            if (viewCoordinates == null) {
                                viewCoordinates = new int[]{0, 0};
                            }
                            // The end radius is three times the larger side, which covers the view
                            // from any start point; a 400 by 800 view gives max(1200, 2400) = 2400
                            // pixels.
                            Animator reveal = ViewAnimationUtils.createCircularReveal(view,
                                    viewCoordinates[0], viewCoordinates[1], 0,
                                    Math.max(view.getWidth() * 3, view.getHeight() * 3));
                            reveal.setDuration(600L);
                            reveal.setInterpolator(new AccelerateDecelerateInterpolator());
                            reveal.start();
                        }
                        // Returning true lets this frame draw.
                        return true;
                    }
                });

        view.findViewById(R.id.tags_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        tagViews = new ArrayList<>();
        // Five fixed slots; a tag with no matching slot is skipped and gets no listener.
        tagViews.add((TagView) view.findViewById(R.id.tag1));
        tagViews.add((TagView) view.findViewById(R.id.tag2));
        tagViews.add((TagView) view.findViewById(R.id.tag3));
        tagViews.add((TagView) view.findViewById(R.id.tag4));
        tagViews.add((TagView) view.findViewById(R.id.tag5));

        TagView tagView;
        for (Tag tag : itemTags) {
            tagView = TagsManager.getAssociatedTagView(tag, tagViews);
            if (tagView != null) {
                initTagView(tagView, tag);
                tagView.setListener(this);
            }
        }
        return view;
    }

    public void hide() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void initTagView(TagView tagView, Tag tag) {
        long itemId = tag.getItemId();
        // Vote state is checked against the whole item id list, not only this tag's own item.
        tagView.init(itemId, tag.getCount(), tagsManager.isTagVoted(tag, itemId, itemIds));
    }

    @Override
    public void onItemTagged(long itemId, Tag tag) {
        // Read before voting so the analytics event can tell a new tag from a removed one.
        boolean wasTagVoted = tagsManager.isTagVoted(tag, itemId, itemIds);
        // If the vote is not recorded nothing changes and the overlay stays open.
        if (tagsManager.voteTag(itemId, itemIds, tag)) {
            TagView tagView = TagsManager.getAssociatedTagView(tag, tagViews);
            if (tagView != null) {
                initTagView(tagView, tag);
            }
            // Receivers get the tag's own item id under "itemID".
            Intent intent = new Intent("EVENT_ITEM_TAGGED");
            intent.putExtra("itemID", itemId);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            AnalyticsManager.log(wasTagVoted ? "Item untagged" :
                    "Item tagged", EventParameter.from("Tag", tag.getName()),
                    EventParameter.from("Existing count", tag.getCount()),
                    EventParameter.from("From", "Summary"),
                    EventParameter.from("First topic", firstTopic));
            // Closes through the back stack, the same way the close button does.
            hide();
        }
    }
}
