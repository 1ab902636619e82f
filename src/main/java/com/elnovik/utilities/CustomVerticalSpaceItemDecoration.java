package com.elnovik.utilities;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;

/**
 * Custom implementation of {@link VerticalSpaceItemDecoration} that lets a
 * {@link CustomSpaceSupervisor} decide, per adapter position, how the space is applied.
 * Without a supervisor no offsets are set.
 */
public class CustomVerticalSpaceItemDecoration extends VerticalSpaceItemDecoration {

    private CustomSpaceSupervisor supervisor;

    public CustomVerticalSpaceItemDecoration(int spaceHeight, CustomSpaceSupervisor supervisor) {
        super(spaceHeight);
        this.supervisor = supervisor;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (supervisor != null) {
            // Positions the supervisor rejects, including NO_POSITION (-1) for a detached view,
            // fall back to the base decoration's offsets.
            if (!supervisor.isSpaceAllowed(parent.getChildAdapterPosition(view))) {
                super.getItemOffsets(outRect, view, parent, state);
                return;
            }
            // The supervisor alone writes outRect for allowed positions; the base offsets are not
            // applied first.
            supervisor.applySpace(spaceHeight, outRect, view, parent);
        }
    }

    /**
     * Extends the base supervisor so that one object both filters positions and lays out the
     * space.
     */
    public interface CustomSpaceSupervisor extends SpaceItemDecorationSupervisor {
        void applySpace(int spaceHeight, Rect outRect, View view, RecyclerView parent);
    }

}
