/*
 * Lists folders that hold pictures under DCIM, Pictures and two app-specific folders on each
 * storage path, and opens the chosen folder in ImageGridActivity. Chosen paths go back to the
 * caller through setResult and also to the AccessInstance image callback. initData must fill
 * dataList before initView builds the adapter over it. onDestroy reports an error to the callback
 * when no photos came back.
 */
package com.selvono.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.jomoo.imobile.R;

import com.selvono.access.AccessInstance;
import com.selvono.activity.BaseActivity;
import com.selvono.im.adapter.ImageChooserAdapter;
import com.selvono.utils.FilePathUtils;
import com.selvono.widget.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片路径列表页面
 * 
 */
public class ImageChooserActivity extends BaseActivity {
	private ListView buckt_list;
	private List<String> dataList;
	private ImageChooserAdapter adapter;
	AccessInstance.NativeImgCallBack imgCallBack;

	List<String> listPhotos=new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_image_chooser);
		initData();
		initView();
		imgCallBack=AccessInstance.getInstance(ct).getImgCallBack();
	}

	private void initData() {
		dataList = new ArrayList<String>();
		for (String sd : FilePathUtils.getIntance(ct).getExtSDCardPaths()) {

			checkAdd(sd + "/DCIM");
			checkAdd(sd + "/Pictures");

			checkAdd(sd + "/tencent/MicroMsg/WeiXin");
			checkAdd(sd + "/tencent/QQ_Images");
		}
	}

	/**
	 * Walks the tree recursively and skips hidden directories whose names start with ".". A
	 * directory is added once if any direct child is a picture, and every child is walked; plain
	 * files stop at the isDirectory check. Example: DCIM/Camera/a.jpg adds DCIM/Camera, but not
	 * DCIM itself.
	 */
	private void checkAdd(String path) {
		File root = new File(path);
		if (root != null && root.isDirectory() && !root.getName().startsWith(".")) {
			File[] files = root.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {

				if (FilePathUtils.isPicture(files[i])) {
					if (!dataList.contains(root.getAbsolutePath())) {
						dataList.add(root.getAbsolutePath());
					}
				}

				checkAdd(files[i].getAbsolutePath());
			}
		}
	}

	private void initView() {
		ActionBar bar = (ActionBar) findViewById(R.id.im_actionbar);
		bar.setTitle(ct.getResources().getString(R.string.photo_str));
		bar.setLeftGongOrVisibility(View.GONE);
		bar.setRightTxt("取消");
		bar.setRightListenner(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		buckt_list = (ListView) findViewById(R.id.buckt_list);
		buckt_list.setDivider(null);
		adapter = new ImageChooserAdapter(ct, dataList, buckt_list);
		buckt_list.setAdapter(adapter);

		buckt_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ct, ImageGridActivity.class);
				intent.putExtra("path", dataList.get(position));
				// The caller's picture limit is passed through, defaulting to 1.
				intent.putExtra("maxCount", getIntent().getIntExtra("maxCount", 1));
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK the grid's data is passed up unchanged and its paths, with the "states"
		// flag, also go to the callback. Result code 1 just closes this screen too.
		if (RESULT_OK == resultCode) {
			setResult(RESULT_OK, data);
            listPhotos=data.getStringArrayListExtra("path");
            if(imgCallBack!=null)
            {
                imgCallBack.resultImgCall(listPhotos  ,  data.getBooleanExtra("states",false));
            }
			finish();
		} else if (1 == resultCode) {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// If no paths were received, the callback gets an error with an empty message, so it still
		// hears back when the user cancels.
		if(imgCallBack!=null&&listPhotos.isEmpty())
		{
			imgCallBack.error("");
		}
		super.onDestroy();
	}

}
