/*
 * Cuts a TextView's text to a line budget at measure time. The setters store the raw text, the
 * ending parts and the line limit, then request a layout. onMeasure passes the width inside the
 * padding to cut, which counts lines with a StaticLayout and binary-searches for the longest
 * prefix that fits with the ending. Each pass cuts from mText, the full text, and never from the
 * text already shown.
 */
package com.evnolin.android.ui.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shows at most maxLines lines of its text. A text that does not fit is cut and
 * ends in the ellipsis followed by the "more" word. The cut is worked out when the view is
 * measured, from the width it gets.
 */
public class TextViewMultilineEllipse extends TextView {

	private String mText = "";
	private String mEllipsis = "...";
	private String mEllipsisMore = "";
	private int mMaxLines = Integer.MAX_VALUE;

	public TextViewMultilineEllipse(Context context) {
		super(context);
	}

	public void setEllipsis(String ellipsis) {
		mEllipsis = ellipsis;
		requestLayout();
	}

	public void setEllipsisMore(String ellipsisMore) {
		mEllipsisMore = ellipsisMore;
		requestLayout();
	}

	@Override
	public void setMaxLines(int maxLines) {
		// There is no super call, so TextView's own line limit is left alone and only cut applies
		// this one.
		mMaxLines = maxLines;
		requestLayout();
	}

	public void setText(String text) {
		mText = text;
		super.setText(text);
	}

	public void setTextSizeInDp(Context context, int dp) {
		// Converts dp by the display density: 16 dp at density 2 gives 32 px.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, dp * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0) {
			String shown = cut(width);
			// Only a changed text is set again, so measuring settles.
			if (!shown.equals(getText().toString())) {
				super.setText(shown);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private String cut(int width) {
		if (lineCount(mText, width) <= mMaxLines) return mText;
		String ending = mEllipsis + mEllipsisMore;
		// The longest start of the text that fits in maxLines together with the ending.
		int low = 0;
		int high = mText.length();
		while (low < high) {
			// Rounding middle up keeps the loop moving. With low 4 and high 5, middle is 5;
			// rounding down would give 4 on every pass.
			int middle = (low + high + 1) / 2;
			if (lineCount(mText.substring(0, middle).trim() + ending, width) <= mMaxLines) {
				low = middle;
			} else {
				high = middle - 1;
			}
		}
		// If not even one character fits with the ending, low stays 0 and only the ending is
		// shown.
		return mText.substring(0, low).trim() + ending;
	}

	private int lineCount(String text, int width) {
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true).getLineCount();
	}
}
