/*
 * Draws a single string in bold, anti-aliased text of a fixed color, centered both horizontally
 * and vertically in the view. Callers change the text or size through setters that request a
 * redraw, and onDraw builds a fresh Paint from the current fields on each pass. onMeasure keeps
 * exact sizes and falls back to a 10 dp box when only a maximum is offered.
 */
package com.welnoza.qrhunter.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import com.welnoza.qrhunter.R;

public class DrawEventTextView extends View {
    private String mText = "";
    private int mTextSize = 30;
    public DrawEventTextView(Context context) {
        super(context);

        // Replaces the initial 30 with the count_down_time dimension in whole pixels, so the field
        // initializer is always overwritten before any draw.
        mTextSize = getResources().getDimensionPixelSize(R.dimen.count_down_time);
    }

    public void setTextSize(int textSize) {
        mTextSize = textSize;
        invalidate();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#FF0000"));
        paint.setTextSize(mTextSize);
        paint.setTypeface(Typeface.create((String) null, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);

        int xPos = (canvas.getWidth() / 2);
        // Puts the baseline so the middle of the ascent-descent span sits at the center; ascent is
        // negative, so with height 100, ascent -30 and descent 8 the offset is (8 - 30) / 2 = -11
        // and the baseline lands at 50 + 11 = 61.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) ;

        try {
            canvas.drawText(mText, xPos, yPos, paint);
        } catch (Exception e) {}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int defaultWidth = (int) getDip(10);
        int defaultHeight = (int) getDip(10);

        int width, height;

        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
                // the raw spec is used as is; with no mode bits it equals the size
                width = widthMeasureSpec;
                break;
            case MeasureSpec.AT_MOST:
            default:
                // A maximum-only spec, as for wrap_content, ignores both the offered size and the
                // text and yields a fixed 10 dp box.
                width = defaultWidth;
        }

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
                height = heightMeasureSpec;
                break;
            case MeasureSpec.AT_MOST:
            default:
                height = defaultHeight;
        }

        setMeasuredDimension(width, height);
    }

    public float getDip(float value) {
        int unit = TypedValue.COMPLEX_UNIT_DIP;
        float returnValue = TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
        return returnValue;
    }
}
