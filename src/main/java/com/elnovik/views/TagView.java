package com.elnovik.views;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.extras.TagsManager;
import com.elnovik.model.Tag;

/**
 * Shows one crowd tag with its vote count: the name in the tag's colour, or white on that colour
 * once the user voted it. A view with id tag1..tag5 stands for TagsManager's tag at that position.
 */
public class TagView extends TextView implements View.OnClickListener {

    private static final int[] SLOT_IDS = {R.id.tag1, R.id.tag2, R.id.tag3, R.id.tag4, R.id.tag5};

    private Tag tag;
    private long itemId;
    private int count;
    private boolean active;
    private int countTextColor;
    private TagsManager.TagsActionsListener listener;

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        countTextColor = getCurrentTextColor();
    }

    /**
     * The tag of this view's slot, or null for a view outside the five slots.
     */
    private Tag slotTag() {
        for (int i = 0; i < SLOT_IDS.length; i++) {
            if (getId() == SLOT_IDS[i]) {
                return TagsManager.getTag(i);
            }
        }
        return null;
    }

    public boolean associatedWithTag(Tag tag) {
        Tag own = slotTag();
        return own != null && own.equals(tag);
    }

    /**
     * The view votes the item's own copy of its slot's tag, which carries the item id.
     */
    public void init(long itemId, int count, boolean active) {
        Tag own = slotTag();
        if (own != null) {
            own = new Tag(own);
            own.setItemId(itemId);
        }
        show(itemId, own, count, active);
    }

    public void initForArticle(long itemId, boolean active, Tag tag) {
        show(itemId, tag, tag.getCount(), active);
    }

    public void setCountTextColor(int color) {
        countTextColor = color;
        render();
    }

    /**
     * A tap then votes (or unvotes) this view's tag for the item.
     */
    public void setListener(TagsManager.TagsActionsListener listener) {
        this.listener = listener;
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null && tag != null) {
            listener.onItemTagged(itemId, tag);
        }
    }

    private void show(long itemId, Tag tag, int count, boolean active) {
        this.itemId = itemId;
        this.tag = tag;
        this.count = count;
        this.active = active;
        render();
    }

    private void render() {
        if (tag == null) {
            return;
        }
        SpannableStringBuilder text = new SpannableStringBuilder(tag.getName());
        if (count > 0) {
            int start = text.length();
            text.append("  ").append(String.valueOf(count));
            text.setSpan(new ForegroundColorSpan(active ? Color.WHITE : countTextColor), start, text.length(), 0);
        }
        setText(text);
        setTextColor(active ? Color.WHITE : tag.getColor());
        setBackgroundColor(active ? tag.getColor() : Color.TRANSPARENT);
    }
}
