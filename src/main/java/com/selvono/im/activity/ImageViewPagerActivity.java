/*
 * Shows a list of images in a ViewPager, one full-screen ImageView per page loaded through
 * ImageUtil, with a "position/total" label kept in step by the page listener. The start index
 * comes from the "cur" extra, and tapping any image closes the screen.
 */
package com.selvono.im.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.activity.BaseActivity;
import com.selvono.im.util.ImageUtil;

import java.util.ArrayList;

/**
 * 左右滑动查看图片。extras: "path" 图片列表(本地路径、网址或文件 sha), "cur" 起始序号; 点击图片关闭
 */
public class ImageViewPagerActivity extends BaseActivity {

	private ArrayList<String> paths;
	private TextView tvNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_image_view_pager);
		paths = getIntent().getStringArrayListExtra("path");
		// A missing extra becomes an empty list so the adapter and label still work; the label
		// then reads "1/0".
		if (paths == null) {
			paths = new ArrayList<String>();
		}
		tvNumber = (TextView) findViewById(R.id.pageNumber);
		ViewPager pager = (ViewPager) findViewById(R.id.viewer);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return paths.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its ImageView, so matching the view against the key is
				// an identity check.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(ct);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ImageUtil.setImage(iv, paths.get(position), R.drawable.ic_app_load, ImageUtil.IMAGE_TYPE.CHAT_IMG_DETAIL);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes the view the pager dropped; a page is rebuilt and its image loaded again
				// when revisited.
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showNumber(position);
			}
		});
		// Clamps the start index into range: with 5 images, cur 7 becomes 4 and cur -2 becomes 0.
		int cur = Math.max(0, Math.min(getIntent().getIntExtra("cur", 0), paths.size() - 1));
		pager.setCurrentItem(cur);
		// The label is set directly, so it is correct even if no page-change event fires for the
		// starting page.
		showNumber(cur);
	}

	private void showNumber(int position) {
		// Position is zero-based, so the first image shows as "1/n".
		tvNumber.setText((position + 1) + "/" + paths.size());
	}
}
