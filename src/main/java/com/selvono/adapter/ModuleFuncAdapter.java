package com.selvono.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.activity.fragment.HomeFragment;
import com.selvono.data.DataCache;
import com.selvono.entity.ModuleFunc;
import com.selvono.im.util.ImageUtil;
import com.selvono.utils.LogUtil;
import com.selvono.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for module function tiles. It shows each tile's title, an unread-count badge, a
 * delete mark while the home screen is in edit mode, and an icon loaded from the app host.
 */
public class ModuleFuncAdapter extends BaseAdapter {

	private List<ModuleFunc> moduleFuncList = new ArrayList<ModuleFunc>();
	private Context context;
	private GridView mGridView;
	private Point mPoint = new Point(120, 120);

	public ModuleFuncAdapter(List<ModuleFunc> moduleFuncList, Context context, GridView mGridView) {
		this.moduleFuncList = moduleFuncList;
		this.context = context;
		this.mGridView = mGridView;
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty grid; getItem and getView still assume the list is
		// non-null.
		return moduleFuncList != null ? moduleFuncList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return moduleFuncList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoler viewHoler;
		if (convertView == null) {
			viewHoler = new ViewHoler();
			convertView = View.inflate(context, R.layout.item_module_func, null);
			viewHoler.icon = (ImageView) convertView.findViewById(R.id.icon);
			viewHoler.countText = (TextView) convertView.findViewById(R.id.newimage);
			viewHoler.moduleFunc = (RelativeLayout) convertView.findViewById(R.id.module_func_area);
			viewHoler.deleteMark = (TextView) convertView.findViewById(R.id.del_image);
			viewHoler.titleText = (TextView) convertView.findViewById(R.id.text);
			viewHoler.progressBar = (ProgressBar) convertView.findViewById(R.id.func_item_progressbar);
			
			convertView.setTag(viewHoler);
		} else {
			viewHoler = (ViewHoler) convertView.getTag();
		}

		ModuleFunc func = moduleFuncList.get(position);
		viewHoler.titleText.setText(func.getFtitle());
		
		// The stored count is the fallback. A non-empty DataCache entry under the function key
		// overrides it and must parse as an int, or getView throws NumberFormatException.
		int msgCount = func.getNewmsg();
		String cachedCount = (String)DataCache.getInstance().get(func.getFunckey());
		
		if(!Util.isNull(cachedCount)){
			msgCount = Integer.parseInt(cachedCount);
		}

		if(msgCount > 0){
			try {
				viewHoler.countText.setText(String.valueOf(msgCount));
				viewHoler.countText.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				LogUtil.exception(e);
			}
		}else{
			viewHoler.countText.setVisibility(View.GONE);
		}
		
		// A negative count keeps the badge visible with whatever text the recycled view last held,
		// unlike zero, which hides it.
		if(msgCount < 0){
			try {
				viewHoler.countText.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				LogUtil.exception(e);
			}
		}

        // Edit mode is detected by comparing the action bar's right-hand text with a literal, so
        // both must change together. FIX tiles get no delete mark; other tiles swap the badge for
        // the mark. Every tile shakes.
        if (HomeFragment.getActionBarRightTxt().equals("完成")) {
        	if("FIX".equals(func.getFStatus())){
        		viewHoler.deleteMark.setVisibility(View.GONE);
        	}else{
        		viewHoler.countText.setVisibility(View.GONE);
                viewHoler.deleteMark.setVisibility(View.VISIBLE);
        	}
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.doudong);
            viewHoler.moduleFunc.startAnimation(animation);
        } else {
            // Recycled views must reset the delete mark here, or it would stay on after edit mode
            // ends.
            viewHoler.deleteMark.setVisibility(View.GONE);
        }

		String icon = func.getFicon();
		if (Util.isNull(icon)) {
			viewHoler.icon.setImageResource(R.drawable.ic_app_load);
		} else {
			// The icon path is relative and is appended to the app host as is, so the separator
			// must come from one side.
			String iconUrl = AppContext.getInstance().getAppHost() + icon;
			ImageUtil.setImage(viewHoler.icon, iconUrl,R.drawable.ic_app_load, ImageUtil.IMAGE_TYPE.CHAT_IMG_DETAIL);
		}

		return convertView;
	}

	private static class ViewHoler {
		RelativeLayout moduleFunc;
		ImageView icon = null;
		TextView countText = null;
		TextView titleText = null;
		ProgressBar progressBar = null;
		TextView deleteMark = null;
	}

}
