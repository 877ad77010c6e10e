/*
 * Shows a text file on screen, with the title and file path taken from the intent extras "title"
 * and "path". The file is read off the main thread as GBK text, and the result, or a message text
 * when the file is missing or reading fails, is put into the message view.
 */
package com.selvono.access.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.activity.BaseActivity;
import com.selvono.utils.LogUtil;
import com.selvono.widget.ActionBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class AccessLookTXTActivity extends BaseActivity {

	private TextView mMsgTxt;
	private ActionBar bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.as_activity_look_txt);
		initView();
		// initView must run first, because initTxt uses both views it looks up.
		initTxt();
	}

	private void initView() {
		mMsgTxt = (TextView) findViewById(R.id.as_looktxt_message);
		bar = (ActionBar) findViewById(R.id.actionbar);
	}

	private void initTxt() {
		bar.setTitle(getIntent().getStringExtra("title"));
		final String filePath = getIntent().getStringExtra("path");
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// readTxtFile returns a string in every case, so onPostExecute always has text to
				// show.
				return readTxtFile(filePath);
			}

			protected void onPostExecute(String result) {
				mMsgTxt.setText(result);
			};

		}.execute();
	}

	public String readTxtFile(String filePath) {
		StringBuffer sb = new StringBuffer();
		try {
			String encoding = "GBK";
			File file = new File(filePath);
			// A directory or a missing path gets the not-found message instead of an exception.
			if (file.isFile() && file.exists()) {
				InputStreamReader read = new InputStreamReader(
						new FileInputStream(file), encoding);
				BufferedReader bufferedReader = new BufferedReader(read);
				String lineTxt = null;
				while ((lineTxt = bufferedReader.readLine()) != null) {
					// readLine strips line endings, so each line gets "\n" back; the text then
					// ends with a newline even when the file does not.
					sb.append(lineTxt).append("\n");
				}
				read.close();
				return sb.toString();
			} else {
				return "找不到指定的文件";
			}
		} catch (Exception e) {
			// After logging, control falls through to the generic read-error message.
			LogUtil.exception(e);
		}
		return "读取文件内容出错";
	}
	
}
