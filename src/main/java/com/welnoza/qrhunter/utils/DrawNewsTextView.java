/*
 * Draws one left-aligned bold line of text at a horizontal offset taken from Constants and at one
 * of three evenly spaced baselines chosen by a row index. setText stores the text, logs it and
 * requests a redraw. setTextSize and setPosIndex only store their value, so they take effect on
 * the next redraw. onMeasure follows the same rules as the other text views: exact and unspecified
 * sizes are kept, and a maximum-only spec yields a 10 dp box.
 */
package com.welnoza.qrhunter.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.welnoza.qrhunter.R;

public class DrawNewsTextView extends View {
    private String mText = "";
    private int mTextSize = 30;
    /**
     * yPos starts from Constants but is recomputed on every onDraw, so only xPos keeps its initial
     * value; yIndex defaults to the first row.
     */
    private int xPos = Constants.X_POS, yPos = Constants.Y_POS, yIndex = 1;

    public DrawNewsTextView(Context context) {
        super(context);

        mTextSize = getResources().getDimensionPixelSize(R.dimen.count_down_time);
    }

    public void setTextSize(int textSize) {
        mTextSize = textSize;
    }

    public void setText(String text) {
        mText = text;
        Log.d("*****setText",mText);
        invalidate();
    }

    public void setPosIndex(int index) {
        yIndex = index;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#444444"));
        paint.setTextSize(mTextSize);
        paint.setTypeface(Typeface.create((String) null, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.LEFT);

        int interval = 50;
        // the line index picks one of three rows of the view height
        yPos = ((canvas.getHeight() - interval) / 3) * yIndex;
        Log.d("*****yIndex",String.valueOf(yIndex));
        Log.d("*****yPos",String.valueOf(yPos));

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

    public float getDip(float value){
        int unit = TypedValue.COMPLEX_UNIT_DIP;
        float returnValue = TypedValue.applyDimension(unit,value, getResources().getDisplayMetrics());
        return returnValue;
    }
}
