/*
 * Draws a single white line of text, centred horizontally and vertically, on top of an
 * ImageButton's picture, and redraws whenever the text or its size changes.
 */
package com.mivevex.trackfast.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * An image button that can draw a line of text centred over its picture.
 */
public class CustomImageButton extends ImageButton {

    private String mText = "";
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
    }

    public void setText(String text) {
        // Null is stored as empty, which onDraw treats as no text.
        mText = text == null ? "" : text;
        invalidate();
    }

    /** @param size the text size in scaled pixels */
    public void setTextSize(float size) {
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mText.isEmpty()) {
            // Centres the glyphs, not the baseline: ascent is negative, so with height 100, ascent
            // -15 and descent 4 the baseline lands at 50 + 5.5 = 55.5.
            float y = getHeight() / 2f - (mPaint.descent() + mPaint.ascent()) / 2f;
            canvas.drawText(mText, getWidth() / 2f, y, mPaint);
        }
    }
}
