/*
 * Stand-in for DashSpinner (com.abysmel.dashspinner), which is not served here.
 *
 * A round progress view: a grey ring with an arc over it whose sweep is the progress (0..1,
 * values outside are clamped) and the percentage written in the middle. showSuccess() fills the
 * circle green with a white tick; resetValues() goes back to an empty ring at 0. It reads no XML
 * attributes of its own.
 */
package com.abysmel.dashspinner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DashSpinner extends View {

    private static final int TRACK_COLOR = 0xFFDDDDDD;
    private static final int ARC_COLOR = 0xFF2196F3;
    private static final int SUCCESS_COLOR = 0xFF4CAF50;
    private static final int TEXT_COLOR = 0xFF555555;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSuccessPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final Path mTick = new Path();
    private final float mStroke;
    private final int mDefaultSize;
    private float mProgress;
    private boolean mSuccess;

    public DashSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mStroke = 4 * density;
        mDefaultSize = (int) (96 * density);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(mStroke);
        mTrackPaint.setColor(TRACK_COLOR);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(mStroke);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(ARC_COLOR);
        mSuccessPaint.setStyle(Paint.Style.FILL);
        mSuccessPaint.setColor(SUCCESS_COLOR);
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setStrokeWidth(mStroke);
        mTickPaint.setStrokeCap(Paint.Cap.ROUND);
        mTickPaint.setStrokeJoin(Paint.Join.ROUND);
        mTickPaint.setColor(0xFFFFFFFF);
        mTextPaint.setColor(TEXT_COLOR);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(16 * density);
    }

    /** Sets the progress, 0 to 1. */
    public void setProgress(float progress) {
        if (Float.isNaN(progress)) {
            progress = 0f;
        }
        mProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    /** Shows the finished state: a full green circle with a tick. */
    public void showSuccess() {
        mProgress = 1f;
        mSuccess = true;
        invalidate();
    }

    /** Back to an empty ring at 0, leaving the success state. */
    public void resetValues() {
        mProgress = 0f;
        mSuccess = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(mDefaultSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(mDefaultSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(innerWidth, innerHeight) - mStroke;
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + innerWidth / 2f;
        float cy = getPaddingTop() + innerHeight / 2f;
        float r = size / 2f;
        mOval.set(cx - r, cy - r, cx + r, cy + r);

        if (mSuccess) {
            canvas.drawCircle(cx, cy, r + mStroke / 2f, mSuccessPaint);
            mTick.reset();
            mTick.moveTo(cx - r * 0.45f, cy);
            mTick.lineTo(cx - r * 0.1f, cy + r * 0.35f);
            mTick.lineTo(cx + r * 0.5f, cy - r * 0.3f);
            canvas.drawPath(mTick, mTickPaint);
            return;
        }
        canvas.drawOval(mOval, mTrackPaint);
        if (mProgress > 0f) {
            canvas.drawArc(mOval, -90f, 360f * mProgress, false, mArcPaint);
        }
        float textY = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(Math.round(mProgress * 100) + "%", cx, textY, mTextPaint);
    }
}
