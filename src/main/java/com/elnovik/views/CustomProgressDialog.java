/*
 * Shows a dialog with no title that can't be cancelled. It holds only a centered ImageView inside
 * a transparent RelativeLayout, in a window that wraps its content, sits centered, has a
 * transparent background and does not dim what lies behind it. If the image's background is an
 * AnimationDrawable, the frame animation starts when the dialog is created.
 */
package com.elnovik.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CustomProgressDialog extends Dialog {

    private String mType;
    private Activity activity;

    public CustomProgressDialog(Context context,String type,Activity activity) {
        super(context);
        this.mType = type;
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; the framework throws
        // IllegalStateException otherwise, and the catch below logs that exception instead of
        // crashing.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            ImageView iv = new ImageView(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            iv.setLayoutParams(params);

            RelativeLayout rl = new RelativeLayout(getContext());
            rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            rl.addView(iv);
            // Together with the transparent window background and the cleared dim flag, this
            // leaves only the image visible.
            rl.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));

            setContentView(rl);
            getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            getWindow().setGravity(Gravity.CENTER);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // The cast needs the background to be either null or an AnimationDrawable; a null
            // background simply skips the start.
            AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
            if (frameAnimation != null) {
                frameAnimation.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // The back key and touches outside do not close the dialog, so the owner must dismiss it
        // in code.
        setCancelable(false);
    }
}
