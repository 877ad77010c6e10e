/*
 * A button whose default click finishes the hosting activity when it was inflated with an Activity
 * context; with any other context the click does nothing.
 */
package com.selvono.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * 标题栏返回按钮：默认点击结束所在界面（可用 setOnClickListener 替换）
 */
public class BackButton extends Button {

	public BackButton(final Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		});
	}
}
