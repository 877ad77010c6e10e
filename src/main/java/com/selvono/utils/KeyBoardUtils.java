/*
 * Shows or hides the Android soft keyboard for a given view through the system InputMethodManager,
 * logging any exception through LogUtil instead of passing it to the caller.
 */
package com.selvono.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyBoardUtils {
    /**
     * 打开软键盘
     * 
     * @param view
     *            输入框
     * @param mContext
     *            上下文
     */
    public static void openKeybord(View view, Context mContext) {
        try {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Nothing happens while the input method manager reports inactive or when no view is
            // given; focus is requested first so the show request targets this view.
            if (imm.isActive() && view != null) {
                view.requestFocus();
                // The toggle is only a fallback: after a show it would hide the keyboard again.
                if (!imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        } catch (Exception e) {
            // Failures, such as a null context, are logged here, so callers never see an
            // exception.
            LogUtil.exception(e);
        }
    }

    /**
     * 关闭软键盘
     * 
     * @param view
     *            输入框
     * @param context
     *            上下文
     */
    public static void closeKeybord(View view, Context context) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm.isActive()) {
                // A view not attached to a window has no window token, so the hide request is
                // skipped.
                if (view != null && view.getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } catch (Exception e) {
            LogUtil.exception(e);
        }
    }
}
