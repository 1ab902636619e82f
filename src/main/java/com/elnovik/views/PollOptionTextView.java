/*
 * Poll answer label that, once results are shown, paints a rounded bar behind its text whose
 * length is the option's share of the votes. initPreVote shows the tappable selector background.
 * initPostVote removes that background, picks a bar colour by whether the user chose this option,
 * and sets the bar length through setDrawableFraction. The bar grows from the left, or from the
 * right when the app is right-to-left, and onSizeChanged rebuilds it for each new size.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;

public class PollOptionTextView extends TextView {

    private RectF rect;
    private RectF origRect;
    private Paint backgroundPaint;
    private boolean showResults;
    /**
     * Share of the width covered by the bar, between 0 and 1 for normal vote counts; it starts
     * full.
     */
    private float drawableFraction;
    private boolean didUserVote;
    private float animatioProgress;
    /**
     * Read once in init; it decides which edge the bar grows from.
     */
    private boolean RTL;

    public PollOptionTextView(Context context) {
        super(context);
        init();
    }

    public PollOptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PollOptionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PollOptionTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        rect = new RectF();
        origRect = new RectF();
        drawableFraction = 1f;

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.BLUE);

        RTL = CommonUtilities.isRTL();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showResults) {
            // Drawn before super.onDraw so the text stays above the bar. The corner radius is 6
            // pixels.
            canvas.drawRoundRect(rect, 6, 6, backgroundPaint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Uses the laid-out width when there is one, falling back to the new width w.
        if (getWidth() != 0) {
            w = getWidth();
        }
        if (RTL) {
            origRect.set(w - w * drawableFraction, 0, w, h);
            rect.set(w - w * drawableFraction, 0, w, h);
        } else {
            origRect.set(0, 0, w * drawableFraction, h);
            rect.set(0, 0, w * drawableFraction, h);
        }
    }

    /**
     * Only the moving edge is recomputed; in left-to-right the left edge stays at 0 from
     * onSizeChanged. For example, width 400 and fraction 0.25 give a right edge of 100, or a left
     * edge of 300 in RTL.
     */
    public void setDrawableFraction(float drawableFraction) {
        this.drawableFraction = drawableFraction;
        if (RTL) {
            rect.right = getWidth();
            rect.left = getWidth() - getWidth() * drawableFraction;
        } else {
            rect.right = getWidth() * drawableFraction;
        }
        invalidate();
    }

    public void setPollOption(String pollOption) {
        setText(pollOption);
    }

    public void initPreVote() {
        showResults = false;
        setTextColor(ContextCompat.getColor(getContext(), R.color.poll_option_text_color));
        setBackgroundResource(R.drawable.selector_poll_option);
    }

    public void initPostVote(int voteCount, int totalVotes, boolean didUserVote) {
        setBackgroundResource(0);
        showResults = true;
        this.didUserVote = didUserVote;
        setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
        updatePaint();

        // Float division, so 3 of 12 votes gives 0.25. A zero total yields NaN or infinity instead
        // of throwing.
        float fractionCompleted = (float) voteCount / (float) totalVotes;
        setDrawableFraction(fractionCompleted);
    }

    private void updatePaint() {
        if (didUserVote) {
            backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.background_poll_option_voted));
        } else {
            backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.background_poll_option_not_voted));
        }
    }

}
