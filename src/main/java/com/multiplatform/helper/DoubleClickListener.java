/*
 * Tells single clicks from double clicks on a view. Each click posts a delayed single-click
 * message, and a second click within 300 ms cancels that message and calls onDoubleClick instead.
 * Subclasses supply both callbacks.
 */
package com.multiplatform.helper;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public abstract class DoubleClickListener implements View.OnClickListener {

    Handler handler;
    View view; // the view of the latest click, which onSingleClick gets

    /**
     * Time of the previous click, updated on every click, so three clicks 100 ms apart count as
     * two double clicks.
     */
    long lastClickTime = 0;
    private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds
    @Override
    public void onClick(final View v) {
        view = v;
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
            if (handler != null ){
                handler.removeCallbacksAndMessages(null);
            }
            onDoubleClick(v);
        } else {
            if (handler == null ){
                handler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        onSingleClick(view);
                    }
                };
            }
            // A delay of 320 ms, just over the 300 ms window, so a second click can still cancel
            // the pending single click.
            handler.sendEmptyMessageDelayed(1, 320);
        }
        lastClickTime = clickTime;
    }

    public abstract void onSingleClick(View v);
    public abstract void onDoubleClick(View v);

}
