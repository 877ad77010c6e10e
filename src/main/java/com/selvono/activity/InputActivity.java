/*
 * Reusable text entry screen. The caller sets the title, hint, starting text, length limit and
 * single- or multi-line mode through intent extras, and gets the typed text back in the result
 * extra with RESULT_OK. Only one of the two edit fields is shown, and the confirm button reads
 * that one. Both fields are held to max characters by cutting off any longer text.
 */
package com.selvono.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;

/**
 * 通用的文本输入界面
 */
public class InputActivity extends BaseActivity {
	private ActionBar bar;
	private EditText edtSingle;
	private EditText edtMulti;
	private TextView tvRemain;
	private boolean single = true;
	/**
	 * Character limit from the max extra, 200 when absent; the multi-line counter shows max minus
	 * the current length.
	 */
	private int max;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input);
		Intent it = getIntent();
		single = it.getBooleanExtra("single", true);
		String hint = it.getStringExtra("hint");
		String data = it.getStringExtra("data");
		if (hint == null) {
			hint = "请输入内容...";
		}
		if (data == null) {
			data = "";
		}
		String title = it.getStringExtra("title");
		max = it.getIntExtra("max", 200);
		bar = (ActionBar) findViewById(R.id.actionbar);
		bar.setTitle(title);
		bar.setRightTxt("确定");
		bar.setRightListenner(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The multi-line text is read first and replaced by the single-line text in single
				// mode, so only the visible field's content is returned.
				String text = edtMulti.getText().toString();
				if (single) {
					text = edtSingle.getText().toString();
				}
				// Empty text is refused only when the caller passed notBlank as true; otherwise an
				// empty result is returned.
				if (TextUtils.isEmpty(text) && getIntent().getBooleanExtra("notBlank", false)) {
					ToastUtil.showToast(ct, "内容不能为空");
				} else {
					Intent it = new Intent();
					it.putExtra("result", text);
					setResult(Activity.RESULT_OK, it);
					finish();
				}
			}
		});
		edtSingle = (EditText) findViewById(R.id.edt_single);
		edtMulti = (EditText) findViewById(R.id.edt_multi);
		tvRemain = (TextView) findViewById(R.id.tv_remain);

		if (single) {
			findViewById(R.id.llayout_single).setVisibility(View.VISIBLE);
			findViewById(R.id.llayout_multi).setVisibility(View.GONE);
			edtSingle.setHint(hint);
			edtSingle.setText(data);
			// Starting text longer than the limit is cut: 250 characters with max 200 keeps the
			// first 200.
			if (data.length() > max) {
				edtSingle.setText(data.substring(0, max));
				edtSingle.setSelection(max);
			}
			// Places the cursor at the end of whatever text remains.
			edtSingle.setSelection(edtSingle.getText().toString().length());
			edtSingle.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					String str = s.toString();
					// The setText below fires this watcher again, but the shortened text is within
					// the limit, so the second call changes nothing.
					if (str.length() > max) {
						edtSingle.setText(str.substring(0, max));
						edtSingle.setSelection(max);
					}
				}
			});
		} else {
			findViewById(R.id.llayout_single).setVisibility(View.GONE);
			findViewById(R.id.llayout_multi).setVisibility(View.VISIBLE);

			edtMulti.setHint(hint);
			edtMulti.setText(data);
			if (data.length() > max) {
				edtMulti.setText(data.substring(0, max));
				// Cut text fills the limit exactly, so no characters remain.
				tvRemain.setText("0字");
				edtMulti.setSelection(max);
			} else {
				// With max 200 and 50 starting characters the counter shows 150.
				tvRemain.setText((max - data.length()) + "字");
			}
			edtMulti.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					String str = s.toString();
					if (str.length() > max) {
						edtMulti.setText(str.substring(0, max));
						edtMulti.setSelection(max);
					} else {
						// After a cut, the setText above re-enters this watcher with exactly max
						// characters, which lands here and shows 0 remaining.
						tvRemain.setText((max - str.length()) + "字");
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideInput();// 隐藏键盘
	}
}
