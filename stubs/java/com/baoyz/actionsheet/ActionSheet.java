/*
 * Stand-in for the ActionSheet library (com.baoyz.actionsheet), which is not served here.
 *
 * It shows a plain sheet of buttons at the bottom of the screen: one button per "other" title, in
 * the order given, and a cancel button under them. The sheet is an android.app.Dialog whose
 * content is a vertical LinearLayout of Buttons built in code (no XML). A tap on an other button
 * calls onOtherButtonClick(sheet, index) and closes the sheet. When the sheet goes away the
 * listener's onDismiss(sheet, isCancel) is called once: isCancel is false after an other button
 * was tapped and true when the cancel button, Back or (if allowed) a touch outside closed it.
 * The FragmentManager is taken for the library's signature only; the sheet lives on the Context,
 * which must be an Activity.
 */
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class ActionSheet {

    public interface ActionSheetListener {

        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    private final Context mContext;
    private final String mCancelButtonTitle;
    private final String[] mOtherButtonTitles;
    private final boolean mCancelableOnTouchOutside;
    private final ActionSheetListener mListener;
    private Dialog mDialog;
    private boolean mIsCancel = true;
    private boolean mDismissed;

    private ActionSheet(Builder builder) {
        mContext = builder.mContext;
        mCancelButtonTitle = builder.mCancelButtonTitle;
        mOtherButtonTitles = builder.mOtherButtonTitles;
        mCancelableOnTouchOutside = builder.mCancelableOnTouchOutside;
        mListener = builder.mListener;
    }

    private void show() {
        float density = mContext.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density);

        LinearLayout sheet = new LinearLayout(mContext);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(pad, pad, pad, pad);
        sheet.setBackgroundColor(Color.parseColor("#F0F0F0"));

        for (int i = 0; i < mOtherButtonTitles.length; i++) {
            final int index = i;
            Button button = new Button(mContext);
            button.setText(mOtherButtonTitles[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDismissed) {
                        return;
                    }
                    mIsCancel = false;
                    if (mListener != null) {
                        mListener.onOtherButtonClick(ActionSheet.this, index);
                    }
                    dismiss();
                }
            });
            sheet.addView(button, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        Button cancel = new Button(mContext);
        cancel.setText(mCancelButtonTitle == null ? "" : mCancelButtonTitle);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.topMargin = pad;
        sheet.addView(cancel, cancelParams);

        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(sheet);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(mCancelableOnTouchOutside);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mDismissed) {
                    return;
                }
                mDismissed = true;
                if (mListener != null) {
                    mListener.onDismiss(ActionSheet.this, mIsCancel);
                }
            }
        });
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mDialog.show();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Closes the sheet. Calling it again, or after the sheet is gone, does nothing. */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public static class Builder {

        private final Context mContext;
        private String mCancelButtonTitle;
        private String[] mOtherButtonTitles = new String[0];
        private boolean mCancelableOnTouchOutside;
        private ActionSheetListener mListener;

        Builder(Context context, FragmentManager fragmentManager) {
            mContext = context;
        }

        public Builder setCancelButtonTitle(String title) {
            mCancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            mOtherButtonTitles = titles == null ? new String[0] : titles.clone();
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            mListener = listener;
            return this;
        }

        public ActionSheet show() {
            ActionSheet sheet = new ActionSheet(this);
            sheet.show();
            return sheet;
        }
    }
}
