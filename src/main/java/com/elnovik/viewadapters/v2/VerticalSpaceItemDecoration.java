/*
 * Adds a top gap of spaceHeight pixels above every RecyclerView item except adapter position 0. An
 * optional supervisor can refuse the gap for chosen positions, which then get the default zero
 * offsets.
 */
package com.elnovik.viewadapters.v2;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    protected final int spaceHeight;
    private SpaceItemDecorationSupervisor supervisor;

    public VerticalSpaceItemDecoration(int spaceHeight) {
        this(spaceHeight, null);
    }

    public VerticalSpaceItemDecoration(int spaceHeight,
                                       SpaceItemDecorationSupervisor supervisor) {
        this.spaceHeight = spaceHeight;
        this.supervisor = supervisor;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // For example, with spaceHeight 16, position 3 gets a top of 16 and position 0 gets 0; a
        // position the supervisor declines is handled by super.
        if (supervisor != null
                && !supervisor.isSpaceAllowed(parent.getChildAdapterPosition(view))) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }

        if (parent.getChildAdapterPosition(view) != 0) {
            outRect.top = spaceHeight;
        }
    }

    public interface SpaceItemDecorationSupervisor {

        boolean isSpaceAllowed(int position);

    }

}
