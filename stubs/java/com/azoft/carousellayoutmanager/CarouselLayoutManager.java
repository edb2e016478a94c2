/*
 * Stand-in for CarouselLayoutManager (com.azoft.carousellayoutmanager), which is not served here.
 *
 * A small horizontal RecyclerView.LayoutManager. All items take the size of the first item; they
 * are laid out side by side, vertically centred, and the scroll offset decides which item sits in
 * the middle. Item i is centred when the offset is i * itemWidth. With circleLayout the offset
 * wraps round, so scrolling past the last item comes back to the first; without it the offset
 * stays between the first and the last item. After each layout pass the PostLayoutListener, if
 * one is set, may transform every child by its distance from the centre (in items), and the
 * OnCenterItemSelectionListeners hear the adapter position of the centred item whenever it changes.
 */
package com.azoft.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;

    /** Transforms a child after layout; itemPositionToCenterDiff is 0 for the centred item. */
    public interface PostLayoutListener {
        void transformChild(View child, float itemPositionToCenterDiff, int orientation);
    }

    public interface OnCenterItemSelectionListener {
        void onCenterItemChanged(int adapterPosition);
    }

    private final int mOrientation;
    private final boolean mCircleLayout;
    private final List<OnCenterItemSelectionListener> mSelectionListeners = new ArrayList<>();
    private PostLayoutListener mPostLayoutListener;
    private int mItemWidth;
    private int mItemHeight;
    private int mItemCount;
    private int mScrollOffset;
    private int mCenterItem = RecyclerView.NO_POSITION;

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        if (orientation != HORIZONTAL) {
            throw new IllegalArgumentException("only HORIZONTAL is supported");
        }
        mOrientation = orientation;
        mCircleLayout = circleLayout;
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        mPostLayoutListener = postLayoutListener;
        requestLayout();
    }

    public void addOnItemSelectionListener(OnCenterItemSelectionListener listener) {
        mSelectionListeners.add(listener);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        mItemCount = state.getItemCount();
        if (mItemCount == 0) {
            removeAndRecycleAllViews(recycler);
            mItemWidth = 0;
            mItemHeight = 0;
            mScrollOffset = 0;
            selectCenter(RecyclerView.NO_POSITION);
            return;
        }
        detachAndScrapAttachedViews(recycler);
        View probe = recycler.getViewForPosition(0);
        addView(probe);
        measureChildWithMargins(probe, 0, 0);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) probe.getLayoutParams();
        mItemWidth = getDecoratedMeasuredWidth(probe) + lp.leftMargin + lp.rightMargin;
        mItemHeight = getDecoratedMeasuredHeight(probe) + lp.topMargin + lp.bottomMargin;
        detachAndScrapView(probe, recycler);
        if (mItemWidth <= 0) {
            // Items without width show nothing; the RecyclerView recycles the scrap.
            mScrollOffset = 0;
            selectCenter(0);
            return;
        }
        mScrollOffset = normalize(mScrollOffset);
        fill(recycler);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (mItemCount == 0 || mItemWidth <= 0 || getChildCount() == 0) {
            return 0;
        }
        int consumed;
        if (mCircleLayout) {
            consumed = dx;
            mScrollOffset = normalize(mScrollOffset + dx);
        } else {
            int target = normalize(mScrollOffset + dx);
            consumed = target - mScrollOffset;
            mScrollOffset = target;
        }
        fill(recycler);
        return consumed;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        removeAllViews();
        mScrollOffset = 0;
        mCenterItem = RecyclerView.NO_POSITION;
    }

    /** Pixels to scroll by so that the nearest item sits exactly in the middle. */
    int getOffsetToCenter() {
        if (mItemCount == 0 || mItemWidth <= 0) {
            return 0;
        }
        int nearest = Math.round(mScrollOffset / (float) mItemWidth) * mItemWidth;
        return nearest - mScrollOffset;
    }

    private int normalize(int offset) {
        if (mItemWidth <= 0) {
            return 0;
        }
        if (mCircleLayout) {
            int total = mItemCount * mItemWidth;
            int wrapped = offset % total;
            return wrapped < 0 ? wrapped + total : wrapped;
        }
        return Math.max(0, Math.min(offset, (mItemCount - 1) * mItemWidth));
    }

    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int centerX = getPaddingLeft() + width / 2;
        int top = getPaddingTop() + (height - mItemHeight) / 2;
        int total = mItemCount * mItemWidth;

        for (int position = 0; position < mItemCount; position++) {
            // Distance of this item's centre from the middle of the list, in pixels.
            int distance = position * mItemWidth - mScrollOffset;
            if (mCircleLayout) {
                distance %= total;
                if (distance > total / 2) {
                    distance -= total;
                } else if (distance <= -total / 2) {
                    distance += total;
                }
            }
            int left = centerX + distance - mItemWidth / 2;
            if (left + mItemWidth <= getPaddingLeft() || left >= getPaddingLeft() + width) {
                continue;
            }
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            layoutDecoratedWithMargins(child, left, top, left + mItemWidth, top + mItemHeight);
            if (mPostLayoutListener != null) {
                mPostLayoutListener.transformChild(child, distance / (float) mItemWidth, mOrientation);
            }
        }

        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : scrap) {
            recycler.recycleView(holder.itemView);
        }

        int center = Math.round(mScrollOffset / (float) mItemWidth);
        if (mCircleLayout) {
            center %= mItemCount;
        }
        selectCenter(Math.max(0, Math.min(center, mItemCount - 1)));
    }

    private void selectCenter(int position) {
        if (position == mCenterItem) {
            return;
        }
        mCenterItem = position;
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        for (OnCenterItemSelectionListener listener : new ArrayList<>(mSelectionListeners)) {
            listener.onCenterItemChanged(position);
        }
    }
}
