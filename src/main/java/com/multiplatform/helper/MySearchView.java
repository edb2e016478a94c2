/*
 * A SearchView, iconified by default, that reports the first touch after it gains focus to an
 * OnOpenListener and collapses when Back is released. mHasFocus is set on that touch and cleared
 * when the view loses focus, so the listener fires once per focus.
 */
package com.multiplatform.helper;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A custom SearchView that can fire an event when it is opened.
 */
public class MySearchView extends SearchView {
	private OnOpenListener mOnOpenListener;
	private boolean mHasFocus;
	public TextView title;

	public MySearchView(Context context, AttributeSet attrs) {

		super(context, attrs);
		setIconifiedByDefault(true);

	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOnOpenListener = listener;
	}

	public MySearchView(Context context) {
		super(context);
		setIconifiedByDefault(true);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {

		// This runs before the input method sees the key, so Back collapses the view even while
		// the keyboard is up; the event is still passed on afterwards.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			onActionViewCollapsed();
		}
		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The parent handles the touch first, and its result is returned unchanged.
		final boolean ret = super.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only the first press while unfocused counts; later presses do nothing until focus is
			// lost.
			if (!mHasFocus) {
				mHasFocus = true;
				if (mOnOpenListener != null)
					mOnOpenListener.onOpen();
			}

			break;

		}

		return ret;
	}

	@Override
	protected void onFocusChanged(boolean hasFocus, int direction, Rect rec) {
		super.onFocusChanged(hasFocus, direction, rec);
		if (!hasFocus)
			mHasFocus = false;
	}

	public static interface OnOpenListener {
		public void onOpen();
	}
}
