/*
 * Shows the user's collected files in a list built from the collection table joined with the file
 * records held by the IM file manager, and lets the user open, share or delete them. refreshList
 * refills the datas list that the adapter and every click handler read, and each handler finds
 * items by position or by their isCheck flag in that same list. The action-bar button toggles the
 * adapter's select mode. Outside select mode a tap opens a file, downloading it first when its
 * stored path is a web address. In select mode taps mark items, and the bottom menu sends the
 * marked items to a chosen chat or deletes them after confirmation.
 */
package com.selvono.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.jomoo.imobile.R;

import com.selvono.access.AccessInstance;
import com.selvono.access.AccessInstance.ChooseChatUserCallBack;
import com.selvono.adapter.FileListAdapter;
import com.selvono.adapter.FileListAdapter.FileItem;
import com.selvono.data.db.CollectionDao;
import com.selvono.data.db.CollectionDao.CollectionItem;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.manager.IMFileManager;
import com.selvono.im.manager.IMFileManager.FileBean;
import com.selvono.utils.FilePathUtils;
import com.selvono.network.manager.DownloadFileManager;
import com.selvono.network.manager.DownloadFileManager.DownloadListenner;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.AlertDialogEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionActivity extends BaseActivity implements OnClickListener {
	private static final int CODE_FRIEND = 1;
	private static final int CODE_GROUP = 2;
	private ActionBar bar;
	private LinearLayout llayoutBottomMenu;
	private FileListAdapter adapter;
	private ListView lv;
	/**
	 * Backing list handed to the adapter in initView; refreshList clears and refills it in place
	 * so the adapter keeps the same reference.
	 */
	private List<FileItem> datas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection);
		initView();
		// Must run after initView, because refreshList writes into datas and notifies the adapter
		// that initView creates.
		refreshList();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		bar = (ActionBar) findViewById(R.id.actionbar);
		bar.setTitle("我的收藏");
		bar.setRightTxt("选择");
		bar.setRightListenner(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flipping the mode leaves each item's isCheck flag unchanged, so marks made
				// before a cancel are still set when select mode is turned on again.
				adapter.selectMode = !adapter.selectMode;
				adapter.notifyDataSetChanged();
				if (adapter.selectMode) {
					llayoutBottomMenu.setVisibility(View.VISIBLE);
					bar.setRightTxt("取消");
				} else {
					llayoutBottomMenu.setVisibility(View.GONE);
					bar.setRightTxt("选择");
				}
			}
		});
		lv = (ListView) findViewById(R.id.lv_file);
		datas = new ArrayList<FileListAdapter.FileItem>();
		adapter = new FileListAdapter(ct, datas);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final FileItem item = datas.get(position);
				if (adapter.selectMode) {
					item.isCheck = !item.isCheck;
					adapter.notifyDataSetChanged();
				} else {
					// item.id holds the file record id as decimal text, written by refreshList
					// from bean.id, so it is parsed back here to look up the current record.
					final FileBean bean = IMFileManager.getInstance(ct).getFileBeanById(Integer.parseInt(item.id));
					if (bean.path.startsWith("http")) {// 来自云盘的文件
						AlertDialogEx.Builder builder = new AlertDialogEx.Builder(ct);
						builder.setTitle("温馨提示");
						builder.setMessage("该文件来自云盘，是否现在下载并打开？");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 保存路径 = 已下载文件目录 + 文件名
								String savePath = FilePathUtils.getIntance(ct).getRecvFilePath() + "/" + bean.tmpName;
								// The file is saved in the receive-file directory under the
								// record's tmpName; a tmpName of a.pdf gives that directory plus
								// /a.pdf.
								DownloadFileManager.downloadFile(ct, savePath, bean.path, new DownloadListenner() {

									@Override
									public void downloadError(String path) {
										ToastUtil.showToast(ct, "下载失败");
									}

									@Override
									public void downloadFinish(String path, File saveFile) {
										// After the download the record's path becomes the local
										// absolute path and is saved, so later taps take the local
										// branch and open the file without asking again.
										bean.path = saveFile.getAbsolutePath();
										IMFileManager.getInstance(ct).save(bean);
										FilePathUtils.getIntance(ct).openFile(saveFile);
									}

									@Override
									public void downloadProgress(String path, int progress) {

									}

									@Override
									public void downloadBegin(String path, int allSize) {

									}
								});
							}
						});
						builder.setNegativeButton("取消", null);
						builder.show();
					} else {
						FilePathUtils.getIntance(ct).openFile(new File(bean.path));
					}
				}
			}
		});
		llayoutBottomMenu = (LinearLayout) findViewById(R.id.llayout_bottom_menu);
		// Both bottom-menu entries go to this activity's onClick, which tells them apart by view
		// id.
		findViewById(R.id.llayout_share).setOnClickListener(this);
		findViewById(R.id.llayout_del).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llayout_share:// 分享
			// The loop only tests whether any item is marked and stops at the first one, so the
			// chooser opens once however many items are marked, and nothing happens when none is.
			for (FileItem item : datas) {
				if (item.isCheck) {
					AccessInstance.getInstance(ct).startChooseChatUser(new ChooseChatUserCallBack() {

						@Override
						public void result(String id, int type) {
							// share reads the marks again when the chooser returns, so every
							// marked item is sent, not only the first one found here.
							share(id, type);
						}

						@Override
						public void cancel() {

						}
					});
					break;
				}
			}
			break;
		case R.id.llayout_del:// 删除
			// Same pattern: the dialog appears once if any item is marked, and delFile gathers all
			// the marks when the user confirms.
			for (FileItem item : datas) {
				if (item.isCheck) {
					AlertDialogEx.Builder builder = new AlertDialogEx.Builder(ct);
					builder.setTitle("温馨提示");
					builder.setMessage("文件删除后无法恢复，是否确定删除？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							delFile();// 删除文件
							// Reloads from the collection table so the list and the empty-state
							// view match it after the deletion.
							refreshList();
						}
					});
					builder.setNegativeButton("取消", null);
					builder.show();
					break;
				}
			}
			break;
		}
	}

	/**
	 * Each collection row's fileId is resolved to its file record; rows whose record is missing
	 * are skipped instead of being shown.
	 */
	private void refreshList() {
		datas.clear();
		CollectionDao dao = new CollectionDao(ct);
		List<CollectionItem> items = dao.loadData();
		for (int i = 0; i < items.size(); i++) {
			CollectionItem item = items.get(i);
			FileBean bean = IMFileManager.getInstance(ct).getFileBeanById(item.fileId);
			if (bean != null) {
				String path = bean.path;
				if (path.startsWith("http")) {// 来自云盘
					try {
						// For remote files the sha field holds a JSON object whose name, sha and
						// size fields describe the file; the sha value fills both path arguments
						// of the item. An invalid JSON text leaves that file out of the list, and
						// the exception is only printed.
						JSONObject json = new JSONObject(bean.sha);
						path = json.optString("sha");
						datas.add(new FileItem(bean.id + "", json.optString("name"), path, path, item.time, json.optLong("size")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {// sd卡的文件
					// For local files the name and size come from the file on disk; File.length()
					// gives 0 if the file is gone.
					File f = new File(path);
					String fileName = f.getName();
					datas.add(new FileItem(bean.id + "", fileName, f.getAbsolutePath(), "", item.time, f.length()));
				}
			}
		}
		adapter.notifyDataSetChanged();

		// Switching between the list and the no-file layout after every reload keeps the empty
		// state correct after deletions too.
		if (datas.isEmpty()) {
			findViewById(R.id.llayout_no_file).setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		} else {
			findViewById(R.id.llayout_no_file).setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 删除选中的文件
	 */
	private void delFile() {
		List<Integer> ids = new ArrayList<Integer>();
		for (FileItem item : datas) {
			if (item.isCheck) {
				ids.add(Integer.parseInt(item.id));
			}
		}
		CollectionDao dao = new CollectionDao(ct);
		dao.del(ids);
	}

	/**
	 * 分享选中的文件
	 */
	private void share(String userId, int userType) {
		// Builds a ChatActivity intent addressed to the chosen chat id and type, carrying every
		// marked file as one JSON object inside a shareFile array string.
		Intent it = new Intent(ct, ChatActivity.class);
		it.putExtra("id", userId);
		it.putExtra("type", userType);
		JSONArray arr = new JSONArray();
		for (FileItem item : datas) {
			if (item.isCheck) {
				FileBean bean = IMFileManager.getInstance(ct).getFileBeanById(Integer.parseInt(item.id));
				try {
					// A sha text starting with a brace is the remote-file JSON and is forwarded as
					// it is; other files get an object built from the list item, with the local
					// path stored under sha.
					if (bean.sha.startsWith("{")) {
						JSONObject json = new JSONObject(bean.sha);
						arr.put(json);
					} else {
						JSONObject json = new JSONObject();
						json.put("name", item.name);
						// The type is the text after the last dot: report.pdf gives pdf, and a
						// name without a dot gives the whole name because lastIndexOf returns -1.
						String type = item.name.substring(item.name.lastIndexOf(".") + 1);
						json.put("type", type);
						json.put("size", item.size);
						json.put("sha", item.path);
						arr.put(json);
					}
				} catch (Exception e) {
					// A file whose data fails to convert is skipped, and the remaining marked
					// files are still shared.
					e.printStackTrace();
				}
			}
		}
		it.putExtra("shareFile", arr.toString());
		// If a ChatActivity already exists in the task, CLEAR_TOP closes the activities above it
		// so the intent reaches that one rather than stacking a new chat screen.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
	}
}
