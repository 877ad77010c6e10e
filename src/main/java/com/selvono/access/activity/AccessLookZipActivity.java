/*
 * Extracts the zip archive named by the "path" extra into a temporary directory and lets the user
 * browse it as a list, opening files through AccessInstance. Extraction runs on a worker thread
 * after any earlier temporary tree is deleted, and the listing is then filled on the UI thread.
 * mAFiles is shared by the adapter and readfile, and mPath tracks the directory on screen.
 * parentPaths records the parent of each directory the user enters, so the back key can walk up to
 * mRootPath, where it closes the screen. The temporary tree is deleted again on a background
 * thread when the activity is destroyed.
 */
package com.selvono.access.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.jomoo.imobile.R;

import com.selvono.access.AccessInstance;
import com.selvono.access.adapter.AccessLookZipAdapter;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.Util;
import com.selvono.activity.BaseActivity;
import com.selvono.utils.LogUtil;
import com.selvono.widget.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessLookZipActivity extends BaseActivity {

	private Context mContext;

	private ListView mListView;
	private ProgressDialog mProgressDialog;
	private AccessLookZipAdapter mAdapter;
	private ActionBar bar;

	/**
	 * Maps a directory's absolute path to the directory it was entered from. Each descent adds an
	 * entry, and goBack reads it.
	 */
	private Map<String, String> parentPaths = new HashMap<String, String>();

	private String mRootPath;
	private String mPath;

	/**
	 * Backing list of the adapter. readfile clears and refills it in place, so callers must call
	 * notifyDataSetChanged afterwards.
	 */
	private List<AFile> mAFiles = new ArrayList<AFile>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.as_activity_look_zip);
		mContext = this;

		initView();
		initUnZip();
	}

	private void initUnZip() {
		final String path = getIntent().getStringExtra("path");
		// The title is the archive name without its directory or extension; for example,
		// /sdcard/docs/report.zip gives report.
		bar.setTitle(path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
		final String unZipPath = FilePathUtils.getIntance(mContext).getDefaultTempZipFilePath();
		
		// Root and current directory start out equal, so pressing back at the top level finishes
		// the activity.
		mRootPath = unZipPath;
		mPath = unZipPath;

		mProgressDialog.show();
		new Thread() {
			public void run() {
				// 防止脏数据
				File file = new File(FilePathUtils.getIntance(mContext).getDefaultTempZipFilePath());
				if (file.exists()) {
					try {
						Util.deletefile(file.getAbsolutePath());
					} catch (Exception e) {
						LogUtil.exception(e);
					}
				}
				// Only a successful extraction fills the list. On failure the list stays empty,
				// but the dialog is still dismissed.
				final boolean success = Util.upZipFile(new File(path), unZipPath);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 列表数据在UI线程填充，与适配器读取同一线程
						if (success) {
							readfile(unZipPath);
						}
						mAdapter.notifyDataSetChanged();
						mProgressDialog.dismiss();
					}
				});
			}
		}.start();
		// The adapter is assigned on the main thread before onCreate returns, so it already exists
		// when the runnable posted by the extraction thread runs.
		mAdapter = new AccessLookZipAdapter(mContext, mAFiles);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AFile file = mAFiles.get(position);
				String path = file.getPath();
				if (file.isDirectory()) {
					bar.setTitle(file.getName());
					readfile(path);
					mAdapter.notifyDataSetChanged();
					// readfile has already set mPath to the clicked directory, so this stores the
					// new directory as the key and its parent as the value.
					parentPaths.put(mPath, file.getFatherPath());
				} else {
					AccessInstance.getInstance(mContext).openFile(path);
				}
			}
		});
	}
	
	/**
	 * Lists the direct children of filepath into mAFiles in whatever order File.list returns them,
	 * unsorted. If the directory cannot be listed, list returns null, the resulting exception is
	 * logged and the list stays empty. The return value is always true.
	 */
	private boolean readfile(String filepath) {
		mPath = filepath;
		try {
			mAFiles.clear();
			File file = new File(filepath);
			String[] filelist = file.list();
			int len = filelist.length;
			for (int i = 0; i < len; i++) {
				File child = new File(filepath, filelist[i]);
				if (!child.isDirectory()) {
					mAFiles.add(new AFile(child.getName(), filepath, child.getAbsolutePath(), false));
				} else if (child.isDirectory()) {
					mAFiles.add(new AFile(child.getName(), filepath, child.getAbsolutePath(), true));
				}
			}
		} catch (Exception e) {
			LogUtil.exception(e);
		}
		return true;
	}
	
	/**
	 * One listing entry: the display name, the directory it sits in, its absolute path and whether
	 * it is a directory.
	 */
	public class AFile {
		private String name;
		private String path;
		private String fatherPath;
		private boolean isDirectory;
		public AFile(String name, String fatherPath, String path, boolean isDirectory) {
			this.name = name;
			this.path = path;
			this.fatherPath = fatherPath;
			this.isDirectory = isDirectory;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getFatherPath() {
			return fatherPath;
		}
		public void setFatherPath(String fatherPath) {
			this.fatherPath = fatherPath;
		}
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
		public boolean isDirectory() {
			return isDirectory;
		}
		public void setDirectory(boolean isDirectory) {
			this.isDirectory = isDirectory;
		}
	}

	private void initView() {
		bar = (ActionBar) findViewById(R.id.actionbar);
		mListView = (ListView) findViewById(R.id.as_access_zip_listview);
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("正在解压...");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back goes to goBack without passing the event to the superclass, so it steps up one
		// directory instead of closing at once.
		case KeyEvent.KEYCODE_BACK:
			goBack();
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	private void goBack() {
		if (mPath.equals(mRootPath)) {
			finish();
		} else {
			bar.setTitle(mPath.substring(mPath.lastIndexOf("/") + 1, mPath.length()));
			// Loads the recorded parent, which also makes it the current mPath.
			readfile(parentPaths.get(mPath));
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deletion runs off the main thread and uses the same temporary path that extraction wrote
		// into.
		new Thread() {
			public void run() {
				try {
					Util.deletefile(FilePathUtils.getIntance(AccessLookZipActivity.this).getDefaultTempZipFilePath());
				} catch (Exception e) {
					LogUtil.exception(e);
				}
			};
		}.start();
	}

}
