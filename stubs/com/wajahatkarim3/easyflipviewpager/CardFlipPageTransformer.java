/*
 * Stand-in for EasyFlipViewPager's transformer, which no registry serves: turns each page like a
 * card around its vertical axis (orientation 2) or its horizontal axis (any other) as it moves,
 * optionally shrinking it mid-turn.
 */
package com.wajahatkarim3.easyflipviewpager;

import android.support.v4.view.ViewPager;
import android.view.View;

public class CardFlipPageTransformer implements ViewPager.PageTransformer {

    private boolean scalable = true;
    private int flipOrientation = 2;

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public void setFlipOrientation(int flipOrientation) {
        this.flipOrientation = flipOrientation;
    }

    @Override
    public void transformPage(View page, float position) {
        // Keep the page in place and show only the half turned towards the viewer.
        page.setTranslationX(-position * page.getWidth());
        page.setCameraDistance(12000);
        page.setAlpha(Math.abs(position) <= 0.5f ? 1f : 0f);
        if (flipOrientation == 2) {
            page.setRotationY(180 * position);
        } else {
            page.setRotationX(180 * position);
        }
        float scale = scalable ? 1 - Math.min(Math.abs(position), 0.5f) : 1;
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
