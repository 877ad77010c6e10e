/*
 * Builds a dialog from the dlg_alert layout. The Builder records a title, a message, two buttons,
 * a list of items and a custom view. create() fills the layout and hides each part that was left
 * unset. Every button and list item calls its listener with the dialog and then dismisses the
 * dialog. show() is create() followed by Dialog.show(), and it returns the dialog so the caller
 * can dismiss it later.
 */
package com.selvono.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

/**
 * 自定义样式的对话框，用法同 AlertDialog.Builder
 */
public class AlertDialogEx extends Dialog {

	/**
	 * The constructor is private, so instances come only from Builder.create(), which applies the
	 * dialog style to the window.
	 */
	private AlertDialogEx(Context context) {
		super(context, R.style.dialog);
	}

	public static class Builder {
		private Context context;
		private CharSequence title;
		private CharSequence message;
		private CharSequence positiveText;
		private CharSequence negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private CharSequence[] items;
		private DialogInterface.OnClickListener itemsListener;
		private View view;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		/**
		 * The resource-id overloads turn the id into text through the builder's context at call
		 * time, then use the CharSequence setter.
		 */
		public Builder setTitle(int titleId) {
			return setTitle(context.getText(titleId));
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(context.getText(messageId));
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getText(textId), listener);
		}

		public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
			this.items = items;
			itemsListener = listener;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public AlertDialogEx create() {
			final AlertDialogEx dlg = new AlertDialogEx(context);
			// Android requires window features to be requested before any content is set, so this
			// call must stay ahead of setContentView.
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.dlg_alert);
			// A null title or message hides its TextView instead of showing an empty row.
			setText((TextView) dlg.findViewById(R.id.tv_title), title);
			setText((TextView) dlg.findViewById(R.id.tv_msg), message);
			ListView lv = (ListView) dlg.findViewById(R.id.lv_content);
			// The list appears only when setItems got a non-null array; an empty array still shows
			// an empty list.
			if (items != null) {
				lv.setVisibility(View.VISIBLE);
				lv.setAdapter(new ArrayAdapter<CharSequence>(context, R.layout.item_list_alert, R.id.name, items));
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						if (itemsListener != null) {
							// The listener gets the tapped position as which, so tapping the third
							// item passes 2. The dialog closes whether or not a listener was
							// given.
							itemsListener.onClick(dlg, position);
						}
						dlg.dismiss();
					}
				});
			} else {
				lv.setVisibility(View.GONE);
			}
			ViewGroup box = (ViewGroup) dlg.findViewById(R.id.llayout_view);
			// Without a custom view the llayout_view container is hidden so it takes no space.
			if (view != null) {
				box.setVisibility(View.VISIBLE);
				box.addView(view);
			} else {
				box.setVisibility(View.GONE);
			}
			// Passing the DialogInterface button constants lets one listener serve both buttons
			// and tell them apart.
			setButton(dlg, R.id.btn_positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dlg, R.id.btn_negative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dlg;
		}

		public AlertDialogEx show() {
			AlertDialogEx dlg = create();
			dlg.show();
			return dlg;
		}

		private static void setText(TextView tv, CharSequence text) {
			if (text == null) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
				tv.setText(text);
			}
		}

		/**
		 * 没有文字的按钮不显示；点击后先回调再关闭对话框
		 */
		private static void setButton(final AlertDialogEx dlg, int id, CharSequence text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A button with text but a null listener is still shown, and tapping it only closes
			// the dialog.
			TextView btn = (TextView) dlg.findViewById(id);
			if (text == null) {
				btn.setVisibility(View.GONE);
				return;
			}
			btn.setVisibility(View.VISIBLE);
			btn.setText(text);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dlg, which);
					}
					dlg.dismiss();
				}
			});
		}
	}
}
