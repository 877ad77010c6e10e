/*
 * Shows subscribed function groups: each Module row has a title and a GridView whose cells come
 * from a ModuleFuncAdapter over that module's functions. Tapping a cell opens the function, unless
 * HomeFragment's action bar right text reads "完成", which a long-press on any grid sets; in that
 * mode a tap leads to unsubcribe instead. unsubcribe shows a notice for functions whose status is
 * "FIX" and otherwise asks for confirmation before sending a delete request. On success it removes
 * the function from the local database and from its module, deletes the module once it is empty,
 * reloads modules, and redraws from the list cached under "function_key".
 */
package com.selvono.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.RequestConfig;
import com.selvono.activity.fragment.HomeFragment;
import com.selvono.data.DataCache;
import com.selvono.data.db.AccountDao;
import com.selvono.entity.Module;
import com.selvono.entity.ModuleFunc;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.AlertDialogEx;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleAdapter extends BaseAdapter {
	private List<Module> moduleList = null;
	private Context mContext;
	private AccountDao accountDao;
	/**
	 * Opened once in the constructor and reused for every deleteFunction call made by this
	 * adapter.
	 */
	private SQLiteDatabase db;

	public ModuleAdapter(List<Module> modules, Context context) {
		this.moduleList = modules;
		this.mContext = context;
		this.accountDao = new AccountDao(mContext);
		db = accountDao.getDbOpenHelper().getReadableDatabase();
	}

	@Override
	public int getCount() {
		return moduleList != null ? moduleList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return moduleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<Module> getAllbindData() {
		// Returns the list the adapter is currently showing, not a copy.
		return moduleList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHoler viewHoler;
		if (convertView == null) {
			viewHoler = new ViewHoler();
			convertView = View.inflate(mContext, R.layout.item_module, null);
			viewHoler.moduleTitle = (TextView) convertView
					.findViewById(R.id.item_module_title);
			viewHoler.mGridView = (GridView) convertView
					.findViewById(R.id.item_module_grid);
			convertView.setTag(viewHoler);
		} else {
			viewHoler = (ViewHoler) convertView.getTag();
		}
		Module module = moduleList.get(position);
		viewHoler.moduleTitle.setText(module.getModuleTitle());
		// 绑定功能包列表
		List<ModuleFunc> moduleFuncs = module.getModuleFuncs();
		// A fresh grid adapter and fresh listeners are bound on every getView, so a reused row
		// always shows the functions of the module at its current position.
		ModuleFuncAdapter moduleFuncAdapter = new ModuleFuncAdapter(
				moduleFuncs, mContext, viewHoler.mGridView);
		viewHoler.mGridView.setAdapter(moduleFuncAdapter);
		viewHoler.mGridView.setOnItemClickListener(new ItemListener(
				moduleFuncs, module.getmId(), position));
		viewHoler.mGridView
				.setOnItemLongClickListener(new ItemLongClickListener());
		return convertView;

	}

	private static class ViewHoler {
		GridView mGridView;
		TextView moduleTitle;
	}

	private class ItemListener implements AdapterView.OnItemClickListener {
		private List<ModuleFunc> moduleFuncs;
		private String mid;
		private int index;

		public ItemListener(List<ModuleFunc> moduleFuncs, String id, int index) {
			this.moduleFuncs = moduleFuncs;
			this.mid = id;
			this.index = index;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Taps that CommonUtils.isFastDoubleClick reports as a quick repeat are ignored.
			if (!CommonUtils.isFastDoubleClick()) {
				ModuleFunc moduleFunc = moduleFuncs.get(position);
				// Edit mode is read from the action bar text at click time rather than held in
				// this adapter.
				if (HomeFragment.getActionBarRightTxt().equals("完成")) {
					// The module is looked up by the captured index in the current moduleList,
					// which refreshList may have replaced since the row was bound.
					unsubcribe(moduleList.get(index), moduleFunc);
				} else {
					Util.openFunc(mContext, moduleFunc);
				}
			}
		}
	}

	public void refreshList(List<Module> items) {
		moduleList = items;
		notifyDataSetChanged();
	}

	/**
	 * 长按进入编辑模式
	 */
	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

		public ItemLongClickListener() {

		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
									   int position, long id) {
			// Returning true consumes the long-press so it does not also fire as a click; the
			// redraw rebinds every grid once the bar text is set.
			HomeFragment.getActionBar().setRightTxtOnly("完成");
			notifyDataSetChanged();
			return true;
		}
	}

	private void unsubcribe(final Module module, final ModuleFunc moduleFunc) {
		// A null status counts as not fixed, so such functions can be unsubscribed.
		if (moduleFunc.getFStatus() != null
				&& moduleFunc.getFStatus().equals("FIX")) {
			AlertDialogEx.Builder builder = new AlertDialogEx.Builder(mContext);
			builder.setTitle("温馨提示");
			builder.setMessage("固定功能包不能取消订阅");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialogEx alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.setCancelable(true);
			alertDialog.show();
		} else {
			AlertDialogEx.Builder builder = new AlertDialogEx.Builder(mContext);
			builder.setTitle("温馨提示");
			builder.setMessage("是否取消订阅？");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							RequestConfig.SubscribeInfo pubUrl = new RequestConfig.SubscribeInfo();
							String fid = moduleFunc.getFid();
							// Only the part before the first "_" is sent as appId, so "123_4"
							// becomes "123"; a fid without "_" is sent whole.
							int index = fid.indexOf("_");
							if (index > -1 && index < fid.length()) {
								fid = fid.substring(0, index);
							}
							pubUrl.param.put("appId", fid);
							pubUrl.param.put("type", moduleFunc.getType());
							pubUrl.param.put("action", "delete");

							RequestTask task = new RequestTask(mContext,
									new RequestTask.RequestListener() {

										@Override
										public void responseResult(
												JSONObject jsonObject) {
											// A response without a status field counts as failure,
											// since optBoolean falls back to false.
											boolean status = jsonObject
													.optBoolean("status", false);
											if (status) {
												// The local row is deleted by the full fid, not the
												// shortened appId sent to the server.
												accountDao
														.deleteFunction(
																db,
																moduleFunc
																		.getFid());
												// The function leaves its module's list in memory,
												// so the empty check below sees the updated size.
												module.getModuleFuncs().remove(
														moduleFunc);
												// A module left with no functions is deleted locally
												// by its mid, wrapped in a JSON object as
												// deleteModule takes it.
												if (module.getModuleFuncs()
														.size() == 0) {
													JSONObject obj = new JSONObject();
													try {
														obj.put("mid", module.getmId());
														accountDao.deleteModule(obj);
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
												// After findWorkModule runs, the adapter is redrawn
												// from whatever list the cache holds under
												// function_key; if that is null, the list on screen
												// stays as it was.
												accountDao.findWorkModule();

												@SuppressWarnings("unchecked")
												List<Module> modules = (List<Module>) DataCache
														.getInstance().get(
																"function_key");
												if (modules != null) {
													refreshList(modules);
												}
												ToastUtil
														.showToast(mContext,
																"取消订阅成功");
                                            } else {
                                                ToastUtil.showToast(mContext, "取消订阅失败");
											}
										}

										@Override
										public void responseException(
												String errorMessage) {
											// Request errors give the same failure toast as a
											// false status, and nothing is changed locally.
											ToastUtil.showToast(mContext,
													"取消订阅失败");
										}
									}, false, "", "取消订阅");
							task.execute(pubUrl);
						}
					});
			builder.setNegativeButton("取消", null);
			AlertDialogEx alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.setCancelable(true);
			alertDialog.show();
		}
	}

}
