/*
 * Draws one centered line of bold text like the event view, but in a color that callers can change
 * as a string that is parsed on every draw. Each setter stores its value and requests a redraw.
 * onDraw rebuilds the Paint from these fields, and onMeasure keeps exact or unspecified sizes and
 * falls back to 10 dp otherwise.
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

public class DrawTextView extends View {
    private String mText = "";
    private String mColor = "#444444";
    private int mTextSize = 38;

    public DrawTextView(Context context) {
        super(context);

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

    /**
     * The value reaches Color.parseColor in onDraw, which accepts forms such as #RRGGBB or
     * #AARRGGBB; a string it cannot parse throws there, outside the try block, rather than here.
     */
    public void setColor(String color) {
        mColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor(mColor));
        paint.setTextSize(mTextSize);
        paint.setTypeface(Typeface.create((String) null, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);

        int xPos = (canvas.getWidth() / 2);
        // The height is halved with integer division before the float offset from the font metrics
        // is subtracted, and the sum is truncated to a whole pixel.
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

    /**
     * Converts density-independent pixels to pixels with the display density; at density 2.0 the
     * 10 dp default becomes 20 pixels, and callers truncate it by casting to int.
     */
    public float getDip(float value){
        int unit = TypedValue.COMPLEX_UNIT_DIP;
        float returnValue = TypedValue.applyDimension(unit,value, getResources().getDisplayMetrics());
        return returnValue;
    }
}
