/*
 * Adapter on top of AdsAdapter that finds comments in its model list and keeps an answers section
 * at the end of it. The models list, the context and the find, indexOf, indexOfModelClass,
 * removeEntries and setModels helpers come from the base adapter. Each answers update is applied
 * as one full list through setModels.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;

import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.model.Comment;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemCountListModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

public class DetailedSoapboxAdapter extends AdsAdapter {


    /**
     * Creates the adapter with no ad consumers.
     */
    public DetailedSoapboxAdapter(Context context, ManagersProvider provider) {
        this(context, provider, null);
    }

    public DetailedSoapboxAdapter(Context context, ManagersProvider managersProvider, List<AdConsumerV2> adConsumers) {
        super(context, adConsumers);
    }

    public void onUserBlocked(String blockedUserNetworkId) {
    }

    private List<Integer> getCommentPositions() {
        List<Integer> positions = new ArrayList<>();
        for (RecyclerViewModel model : models) {
            if(model instanceof CommentModel) {
                int position = models.indexOf(model);
                if(position != -1) {
                    positions.add(position);
                }
            }
        }

        return positions;
    }

    /**
     * Position of the first model whose class is Comment, found by the base adapter's
     * indexOfModelClass searching from index 0.
     */
    public int getFirstCommentPosition() {
        return indexOfModelClass(Comment.class, 0);
    }

    /**
     * Finds the first model with item type 20 whose wrapped Comment has the given id. The type
     * test runs before the cast, so models of other types are never cast to Comment.
     */
    public int getCommentIndex(final long commentId) {
        return indexOf(find(new Predicate<RecyclerViewModel>() {
            @Override
            public boolean apply(RecyclerViewModel model) {
                return model.getItemType() == 20 && ((Comment) model.getModel()).getId() == commentId;
            }
        }));
    }


    /**
     * Removes the previous answer entries (item types 9109 and 9116), then appends
     * an answer count header followed by the given answers.
     */
    public void setAnswers(List<RecyclerViewModel> answers) {
        // A null list leaves the adapter unchanged. An empty list still replaces the section, with
        // a header for 0 answers.
        if(answers == null) return;
        // Every ITEM_COUNT entry is removed, not only the answers header, so repeated calls never
        // stack headers. The remaining models keep their order.
        removeEntries(new Predicate<RecyclerViewModel>() {
            @Override
            public boolean apply(RecyclerViewModel model) {
                int type = model.getItemType();
                return type == Constants.ViewTypes.SOAPBOX_ANSWER
                        || type == Constants.ViewTypes.ITEM_COUNT;
            }
        });

        // Works on a copy and applies it with a single setModels, so the header and the answers
        // land after all remaining models.
        List<RecyclerViewModel> toSet = new ArrayList<>(models);

        // The header text comes from a supplier that reads answers.size() when it runs; 3 answers
        // give "3" plus the answers_plurals form for 3.
        ItemCountListModel header = new ItemCountListModel(context,
                () -> String.valueOf(answers.size())
                        .concat(" ")
                        .concat(context.getResources().getQuantityString(R.plurals.answers_plurals, answers.size())));
        header.setTextColor(R.color.default_text_color_lighter);
        header.setBackgroundColor(R.color.transparent);
        header.setTopPadding(CommonUtilities.getSizeInDp(context, 8));
        header.setSidePadding(CommonUtilities.getSizeInDp(context, 8));

        toSet.add(header);
        toSet.addAll(answers);

        setModels(toSet);
    }

}
