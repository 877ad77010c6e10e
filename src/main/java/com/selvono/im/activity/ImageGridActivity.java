/*
 * Lists the pictures in one folder, newest first, and lets the user toggle up to maxCount of them.
 * The send button shows the count against the limit and is enabled only while something is
 * selected. It returns the selected paths under "path" and the original-size toggle under "states"
 * with RESULT_OK. The right bar button returns result code 1, while the left button closes without
 * setting a result.
 */
package com.selvono.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import cn.jomoo.imobile.R;

import com.selvono.activity.BaseActivity;
import com.selvono.im.adapter.ImageChooserGridAdapter;
import com.selvono.im.adapter.ImageChooserGridAdapter.ImageItem;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 一个相册内的图片, 最多选 maxCount 张。
 * 确定: RESULT_OK, "path" 为选中的图片路径, "states" 为是否原图; 取消: 结果码 1, 相册列表随之关闭。
 */
public class ImageGridActivity extends BaseActivity {

	private List<ImageItem> datas = new ArrayList<ImageItem>();
	private ImageChooserGridAdapter adapter;
	private Button btnSend;
	private ImageView ivOriginal;
	private boolean original = false;
	private int maxCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_image_chooser_grid);
		// Without a maxCount extra, only one picture may be selected.
		maxCount = getIntent().getIntExtra("maxCount", 1);
		// The "path" extra must be present, because new File(null) throws.
		File folder = new File(getIntent().getStringExtra("path"));
		// listFiles returns null when the path is not a readable directory, and the grid is then
		// empty.
		File[] files = folder.listFiles();
		if (files != null) {
			// 最新的图片在前
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// Comparing b before a sorts by modification time in descending order, newest
					// first.
					return Long.compare(b.lastModified(), a.lastModified());
				}
			});
			for (File f : files) {
				if (FilePathUtils.isPicture(f)) {
					ImageItem item = new ImageItem();
					item.imagePath = f.getAbsolutePath();
					datas.add(item);
				}
			}
		}

		ActionBar bar = (ActionBar) findViewById(R.id.im_actionbar);
		bar.setTitle(folder.getName());
		bar.setLeftListenner(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bar.setRightTxt("取消");
		bar.setRightListenner(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(1);
				finish();
			}
		});

		GridView gv = (GridView) findViewById(R.id.gridview);
		adapter = new ImageChooserGridAdapter(ct, datas, gv);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageItem item = datas.get(position);
				// Selecting past the limit is refused with a toast, but deselecting always works.
				// With maxCount 3 and three already chosen, tapping a fourth only shows the toast.
				if (!item.isSelected && getSelected().size() >= maxCount) {
					ToastUtil.showToast(ct, "最多选择" + maxCount + "张图片");
					return;
				}
				item.isSelected = !item.isSelected;
				adapter.notifyDataSetChanged();
				updateSend();
			}
		});

		ivOriginal = (ImageView) findViewById(R.id.iv_check);
		ivOriginal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				original = !original;
				ivOriginal.setImageResource(original ? R.drawable.ic_list_checked : R.drawable.ic_list_unchecked);
			}
		});
		// Starts unchecked to match the initial original = false.
		ivOriginal.setImageResource(R.drawable.ic_list_unchecked);

		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> paths = getSelected();
				// An empty selection returns nothing, even though updateSend already keeps the
				// button disabled in that case.
				if (paths.isEmpty()) {
					return;
				}
				Intent data = new Intent();
				data.putStringArrayListExtra("path", paths);
				data.putExtra("states", original);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		// Sets the first label and disabled state before any tap; with maxCount 9 the label ends
		// in "(0/9)".
		updateSend();
	}

	/**
	 * Paths come out in grid order, newest first, not in the order they were tapped.
	 */
	private ArrayList<String> getSelected() {
		ArrayList<String> paths = new ArrayList<String>();
		for (ImageItem item : datas) {
			if (item.isSelected) {
				paths.add(item.imagePath);
			}
		}
		return paths;
	}

	private void updateSend() {
		int n = getSelected().size();
		btnSend.setEnabled(n > 0);
		btnSend.setText(getString(R.string.ok) + "(" + n + "/" + maxCount + ")");
	}
}
