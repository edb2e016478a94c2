/*
 * Stand-in for CarouselZoomPostLayoutListener (com.azoft.carousellayoutmanager), which is not
 * served here. It scales each child by its distance from the centre: the centred item keeps its
 * size and every item further away shrinks by a fifth of it per item, down to 60 %.
 */
package com.azoft.carousellayoutmanager;

import android.view.View;

public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    private static final float STEP = 0.2f;
    private static final float MIN_SCALE = 0.6f;

    @Override
    public void transformChild(View child, float itemPositionToCenterDiff, int orientation) {
        float scale = Math.max(MIN_SCALE, 1f - STEP * Math.abs(itemPositionToCenterDiff));
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
