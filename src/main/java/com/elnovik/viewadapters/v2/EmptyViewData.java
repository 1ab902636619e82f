/*
 * Holds the title, subtitle and drawable resource for an empty-list view, resolving string
 * resources when constructed.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;

public class EmptyViewData {

    /**
     * Public and mutable; title and subtitle stay null when they are not supplied.
     */
    public String title;
    public String subtitle;
    public int drawablesRes;
    /**
     * No constructor sets color, so it stays 0 unless assigned directly.
     */
    public int color;

    public EmptyViewData(Context context, int titleStringRes, int drawablesRes) {
        this(context, titleStringRes, 0, drawablesRes);
    }

    public EmptyViewData(Context context, int titleStringRes, int subtitleRes, int drawablesRes) {
        // A resource id of 0 means none, so the field stays null instead of being passed to
        // getString.
        if(titleStringRes !=0 ) {
            title = context.getString(titleStringRes);
        }
        if(subtitleRes!=0) {
            subtitle = context.getString(subtitleRes);
        }

        this.drawablesRes = drawablesRes;
    }

    public EmptyViewData(Context context, String title, String subtitle, int drawablesRes) {
        this.title = title;
        this.subtitle = subtitle;
        this.drawablesRes = drawablesRes;
    }

    public EmptyViewData(Context context, String title, int drawablesRes) {
        this.title = title;
        this.drawablesRes = drawablesRes;
    }

    public EmptyViewData() {

    }
}
