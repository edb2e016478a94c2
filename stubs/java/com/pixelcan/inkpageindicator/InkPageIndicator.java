/*
 * Stand-in for InkPageIndicator (com.pixelcan.inkpageindicator), which is not served here.
 *
 * A row of dots, one per page of the ViewPager given to setViewPager, centred in the view. The
 * selected page's dot is drawn white, the others half-transparent white. It follows the pager:
 * page changes move the selection and adapter changes redraw the row with the new page count.
 * Calling setViewPager again re-reads the page count. onPageSelected may also be called directly
 * to move the selection. It reads no XML attributes of its own.
 */
package com.pixelcan.inkpageindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class InkPageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int DOT_COLOR = 0x80FFFFFF;
    private static final int SELECTED_COLOR = 0xFFFFFFFF;

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mDotDiameter;
    private final int mGap;
    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    private int mPageCount;
    private int mCurrentPage;

    private final DataSetObserver mAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setPageCount(mAdapter == null ? 0 : mAdapter.getCount());
        }
    };

    public InkPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mDotDiameter = Math.max(1, (int) (8 * density));
        mGap = Math.max(1, (int) (12 * density));
        mDotPaint.setColor(DOT_COLOR);
        mSelectedPaint.setColor(SELECTED_COLOR);
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mAdapterObserver);
        }
        mViewPager = viewPager;
        mAdapter = viewPager == null ? null : viewPager.getAdapter();
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
        }
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mAdapterObserver);
        }
        mCurrentPage = viewPager == null ? 0 : viewPager.getCurrentItem();
        setPageCount(mAdapter == null ? 0 : mAdapter.getCount());
    }

    private void setPageCount(int pageCount) {
        mPageCount = pageCount;
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dotsWidth = mPageCount == 0 ? 0 : mPageCount * mDotDiameter + (mPageCount - 1) * mGap;
        int width = getPaddingLeft() + dotsWidth + getPaddingRight();
        int height = getPaddingTop() + mDotDiameter + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageCount == 0) {
            return;
        }
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int dotsWidth = mPageCount * mDotDiameter + (mPageCount - 1) * mGap;
        float radius = mDotDiameter / 2f;
        float x = getPaddingLeft() + (innerWidth - dotsWidth) / 2f + radius;
        float y = getPaddingTop() + innerHeight / 2f;
        int selected = Math.max(0, Math.min(mCurrentPage, mPageCount - 1));
        for (int page = 0; page < mPageCount; page++) {
            canvas.drawCircle(x, y, radius, page == selected ? mSelectedPaint : mDotPaint);
            x += mDotDiameter + mGap;
        }
    }
}
