/*
 * A text view that does its own word-boundary ellipsizing against a line limit and a height limit,
 * in place of the platform's. Text and limit changes mark it stale; the next onDraw clears
 * platform ellipsizing, cuts the stored full text down and writes it back with setText, flagging
 * that write so the full text is not overwritten. Listeners hear only when the ellipsized state
 * flips.
 */
package com.elnovik.font;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextViewBetter extends TextView {
	private static final String ELLIPSIS = "...";

	public static interface EllipsizeListener {
		void ellipsizeStateChanged(boolean ellipsized);
	}

	private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();
	private boolean isEllipsized;
	private boolean isStale;
	/**
	 * True only while resetText writes the cut string, so onTextChanged keeps fullText as the
	 * uncut original.
	 */
	private boolean programmaticChange;
	private String fullText;
	// These run after the super constructor has applied the XML attributes, so they take the
	// values it set; TextView reports -1 for a limit that is not set.
	private int maxLines = super.getMaxLines();
    private int maxHeight = super.getMaxHeight();
	private float lineSpacingMultiplier = getLineSpacingMultiplier();
	private float lineAdditionalVerticalPadding = getLineSpacingExtra();

	public EllipsizingTextViewBetter(Context context) {
		super(context);
	}

	public EllipsizingTextViewBetter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizingTextViewBetter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addEllipsizeListener(EllipsizeListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		ellipsizeListeners.add(listener);
	}

	public void removeEllipsizeListener(EllipsizeListener listener) {
		ellipsizeListeners.remove(listener);
	}

	public boolean isEllipsized() {
		return isEllipsized;
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		// The cached value backs getMaxLines and resetText; -1 means no line limit.
		this.maxLines = maxLines;
		isStale = true;
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

    @Override
    public void setMaxHeight(int maxHeight)
    {
        super.setMaxHeight(maxHeight);
        this.maxHeight = maxHeight;
        isStale = true;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

	@Override
	public void setLineSpacing(float add, float mult) {
		// Cached so the measuring layouts use the same spacing as the view.
		this.lineAdditionalVerticalPadding = add;
		this.lineSpacingMultiplier = mult;
		super.setLineSpacing(add, mult);
	}

    @Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		if (!programmaticChange) {
			fullText = text.toString();
			isStale = true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isStale) {
			// Goes through super because this class's own setEllipsize ignores every call.
			super.setEllipsize(null);
			resetText();
		}
		super.onDraw(canvas);
	}

	private void resetText() {
		int maxLines = getMaxLines();
		String workingText = fullText;
		boolean ellipsized = false;

        // With a height limit, height is checked first and lines second; without one only the line
        // limit applies.
        if (maxHeight != -1)
        {
            Layout layout = createWorkingLayout(workingText);
            if(layout.getHeight() > maxHeight)
            {
                // The last word is dropped before the first fit test, so the loop starts one word
                // shorter than the full text.
                workingText = fullText;
                if (workingText.lastIndexOf(' ') != -1) {
                    workingText = workingText.substring(0, workingText.lastIndexOf(' '));
                }

                // Removes words from the end until text plus ellipsis fits the height; a last
                // single word is kept even if still too tall.
                while (true)
                {
                    layout = createWorkingLayout(workingText + ELLIPSIS);

                    if(layout.getHeight() <= maxHeight)
                    {
                        break;
                    }
                    int lastSpace = workingText.lastIndexOf(' ');
                    if (lastSpace == -1) {
                        break;
                    }
                    workingText = workingText.substring(0, lastSpace);
                }
                workingText = workingText + ELLIPSIS;
                ellipsized = true;
            }

            // Here layout is the full-text layout or the last trimmed one; if it exceeds the line
            // limit, cutting restarts from the full text by lines.
            if(maxLines != -1 && layout.getLineCount() > maxLines)
            {
                workingText = fullText;
                layout = createWorkingLayout(workingText);
                if (layout.getLineCount() > maxLines)
                {
                    // getLineEnd(maxLines - 1) is the offset just past the last allowed line: with
                    // maxLines 2 and lines ending at 10, 21 and 30, the first 21 characters are
                    // kept, then trimmed.
                    workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                    while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines)
                    {
                        int lastSpace = workingText.lastIndexOf(' ');
                        if (lastSpace == -1) {
                            break;
                        }
                        workingText = workingText.substring(0, lastSpace);
                    }
                    workingText = workingText + ELLIPSIS;
                    ellipsized = true;
                }
            }
        }
        else
        {
            Layout layout = createWorkingLayout(workingText);
            if (maxLines != -1 && layout.getLineCount() > maxLines)
            {
                ellipsized = true;
                try
                {
                    workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                }
                catch (RuntimeException e)
                {
                    // If taking the line end fails, the word loop below does all the trimming from
                    // the full text.
                    workingText = fullText;
                }

                // The ellipsis can wrap onto an extra line, so words are dropped until the result
                // fits or no space is left.
                while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines)
                {
                    int lastSpace = workingText.lastIndexOf(' ');
                    if (lastSpace == -1)
                    {
                        break;
                    }
                    workingText = workingText.substring(0, lastSpace);
                }
                workingText = workingText + ELLIPSIS;
            }
        }

		// Skips setText when the result is unchanged, so a redraw does not trigger another text
		// update.
		if (!workingText.equals(getText())) {
			programmaticChange = true;
			try
            {
				setText(workingText);
			}
			finally
            {
				programmaticChange = false;
			}
		}
		isStale = false;
		if (ellipsized != isEllipsized) {
			isEllipsized = ellipsized;
			for (EllipsizeListener listener : ellipsizeListeners) {
				listener.ellipsizeStateChanged(ellipsized);
			}
		}
	}

	private Layout createWorkingLayout(String workingText) {
		// Measures at the view's width minus horizontal padding, clamped at 0 so wide padding
		// cannot give a negative width.
		return new StaticLayout(workingText, getPaint(), Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()),
				Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineAdditionalVerticalPadding, false);
	}

    /**
     * Ignores every request, so callers and XML cannot turn platform ellipsizing back on.
     */
    @Override
	public void setEllipsize(TextUtils.TruncateAt where) {}
}
