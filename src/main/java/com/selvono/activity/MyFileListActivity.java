/*
 * Shows either the user's cloud-disk files (intent extra "type" 0) or local received files and
 * images, and lets the user pick entries to share into a chat, download, upload or delete. The
 * datas list backs the ListView, and in picture mode gridDatas mirrors it index for index, so the
 * grid keeps isCheck on the matching FileItem current. Every bulk action scans datas for isCheck.
 * Listing, free-space checks and cloud deletion go through RequestTask callbacks, while transfers
 * run on DownloadThread or UploadThread, which report progress and a final summary through a
 * Handler built when the thread object is created.
 */
package com.selvono.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.RequestConfig.CloudFileCheck;
import com.selvono.RequestConfig.CloudFileDel;
import com.selvono.RequestConfig.CloudFileList;
import com.selvono.access.AccessInstance;
import com.selvono.access.AccessInstance.ChooseChatUserCallBack;
import com.selvono.adapter.FileListAdapter;
import com.selvono.adapter.FileListAdapter.FileItem;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.FileChooserActivity;
import com.selvono.im.adapter.ImageChooserGridAdapter;
import com.selvono.im.adapter.ImageChooserGridAdapter.ImageItem;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.Util;
import com.selvono.network.manager.RequestTask;
import com.selvono.network.manager.RequestTask.RequestListener;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.AlertDialogEx.Builder;
import com.selvono.widget.ProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFileListActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Intent extra read in onCreate before initView: 0 selects cloud mode, any other value selects
	 * local mode, and initView picks the title from it.
	 */
	private int type;
	private ActionBar bar;
	private ListView lv;
	private FileListAdapter adapter;
	/**
	 * Items in the list; share, download, upload and delete all read isCheck from these.
	 * refreshList clears and refills it, and loadCloudFile appends to it.
	 */
	private List<FileItem> datas;
	private GridView gv;
	private ImageChooserGridAdapter gridAdapter;
	/**
	 * Filled by refreshList in the same order as datas, so a grid position is also a valid index
	 * into datas.
	 */
	private List<ImageItem> gridDatas;

	/**
	 * Request code for FileChooserActivity, matched in onActivityResult.
	 */
	private static final int CODE_FILE = 0;

	private LinearLayout llayoutTopMenu;
	private Button btnPic;
	private Button btnFile;
	private Button btnUpload;

	private LinearLayout llayoutBottomMenu;
	private ImageView ivUpDown;
	private TextView tvUpDown;
	/**
	 * Which source the list shows; cloud is set only in onCreate for type 0, and the top buttons
	 * switch between pic and file.
	 */
	private FileType fileType = FileType.cloud;

	private enum FileType {
		cloud, pic, file,
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// type must be read before initView, and the list and grid must exist before any load,
		// because loadCloudFile and refreshList write into their adapters.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_file_list);
		this.type = getIntent().getIntExtra("type", 0);

		initView();
		initListView();
		initGridView();

		// Cloud mode hides the pic/file switch and makes the bottom action download; local mode
		// starts on pictures, hides the chooser upload button and makes the bottom action upload.
		if (type == 0) {
			loadCloudFile();
			fileType = FileType.cloud;

			findViewById(R.id.llayout_top_menu).setVisibility(View.GONE);

			ivUpDown.setImageResource(R.drawable.ic_toolbar_download);
			tvUpDown.setText("下载");
		} else {
			fileType = FileType.pic;
			refreshList();
			findViewById(R.id.btn_upload).setVisibility(View.GONE);
			ivUpDown.setImageResource(R.drawable.ic_toolbar_upload);
			tvUpDown.setText("上传");
		}
	}

	private void initView() {
		bar = (ActionBar) findViewById(R.id.actionbar);
		if (type == 0) {
			bar.setTitle("我的云盘");
		} else {
			bar.setTitle("本地文件");
		}
		bar.setRightTxt("选择");
		bar.setRightListenner(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The grid's click listener reads this same FileListAdapter flag, so one toggle
				// switches select mode for both views.
				adapter.selectMode = !adapter.selectMode;
				adapter.notifyDataSetChanged();
				if (adapter.selectMode) {
					llayoutBottomMenu.setVisibility(View.VISIBLE);
					// Only cloud mode shows btnUpload, so it is hidden while selecting and
					// restored when leaving.
					if (fileType == FileType.cloud) {
						btnUpload.setVisibility(View.GONE);
					}
					bar.setRightTxt("取消");
				} else {
					llayoutBottomMenu.setVisibility(View.GONE);
					if (fileType == FileType.cloud) {
						btnUpload.setVisibility(View.VISIBLE);
					}
					bar.setRightTxt("选择");
				}
			}
		});

		llayoutTopMenu = (LinearLayout) findViewById(R.id.llayout_top_menu);
		btnPic = (Button) findViewById(R.id.btn_pic);
		btnFile = (Button) findViewById(R.id.btn_file);
		btnUpload = (Button) findViewById(R.id.btn_upload);
		llayoutBottomMenu = (LinearLayout) findViewById(R.id.llayout_bottom_menu);
		ivUpDown = (ImageView) findViewById(R.id.iv_upload_download);
		tvUpDown = (TextView) findViewById(R.id.tv_upload_download);

		btnPic.setOnClickListener(this);
		btnFile.setOnClickListener(this);
		btnUpload.setOnClickListener(this);
		findViewById(R.id.llayout_share).setOnClickListener(this);
		findViewById(R.id.llayout_upload_download).setOnClickListener(this);
		findViewById(R.id.llayout_del).setOnClickListener(this);
	}

	private void initListView() {
		lv = (ListView) findViewById(R.id.lv_file);
		datas = new ArrayList<FileListAdapter.FileItem>();
		adapter = new FileListAdapter(ct, datas);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FileItem item = datas.get(position);
				// Outside select mode a cloud entry can't be opened, because its path is a remote
				// URL built from the app host.
				if (adapter.selectMode) {
					item.isCheck = !item.isCheck;
					adapter.notifyDataSetChanged();
				} else {
					if (fileType == FileType.cloud) {
						ToastUtil.showToast(ct, "请先下载到本地，然后在本地文件打开");
					} else {
						FilePathUtils.getIntance(ct).openFile(new File(item.path));
					}
				}
			}
		});
	}

	private void initGridView() {
		gv = (GridView) findViewById(R.id.gv_file);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageItem item = gridDatas.get(position);
				// The ImageItem flag is copied onto the FileItem at the same position, since
				// share, upload and delete read only datas.
				if (adapter.selectMode) {
					item.isSelected = !item.isSelected;
					datas.get(position).isCheck = item.isSelected;
					gridAdapter.notifyDataSetChanged();
				} else {
					FilePathUtils.getIntance(ct).openFile(
							new File(datas.get(position).path));
				}
			}
		});
		gridDatas = new ArrayList<ImageItem>();
		gridAdapter = new ImageChooserGridAdapter(this, gridDatas, gv);
		gv.setAdapter(gridAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pic:
			btnPic.setBackgroundResource(R.drawable.kim_shape_file_top_left_sel);
			btnFile.setBackgroundResource(R.drawable.kim_shape_file_top_right_nor);
			btnPic.setTextColor(Color.parseColor("#ffffff"));
			btnFile.setTextColor(Color.parseColor("#00275e"));
			// Tapping the active tab only restyles the buttons; the list is reloaded only when the
			// source actually changes.
			if (fileType != FileType.pic) {
				fileType = FileType.pic;
				refreshList();
			}
			break;
		case R.id.btn_file:
			btnPic.setBackgroundResource(R.drawable.kim_shape_file_top_left_nor);
			btnFile.setBackgroundResource(R.drawable.kim_shape_file_top_right_sel);
			btnPic.setTextColor(Color.parseColor("#00275e"));
			btnFile.setTextColor(Color.parseColor("#ffffff"));
			if (fileType != FileType.file) {
				fileType = FileType.file;
				refreshList();
			}
			break;
		case R.id.btn_upload:
			startActivityForResult(new Intent(ct, FileChooserActivity.class),
					CODE_FILE);
			break;
		case R.id.llayout_share:
			// The loop stops at the first checked item: it only proves a selection exists before
			// opening the chat-user chooser once; share then gathers all checked items itself.
			boolean anyChecked = false;
			for (FileItem item : datas) {
				if (item.isCheck) {
					anyChecked = true;
					AccessInstance.getInstance(ct).startChooseChatUser(
							new ChooseChatUserCallBack() {

								@Override
								public void result(String id, int type) {
									share(id, type);
								}

								@Override
								public void cancel() {

								}
							});
					break;
				}
			}
			if (!anyChecked) {
				ToastUtil.showToast(ct, "请先勾选文件");
			}
			break;
		case R.id.llayout_upload_download:
			// The same bottom button downloads in cloud mode and uploads in local mode.
			if (fileType == FileType.cloud) {
				download();
			} else {
				upload();
			}

			break;
		case R.id.llayout_del:
			// Reuses the anyChecked variable declared in the share case, since switch cases share
			// one scope; the confirmation dialog opens once, and delFile collects every checked
			// item.
			anyChecked = false;
			for (FileItem item : datas) {
				if (item.isCheck) {
					anyChecked = true;
					Builder builder = new Builder(ct);
					builder.setTitle("温馨提示");
					builder.setMessage("文件删除后无法恢复，是否确定删除？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									delFile();
								}
							});
					builder.setNegativeButton("取消", null);
					builder.show();
					break;
				}
			}
			if (!anyChecked) {
				ToastUtil.showToast(ct, "请先勾选文件");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Appends to datas without clearing; refreshList clears first, and onCreate calls it on an
	 * empty list.
	 */
	private void loadCloudFile() {
		CloudFileList req = new CloudFileList();
		new RequestTask(ct, new RequestListener() {

			@Override
			public void responseResult(JSONObject jsonObject) {
				JSONArray arr = jsonObject.optJSONArray("list");
				for (int i = 0; arr != null && i < arr.length(); i++) {
					JSONObject json = arr.optJSONObject(i);
					if (json != null) {
						String id = json.optString("fileId");
						String name = json.optString("name");
						// Paths are the app host followed by the relative url from the response,
						// e.g. host H and url "/f/1" give "H/f/1"; a missing upload date falls
						// back to now and a missing size to 0.
						String path = AppContext.getInstance().getAppHost()
								+ json.optString("url");
						String thumbnail = AppContext.getInstance()
								.getAppHost()
								+ json.optString("thumbnailUrl");
						long time = json.optLong("upLoadDate",
								(new Date()).getTime());
						long size = json.optLong("fileSize", 0);
						FileItem item = new FileItem(id, name, path, thumbnail,
								time, size);
						datas.add(item);
					}
				}
				adapter.notifyDataSetChanged();
				// Only the list and empty view are toggled, since cloud mode never shows the grid.
				if (datas.isEmpty()) {
					findViewById(R.id.llayout_no_file).setVisibility(
							View.VISIBLE);
					lv.setVisibility(View.GONE);
				} else {
					findViewById(R.id.llayout_no_file).setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showToast(ct, errorMessage);
			}
		}, true, "", "").execute(req);
	}

	private void refreshList() {
		// In cloud mode the request is asynchronous, so the visibility block below runs on the
		// just-cleared list and shows the empty view until the response callback sets it again.
		datas.clear();
		if (fileType == FileType.cloud) {
			loadCloudFile();
		} else {
			datas.clear();
			gridDatas.clear();
			// Pictures come from the default image directory, everything else from the
			// received-file directory.
			String path = FilePathUtils.getIntance(ct).getRecvFilePath();
			if (fileType == FileType.pic) {
				path = FilePathUtils.getIntance(ct)
						.getDefaultImageFilePath();
			}
			// listFiles gives null when the path is not a readable directory, which the loop
			// condition treats as no files; every entry, directories included, becomes a FileItem
			// with empty id and thumbnail plus a matching ImageItem.
			File[] files = new File(path).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				File f = files[i];
				String fileName = f.getName();
				datas.add(new FileItem("", fileName, f.getAbsolutePath(), "", f
						.lastModified(), f.length()));

				ImageItem item = new ImageChooserGridAdapter.ImageItem();
				item.imagePath = f.getAbsolutePath();
				gridDatas.add(item);
			}
			adapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
		}

		if (datas.isEmpty()) {
			findViewById(R.id.llayout_no_file).setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
			gv.setVisibility(View.GONE);
		} else {
			findViewById(R.id.llayout_no_file).setVisibility(View.GONE);
			// With items present, picture mode shows the grid and file mode shows the list.
			if (fileType == FileType.pic) {
				lv.setVisibility(View.GONE);
				gv.setVisibility(View.VISIBLE);
			} else {
				lv.setVisibility(View.VISIBLE);
				gv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Collects the checked cloud items and downloads them on a background thread, or asks the user
	 * to select first.
	 */
	private void download() {
		if (fileType == FileType.cloud) {
			List<FileItem> downloadFiles = new ArrayList<FileItem>();
			for (FileItem item : datas) {
				if (item.isCheck) {
					downloadFiles.add(item);
				}
			}
			if (downloadFiles.size() > 0) {
				new DownloadThread(ct, downloadFiles).start();
			} else {
				ToastUtil.showToast(ct, "请先勾选文件");
			}
		}
	}

	/**
	 * Local-mode counterpart of download: checked local items go through the free-space check in
	 * upload(List).
	 */
	private void upload() {
		if (fileType != FileType.cloud) {
			List<FileItem> uploads = new ArrayList<FileItem>();
			for (FileItem item : datas) {
				if (item.isCheck) {
					uploads.add(item);
				}
			}
			if (uploads.size() > 0) {
				upload(uploads);
			} else {
				ToastUtil.showToast(ct, "请先勾选文件");
			}
		}
	}

	/**
	 * Asks the server for free space and starts the upload only when the summed sizes fit, e.g.
	 * 1000 bytes free and files of 600 and 500 bytes give 1100, so only a toast appears. Used for
	 * both local selections and chooser results.
	 */
	private void upload(final List<FileItem> uploads) {
		CloudFileCheck req = new CloudFileCheck();
		new RequestTask(ct, new RequestListener() {

			@Override
			public void responseResult(JSONObject jsonObject) {
				JSONObject detail = jsonObject.optJSONObject("detail");
				// Key read as "freeSapce" under "detail", defaulting to 0, so a missing value
				// rejects any non-empty upload.
				int space = detail.optInt("freeSapce", 0);
				long total = 0;
				for (FileItem item : uploads) {
					total += item.size;
				}
				if (total > space) {
					ToastUtil.showToast(ct, "你的云盘空间只剩"
							+ Util.formatFileLen(space) + "，不足以用于本次上传。");
				} else {
					new UploadThread(ct, uploads).start();
				}
			}

			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showToast(ct, errorMessage);
			}
		}, true, "", "").execute(req);
	}

	private void delFile() {
		if (fileType == FileType.cloud) {
			// Cloud ids are joined with a trailing comma, e.g. ids a and b give "a,b,"; on success
			// refreshList reloads from the server.
			String ids = "";
			for (FileItem item : datas) {
				if (item.isCheck) {
					ids += item.id + ",";
				}
			}
			CloudFileDel req = new CloudFileDel();
			req.param.put("fileIds", ids);
			new RequestTask(ct, new RequestListener() {

				@Override
				public void responseResult(JSONObject jsonObject) {
					refreshList();
				}

				@Override
				public void responseException(String errorMessage) {
					ToastUtil.showToast(ct, errorMessage);
				}
			}, true, "", "").execute(req);
		} else {
			// Local files are deleted directly, then the directory is listed again so the view
			// shows what remains on disk.
			for (FileItem item : datas) {
				if (item.isCheck) {
					new File(item.path).delete();
				}
			}
			refreshList();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a completed chooser result is handled; cancelling the chooser leaves the screen
		// unchanged.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == CODE_FILE) {
			//上传
			ArrayList<String> files = data.getStringArrayListExtra("files");
			List<FileItem> uploads = new ArrayList<FileItem>();
			// Each returned path becomes a FileItem with empty id, time 0 and its current length,
			// then goes through the same free-space check as local uploads.
			for (String path : files) {
				File f = new File(path);
				FileItem item = new FileItem("", f.getName(), path, "", 0,
						f.length());
				uploads.add(item);
			}
			upload(uploads);
		}
	}

	/**
	 * Opens ChatActivity for the chosen user with the checked items as a JSON array in the
	 * "shareFile" extra.
	 */
	private void share(String userId, int userType) {
		Intent intent = new Intent(ct, ChatActivity.class);
		intent.putExtra("id", userId);
		intent.putExtra("type", userType);
		JSONArray arr = new JSONArray();
		for (FileItem item : datas) {
			if (item.isCheck) {
				// The type is the text after the last dot, e.g. "report.pdf" gives "pdf"; a name
				// without a dot gives the whole name, since lastIndexOf returns -1.
				String type = item.name
						.substring(item.name.lastIndexOf(".") + 1);
				JSONObject json = new JSONObject();
				try {
					json.put("name", item.name);
					json.put("type", type);
					json.put("size", item.size);
					// The item path is sent under the key "sha".
					json.put("sha", item.path);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				arr.put(json);
			}
		}
		intent.putExtra("shareFile", arr.toString());
		// CLEAR_TOP brings an existing ChatActivity to the front instead of stacking a new one
		// above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Downloads the given cloud items one by one into the receive directory. The back key on the
	 * progress dialog clears run, which is checked before each item and after each chunk, and
	 * every item not completed lands in unFinish for the closing summary.
	 */
	class DownloadThread extends Thread {
		List<FileItem> items;
		boolean run;
		List<FileItem> unFinish;
		ProgressDialog dlg;
		Handler handler;

		DownloadThread(Context ct, List<FileItem> items) {
			this.items = items;
			unFinish = new ArrayList<FileItem>();
			run = true;
			dlg = ProgressDialog.createDialog(ct, null, true);
			// Returning false lets the dialog handle back as usual after the cancel flag is set.
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						run = false;
						dlg.setMessage("正在取消。。。");
					}
					return false;
				}
			});

			// what 1 is the end-of-run summary listing unfinished items; any other what shows the
			// dialog with the current item's name.
			handler = new Handler() {
				@Override
				public void dispatchMessage(Message msg) {
					switch (msg.what) {
					case 1:
						dlg.dismiss();
						if (unFinish.size() > 0) {
							StringBuffer buf = new StringBuffer();
							buf.append("以下文件没有下载完成：\r\n");
							for (FileItem item : unFinish) {
								buf.append(item.name).append("\r\n");
							}
							new Builder(ct).setTitle("温馨提示")
									.setMessage(buf.toString())
									.setPositiveButton("确定", null).show();
						} else {
							ToastUtil.showToast(ct, "下载完成");
						}
						break;

					default:
						FileItem item = (FileItem) msg.obj;
						dlg.setMessage("正在下载\r\n" + item.name);
						dlg.show();
						break;
					}
					// Passes the message on to the normal Handler dispatch after the UI update.
					super.dispatchMessage(msg);
				}
			};
		}

		public void run() {
			for (FileItem item : items) {
				// Once cancelled, the remaining items are only recorded as unfinished, so the
				// summary names them too.
				if (!run) {
					unFinish.add(item);
				} else {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = item;
					handler.sendMessage(msg);
					FileOutputStream out = null;
					try {
						String fileName = item.name;
						File file = fileInRecvDir(fileName);

						// An existing file keeps its name; the new copy gets "_yyyyMMddHHmmss"
						// inserted before the extension, e.g. "a.txt" becomes "a_<timestamp>.txt".
						if (file.isFile() && file.exists()) {
							String name = fileName;
							if (-1 != fileName.lastIndexOf(".")) {
								name = fileName.substring(0, fileName.lastIndexOf("."));
							}
							// ext keeps the dot, and a name without a dot gives an empty ext.
							String ext = fileName.substring(name.length());
							file = fileInRecvDir(
									name + new SimpleDateFormat("_yyyyMMddHHmmss").format(new Date()) + ext);
						}

						HttpClient httpClient = RequestTask.getHttpClient();
						HttpGet httpget = new HttpGet(item.path);
						// Data is written first to "<name>.cache" and moved to the target only
						// after reading; a non-200 status deletes the cache and marks the item
						// unfinished.
						File cache = fileInRecvDir(fileName + ".cache");
						out = new FileOutputStream(cache);
						HttpResponse response = httpClient.execute(httpget,
								RequestTask.mLocalContext);
						int statusCode = response.getStatusLine().getStatusCode();
						if (statusCode == HttpStatus.SC_OK) {
							
							HttpEntity entity = response.getEntity();
							// getContentLength returns -1 when the server gives no length.
							int contentLength = (int) entity.getContentLength();
							if (entity != null) {
								InputStream instream = entity.getContent();
								// The buffer is one hundredth of the reported length with a
								// 2048-byte floor: 1,000,000 bytes give 10,000, while -1 gives 0
								// and so 2048.
								int chunk = contentLength / 100;
								if (chunk <= 2048)
									chunk = 2048;
								byte[] buffer = new byte[chunk];

								int tempread = 0;
								int readed = 0;
								while ((tempread = instream.read(buffer)) != -1) {
									out.write(buffer, 0, tempread);
									readed += tempread;
									// on cancel, an incomplete cache file is discarded
									if (!run) {
										// The cache file is deleted, and the item listed as
										// unfinished, when cancel arrives before the reported
										// length is reached or when no length was reported.
										if (contentLength < 0 || readed < contentLength) {
											cache.delete();
											unFinish.add(item);
										}
										break;
									}
								}
								
							}
							// If a cancel deleted the cache, renameTo finds no file and returns
							// false, so no target is created.
							cache.renameTo(file);
						} else {
							cache.delete();
							unFinish.add(item);
						}
					} catch (Exception e) {
						LogUtil.exception(e);
						unFinish.add(item);
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								LogUtil.exception(e);
							}
						}
					}
				}
			}
			// Sent after the loop, so the summary also covers items skipped by a cancel.
			handler.sendEmptyMessage(1);
			super.run();
		}

		/**
		 * Resolves a name inside the receive directory and throws IOException when its canonical
		 * path leaves it, e.g. "../x"; run catches this and records the item as unfinished.
		 */
		private File fileInRecvDir(String name) throws IOException {
			String dir = FilePathUtils.getIntance(ct).getRecvFilePath();
			File f = new File(dir, name);
			String base = new File(dir).getCanonicalPath();
			String target = f.getCanonicalPath();
			// Appending the separator stops a sibling directory that only shares the prefix, such
			// as "recv2" next to "recv", from passing.
			if (!target.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator)) {
				throw new IOException("Invalid file name: " + name);
			}
			return f;
		}

	}

	/**
	 * Uploads the given local items one by one, using the same cancel flag, unFinish list and
	 * Handler protocol as DownloadThread.
	 */
	class UploadThread extends Thread {
		List<FileItem> items;
		boolean run;
		List<FileItem> unFinish;
		ProgressDialog dlg;
		Handler handler;

		UploadThread(Context ct, List<FileItem> items) {
			this.items = items;
			unFinish = new ArrayList<FileItem>();
			run = true;
			dlg = ProgressDialog.createDialog(ct, null, true);
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						run = false;
						dlg.setMessage("正在取消。。。");
					}
					return false;
				}
			});

			handler = new Handler() {
				@Override
				public void dispatchMessage(Message msg) {
					switch (msg.what) {
					case 1:
						dlg.dismiss();
						if (unFinish.size() > 0) {
							StringBuffer buf = new StringBuffer();
							buf.append("以下文件没有上传成功：\r\n");
							for (FileItem item : unFinish) {
								buf.append(item.name).append("\r\n");
							}
							new Builder(ct).setTitle("温馨提示").setMessage(buf.toString())
									.setPositiveButton("确定", null).show();
						} else {
							ToastUtil.showToast(ct, "上传成功");
						}
						// After the summary the list is rebuilt from the current source.
						refreshList();
						break;

					default:
						FileItem item = (FileItem) msg.obj;
						dlg.setMessage("正在上传\r\n" + item.name);
						dlg.show();
						break;
					}
					super.dispatchMessage(msg);
				}
			};
		}

		public void run() {
			for (FileItem item : items) {
				if (!run) {
					unFinish.add(item);
				} else {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = item;
					handler.sendMessage(msg);
					try {
						// Each file is posted as multipart to the app host's "/attr/upload-file";
						// success needs both HTTP 200 and a JSON "status" of true, and any
						// exception also counts as a failure.
						File file = new File(item.path);
						InputStream is = new FileInputStream(file);
						HttpClient client = RequestTask.getHttpClient();
						HttpPost post = new HttpPost(AppContext.getInstance()
								.getAppHost() + "/attr/upload-file");
						InputStreamBody isb = new InputStreamBody(is,
								file.getName());
						MultipartEntity multipartEntity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE, null,
								Charset.forName("UTF-8"));
						multipartEntity.addPart("files", isb);
						// "path" carries a fixed value and "filename" the URL-encoded file name
						// alongside the "files" stream part.
						multipartEntity.addPart("path", new StringBody(
								"userImageAddress", Charset.forName("UTF-8")));
						multipartEntity.addPart("filename", new StringBody(URLEncoder.encode(file.getName(), "UTF-8")));
						post.setEntity(multipartEntity);
						HttpResponse response = client.execute(post,
								RequestTask.mLocalContext);

						// is is reassigned to the response body stream.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							is = response.getEntity().getContent();
							String result = inStream2String(is);
							JSONObject jo = new JSONObject(result);
							boolean success = jo.optBoolean("status", false);
							if (!success)
								unFinish.add(item);
						} else {
							unFinish.add(item);
						}
					} catch (Exception e) {
						LogUtil.exception(e);
						unFinish.add(item);
					}
				}
			}
			handler.sendEmptyMessage(1);
			super.run();
		}

		/**
		 * Reads the stream into memory in 1024-byte steps.
		 */
		public String inStream2String(InputStream in) throws Exception {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Bytes are decoded with the platform default charset.
			return new String(out.toByteArray());
		}
	}
}
