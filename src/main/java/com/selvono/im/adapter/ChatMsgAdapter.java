/*
 * Binds a chat's IMMessage list to list rows and handles the actions taken on those messages.
 * getView picks a left or right bubble by sendFlag and renders text, image, voice, file or share
 * content. When a row shows a transfer that has not started, getView starts the upload or download
 * through IMFileManager, and handleFile reports progress into the row stored in each message's
 * param field. Click listeners open files, images, profiles and shares, retry failed sends and
 * toggle voice playback; playback shares the MediaPlayer, playState, isPlay, curPlayMsg, the
 * thread pool and recordHandler. A long press fills one shared popup menu and records
 * longClickPosition, which the menu's item listener reads to act on that message.
 */
package com.selvono.im.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.activity.DefaultFragmentActivity;
import com.selvono.activity.WebViewActivity;
import com.selvono.activity.fragment.EmpInfoFragment;
import com.selvono.data.db.CollectionDao;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.ImageViewPagerActivity;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMFileManager;
import com.selvono.im.manager.IMFileManager.FileBean;
import com.selvono.im.manager.IMFileManager.FileTransCallback;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.DatePatternUtils;
import com.selvono.im.util.ExpressionUtil;
import com.selvono.utils.FilePathUtils;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.ImageUtil;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.msgsync.MsgSyncCenter.RequstListener;
import com.selvono.network.manager.DownloadFileManager;
import com.selvono.network.manager.DownloadFileManager.DownloadListenner;
import com.selvono.utils.AppManager;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.AlertDialogEx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("NewApi")
public class ChatMsgAdapter extends LazyAdapter {

    /**
     * The list given to the constructor is held by reference, not copied. Adds and removals made
     * here, such as the retry path that moves a message to the end, change the caller's list too,
     * and getCount reads its current size on every call.
     */
    private List<IMMessage> mIMMessage;
    private ChatActivity ct;
    private IMFileManager fileManager;
    private PopupWindow popupWindow;
    private int popupWidth, popupHeight;
    /**
     * Index into mIMMessage of the message last long-pressed. It is set after the popup is shown
     * and read by mPopupItemClickListener when a menu item is tapped, so the menu acts on the most
     * recent long press.
     */
    private int longClickPosition;
    /**
     * Reused buffer for getLocationInWindow. Index 1 holds the pressed view's top edge in window
     * pixels and is used to place the popup above that view.
     */
    private int[] location = new int[2];
    /**
     * Three voice-icon frames for received messages. The animation handler picks one with what %
     * 3, and index 2 is the frame shown when idle.
     */
    private int[] anim_left = { R.drawable.ic_playvoice_01, R.drawable.ic_playvoice_02, R.drawable.ic_playvoice_03 };
    /**
     * The same three frames for sent messages, used when curPlayMsg.sendFlag is true.
     */
    private int[] anim_right = { R.drawable.ic_playvoice_me01, R.drawable.ic_playvoice_me02, R.drawable.ic_playvoice_me03 };
    // 语音播放器
    private MediaPlayer mediaPlayer;
    /**
     * Row position of the voice message last started. Together with playState it lets a second tap
     * on the same row stop playback instead of restarting it.
     */
    private int selectedposition;
    // 语音播放状态
    private boolean playState = false;
    private LayoutInflater inflater;
    /**
     * Set by every message recordHandler handles and cleared by the 500 end message. A tap on a
     * voice row checks it to stop the earlier playback and its animation first.
     */
    private boolean isPlay = false;
    /**
     * Runs the timed animation loop for voice playback. It starts with two threads, but the stop
     * paths shut it down and some of them swap in a new single-thread pool, so callers check
     * isShutdown before submitting.
     */
    private ExecutorService pool = Executors.newFixedThreadPool(2);
    private long lastTime = 0;
    private Handler recordHandler;
    /**
     * The voice message whose icon recordHandler animates. It must be set, and must already have
     * been rendered so that its param holds a ChatItem, before any message reaches the handler.
     */
    private IMMessage curPlayMsg;
    private Handler refreshHandler;

    /**
     * sendType passed to handleFile for an ordinary send. Any other value makes a finished upload
     * go out through sendTranspondMessage with that value.
     */
    public static final int SEND = 111;

    /**
     * A Handler built with no Looper argument binds to the calling thread's Looper, so the adapter
     * must be created on the UI thread for both handlers to touch views. The popup menu is built
     * here once and reused for every long press.
     */
    public ChatMsgAdapter(ChatActivity context, List<IMMessage> items, ListView adapterList) {
        inflater = LayoutInflater.from(context);
        this.ct = context;
        this.mIMMessage = items;
        this.fileManager = IMFileManager.getInstance(ct);

        initRecordHanlder();

        // dispatchMessage is overridden so any message, whatever its what, triggers a refresh. It
        // calls the superclass method directly, so the delayed refresh does not schedule yet
        // another one through the override below.
        this.refreshHandler = new Handler() {
            public void dispatchMessage(Message msg) {
                ChatMsgAdapter.super.notifyDataSetChanged();
            }
        };

        initPopupWindow(context);
    }

    /**
     * Builds the long-press menu once, at full width and a fixed 55 dp height. LongClickListener
     * subtracts that height from the pressed view's top to place the menu.
     */
    private void initPopupWindow(Context context) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_menu_item, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                com.selvono.utils.Util.dip2px(ct, 55), true);
        // A measure spec of 0 is UNSPECIFIED, so the view reports its natural size. The stored
        // height leaves out the top and bottom padding.
        popupView.measure(0, 0);
        popupWidth = popupView.getMeasuredWidth();
        popupHeight = popupView.getMeasuredHeight() - popupView.getPaddingBottom() - popupView.getPaddingTop();
        popupWindow.setFocusable(true);
        // Touches outside the popup close it. On older platform versions this only works once a
        // background drawable is set, which is why an empty BitmapDrawable is set on the next
        // line.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // All seven items share one listener, which tells them apart by view id.
        popupView.findViewById(R.id.llayout_copy).setOnClickListener(mPopupItemClickListener);
        popupView.findViewById(R.id.llayout_relay).setOnClickListener(mPopupItemClickListener);
        popupView.findViewById(R.id.llayout_task).setOnClickListener(mPopupItemClickListener);
        popupView.findViewById(R.id.llayout_collection).setOnClickListener(mPopupItemClickListener);
        popupView.findViewById(R.id.llayout_share).setOnClickListener(mPopupItemClickListener);
        popupView.findViewById(R.id.llayout_recall).setOnClickListener(mPopupItemClickListener);
        popupView.findViewById(R.id.llayout_redelete).setOnClickListener(mPopupItemClickListener);
    }

    /**
     * Acts on the message at longClickPosition, so it relies on a long press having run first.
     * Whatever item was tapped, the popup is closed at the end.
     */
    protected OnClickListener mPopupItemClickListener = new OnClickListener() {

        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            final IMMessage msg = mIMMessage.get(longClickPosition);
            // A content object with no "type" key is handled as plain text.
            String type = msg.content.optString("type", "IM_txt");
            switch (v.getId()) {
                case R.id.llayout_copy:
                    ClipboardManager myClipboard = (ClipboardManager) ct.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies only the raw "content" string; face tokens stay in their text form.
                    ClipData myClip = ClipData.newPlainText("text", msg.content.optString("content"));
                    myClipboard.setPrimaryClip(myClip);
                    break;
                case R.id.llayout_relay:
                    // The whole message is parceled into a broadcast, and the receiver of
                    // ACTION_TRANSPOND_MESSAGE picks the forward target.
                    Intent transpondIntent = new Intent(IMPubConstant.ACTION_TRANSPOND_MESSAGE);
                    Bundle data = new Bundle();
                    data.putParcelable("immessage_entity", msg);
                    transpondIntent.putExtras(data);
                    ct.sendBroadcast(transpondIntent);
                    break;
                case R.id.llayout_task:
                    JSONObject jsonTask = new JSONObject();
                    try {
                        // The pattern removes tokens k_n_d_f000 to k_n_d_f099 with its first
                        // branch and k_n_d_f100 to k_n_d_f107 with its second, so the new task
                        // holds only the typed words. For example, "hi k_n_d_f012 there" becomes
                        // "hi  there".
                        jsonTask.put("content", msg.content.optString("content").replaceAll("k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]", ""));
                        jsonTask.put("fromNative", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Util.openFunc(ct, "task", "/index.html#!/add", jsonTask);
                    break;
                case R.id.llayout_share:
                    JSONObject jsonShare = new JSONObject();
                    try {
                        if ("IM_img".equals(type)) {
                            // A message with no file record is shared without its picture.
                            FileBean bean = fileManager.getFileBeanById(msg.fileId);
                            if (bean != null) {
                                jsonShare.put("img", bean.path);
                            }
                            // For an image share the text is a fixed caption; only the picture's
                            // local path comes from the message.
                            jsonShare.put("content", "分享图片");
                        } else {
                            jsonShare.put("content", msg.content.optString("content").replaceAll("k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]", ""));
                        }
                        jsonShare.put("fromNative", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The task and share items both hand Util.openFunc a JSON payload with
                    // fromNative set to true, naming a function and the page path to open inside
                    // it.
                    Util.openFunc(ct, "JMSQ", "/index.html#!/add-weibo", jsonShare);
                    break;
                case R.id.llayout_collection:
                    if ("IM_file".equals(type) || "IM_img".equals(type)) {
                        // A message with no file record has nothing to collect.
                        FileBean bean = fileManager.getFileBeanById(msg.fileId);
                        if (bean != null) {
                            new CollectionDao(ct).add(bean.id);
                            ToastUtil.showToast(ct, "已添加到收藏");
                        }
                    }
                    break;
                case R.id.llayout_recall:
                    JSONObject json = new JSONObject();
                    // Looks the target up as a group. A non-null result sends groupId; otherwise
                    // the target is sent as userId.
                    final Group group = GroupManager.getInstance(ct).getGroup(msg.targetId);
                    try {
                        if (null != group && !group.equals("")) {
                            json.put("groupId", msg.targetId);
                        } else {
                            json.put("userId", msg.targetId);
                        }

                        // The recall request identifies the message by its local id, not by its
                        // server id.
                        json.put("virtualMsgId", msg.localId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    IMMsgCenter.requst(ct, "/api/msgWithdraw", json, new RequstListener() {

                        @Override
                        public void success(JSONObject result) {
                            // A result with no errorCode counts as "0", which is success. Any
                            // other code leads to no broadcast and no toast here; only faild shows
                            // a toast.
                            String errorCode = result.optString("errorCode", "0");
                            if ("0".equals(errorCode)) {
                                Intent intent;
                                // The same group lookup chooses between the single and group
                                // withdraw broadcasts, so the request and the broadcast agree on
                                // the kind of chat.
                                if (null == group || "".equals(group)) {
                                    intent = new Intent(
                                            IMPubConstant.ACTION_SINGLE_WITHDRAW_MESSAGE);
                                } else {
                                    intent = new Intent(
                                            IMPubConstant.ACTION_GROUP_WITHDRAW_MESSAGE);
                                }

                                intent.putExtra("immessage.id", msg.localId);
                                // "ME" tells the broadcast's receiver that this user made the
                                // recall.
                                intent.putExtra("sender", "ME");
                                ct.sendBroadcast(intent);
                            }
                        }

                        @Override
                        public void faild(JSONObject result) {
                            // Shows the server's "msg" text when present, otherwise a fixed
                            // default.
                            ToastUtil.showToast(
                                    ct,
                                    result.optString(
                                            "msg",
                                            "操作失败"));
                            Log.d("withdraw", result.toString());
                        }
                    });
                    break;

                case R.id.llayout_redelete:
                    // Deletes the stored copy by server id, then broadcasts both the server id and
                    // the target id. The list held here is not changed directly.
                    MessageManager.getInstance(ct).delMessageByserverId(String.valueOf(msg.serviceId));
                    Intent deleteIntent = new Intent(IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY);
                    deleteIntent.putExtra("service_id", msg.serviceId);
                    deleteIntent.putExtra("target_id", msg.targetId);
                    ct.sendBroadcast(deleteIntent);
                    break;

            }

            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    };

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        return mIMMessage == null ? 0 : mIMMessage.size();
    }

    @Override
    public Object getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list, as List.get does.
        return mIMMessage.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are inserted or moved.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses one layout that holds both bubbles and the notice; visibility chooses
        // between them.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Set through setHisCount. When it is above 0, getView shows the divider on the row at index
     * size - 1 - count, so exactly count rows follow it. With 30 messages and a count of 10, the
     * divider appears on row 19.
     */
    private int hisMsgCount = 0;

    public void setHisCount(int count) {
        hisMsgCount = count;
    }

    public int getHisCount() {
        return hisMsgCount;
    }

    /**
     * Refreshes at once and again one second later. Each call first removes the pending what=0
     * message, so repeated calls within a second leave a single delayed refresh, one second after
     * the last call.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        refreshHandler.removeMessages(0);
        refreshHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Starts the transfer for a message's file record: an upload when sendFlag is true, a download
     * otherwise. It does nothing if fileId has no FileBean. The callbacks draw progress through
     * msg.param, which getView sets, so a message that was never rendered shows no live progress.
     */
    public void handleFile(final IMMessage imMessage, final int sendType) {
        FileBean bean = fileManager.getFileBeanById(imMessage.fileId);
        if (null != bean) {
            if (imMessage.sendFlag) {
                fileManager.upload(bean.id, new FileTransCallback() {
                    IMMessage msg = imMessage;

                    @Override
                    public void onSucess(String info) {
                        try {
                            // The upload result must be a JSON object and is stored as the
                            // content's fileInfo before the message goes out. If it does not
                            // parse, the exception is logged and the message is not sent.
                            JSONObject json = new JSONObject(info);
                            msg.content.put("fileInfo", json);
                            // SEND posts the message through sendToServer. Any other sendType
                            // treats it as a forwarded message and passes that value on.
                            if (sendType != SEND) {
                                ct.sendTranspondMessage(msg, false, sendType);
                            } else {
                                ct.sendToServer(msg, false);
                            }
                        } catch (JSONException e) {
                            LogUtil.exception(e);
                        }
                    }

                    @Override
                    public void onProgress(int pos) {
                        // param is the ChatItem that getView last bound to this message; it is
                        // null until the message has been rendered.
                        if (null != msg.param) {
                            FileView fv = ((ChatItem) msg.param).content.file;
                            fv.pgb.setProgress(pos);
                            // The status label reads txt_pause while the transfer is running and
                            // txt_line_up while it is waiting.
                            if (fileManager.isRunning(msg.fileId)) {
                                fv.tvStatus.setText(ct.getResources().getString(R.string.txt_pause));
                            } else {
                                fv.tvStatus.setText(ct.getResources().getString(R.string.txt_line_up));
                            }
                            fv.tvSize.setText(fileManager.getSizeStr(msg.fileId));
                        }
                        // At 100 percent the whole list is refreshed, so getView redraws the
                        // finished state: the size, the status text and the hidden bar.
                        if (100 == pos) {
                            ChatMsgAdapter.this.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFaild(String err) {
                        // Marks the message failed (-1) and lets the activity record the failure
                        // by local id, so the status area shows the error icon.
                        msg.sendStatus = -1;
                        ct.sendFail(msg.localId);
                    }
                });
            } else {
                // 下载
                fileManager.download(bean.id, new FileTransCallback() {
                    IMMessage msg = imMessage;

                    @Override
                    public void onSucess(String info) {
                        // A finished download is set to status 1 and saved before the refresh
                        // broadcast, so the redraw sees the file as ready and shows its image or
                        // voice bubble.
                        msg.sendStatus = 1;
                        MessageManager.getInstance(ct).saveIMMessage(msg);
                        ct.sendBroadcast(new Intent(IMPubConstant.ACTION_REFRESH_CHAT_MSG_LIST));
                    }

                    @Override
                    public void onProgress(int pos) {
                        if (null != msg.param) {
                            FileView fv = ((ChatItem) msg.param).content.file;
                            fv.pgb.setProgress(pos);
                            if (fileManager.isRunning(msg.fileId)) {
                                fv.tvStatus.setText(ct.getResources().getString(R.string.txt_pause));
                            } else {
                                fv.tvStatus.setText(ct.getResources().getString(R.string.txt_line_up));
                            }
                            fv.tvSize.setText(fileManager.getSizeStr(msg.fileId));
                        }
                        if (100 == pos) {
                            ChatMsgAdapter.this.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFaild(String err) {
                        // A failed download is stored as -1, so the row shows the error icon and a
                        // tap on the status area can retry it.
                        msg.sendStatus = -1;
                        MessageManager.getInstance(ct).saveIMMessage(msg);
                        ct.sendBroadcast(new Intent(IMPubConstant.ACTION_REFRESH_CHAT_MSG_LIST));
                    }
                });
            }
        }
    }

    /**
     * Each call replaces recordHandler, so each new voice playback gets a fresh handler. Tick
     * messages 1, 2, 3 and so on pick frame what % 3; 500 shows frame 2 and clears isPlay; 501
     * shows frame 2 and leaves isPlay set. For example, what 4 gives frame 1, and what 500 first
     * gives 500 % 3 = 2 before the idle frame is set.
     */
    private void initRecordHanlder() {
        recordHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Reads the bubble stored in curPlayMsg.param, so curPlayMsg must have been
                // rendered before any message arrives.
                RecordView rv = ((ChatItem) curPlayMsg.param).content.record;
                isPlay = true;
                if (curPlayMsg.sendFlag) {
                    int j = msg.what % 3;
                    rv.ivPlay.setImageResource(anim_right[j]);
                } else {
                    int j = msg.what % 3;
                    rv.ivPlay.setImageResource(anim_left[j]);
                }

                if (msg.what == 500) {
                    isPlay = false;
                    if (curPlayMsg.sendFlag) {
                        rv.ivPlay.setImageResource(anim_right[2]);
                    } else {
                        rv.ivPlay.setImageResource(anim_left[2]);
                    }
                } else if (msg.what == 501) {
                    if (curPlayMsg.sendFlag) {
                        rv.ivPlay.setImageResource(anim_right[2]);
                    } else {
                        rv.ivPlay.setImageResource(anim_left[2]);
                    }
                }
            }
        };
    };

    /**
     * 停止播放
     */
    public void stopPlayClick() {
        // Called when the playing row is tapped again. It stops and releases the player only if it
        // is playing. Message 6 shows frame 6 % 3 = 0, and 501 then sets the idle frame 2. The
        // pool is shut down here and not replaced.
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();

                    if (recordHandler != null) {
                        final int STOP_ANIM = 6;
                        recordHandler.sendEmptyMessage(STOP_ANIM);
                        recordHandler.sendEmptyMessage(501);
                        pool.shutdownNow();
                    }
                    playState = false;
                } else {
                    playState = false;
                }
            }
        } catch (IllegalStateException e) {
            // MediaPlayer methods throw IllegalStateException when called in the wrong player
            // state. Such errors are logged, and any flag not yet reached keeps its value.
            LogUtil.exception(e);
        }
    }

    /**
     * 停止播放
     */
    public void stopPlay() {
        // Stops playback before another voice message starts. Unlike stopPlayClick, it swaps in a
        // new single-thread pool while the old one is still open, so the next animation can be
        // queued, and it sends only message 6.
        try {

            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();

                    if (!pool.isShutdown()) {
                        pool.shutdownNow();
                        pool = Executors.newFixedThreadPool(1);
                        if (recordHandler != null) {
                            final int STOP_ANIM = 6;
                            recordHandler.sendEmptyMessage(STOP_ANIM);
                        }
                    } else {
                        if ((recordHandler != null)) {
                            final int STOP_ANIM = 6;
                            recordHandler.sendEmptyMessage(STOP_ANIM);
                        }
                    }
                    playState = false;
                } else {
                    playState = false;
                }
            }
        } catch (IllegalStateException e) {
            LogUtil.exception(e);
        }
    }

    /**
     * 播放音乐
     *
     * @param url
     */
    private void playMusic(String url) {
        // Acts as a toggle: if nothing is playing, the previous player is released and a new one
        // is created and started; otherwise the current one is stopped.
        if (!playState) {
            // The old player is released before the field gets a new one.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url);
                // prepare is synchronous and blocks until the player is ready; the only caller
                // runs this on a separate thread so the UI thread does not wait.
                mediaPlayer.prepare();
                mediaPlayer.start();
                playState = true;
                // The completion listener only clears playState. The icon animation runs on its
                // own timer, taken from the message's "time" value, not from this event.
                mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (playState) {
                            playState = false;
                        }
                    }
                });
            } catch (IllegalArgumentException e) {
                // A setup failure is logged and playState stays false, so the next tap tries
                // again.
                LogUtil.exception(e);
            } catch (IllegalStateException e) {
                LogUtil.exception(e);
            } catch (IOException e) {
                LogUtil.exception(e);
            }
        } else if (mediaPlayer != null) {
            // When playState is true, the call stops the player without releasing it; the next
            // start releases it.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playState = false;
            } else {
                playState = false;
            }
        }
    }

    /**
     * Rows are recycled. A new row inflates the layout and caches all child views in a Holder tag,
     * while a reused row reads that tag back. Each branch sets the visibility of every part it
     * owns, because a reused row still shows what the previous message left visible.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final IMMessage msg = (IMMessage) getItem(position);
        if (msg != null) {
            Holder holder;
            if (convertView == null) {
                // 获得ViewHolder对象
                convertView = inflater.inflate(R.layout.kim_item_chat_msg, null);
                holder = new Holder();

                holder.tvNotice = (TextView) convertView.findViewById(R.id.notice);
                holder.vHisCut = convertView.findViewById(R.id.his_cut);
                holder.leftItem = new ChatItem();
                holder.rightItem = new ChatItem();
                holder.leftItem.vBase = convertView.findViewById(R.id.chatL);
                holder.rightItem.vBase = convertView.findViewById(R.id.chatR);

                // The left and right bubbles use the same child ids, so one loop finds the same
                // children inside each.
                ChatItem[] items = new ChatItem[] { holder.leftItem, holder.rightItem };
                for (int i = 0; i < 2; i++) {
                    items[i].tvTime = (TextView) items[i].vBase.findViewById(R.id.message_chat_time);
                    items[i].ivHead = (ImageView) items[i].vBase.findViewById(R.id.message_chat_head);
                    items[i].tvName = (TextView) items[i].vBase.findViewById(R.id.message_chat_name);
                    items[i].content = new ContentView();
                    items[i].status = new StatusView();
                    items[i].content.vBase = items[i].vBase.findViewById(R.id.message_chat_content);
                    items[i].content.text = (TextView) items[i].content.vBase.findViewById(R.id.message_chat_text);
                    items[i].content.image = (ImageView) items[i].content.vBase.findViewById(R.id.message_chat_image);
                    items[i].content.record = new RecordView();
                    items[i].content.file = new FileView();
                    items[i].content.share = new ShareView();
                    items[i].content.record.vBase = items[i].content.vBase.findViewById(R.id.message_chat_record);
                    items[i].content.record.tvTime = (TextView) items[i].content.record.vBase.findViewById(R.id.message_chat_record_time);
                    items[i].content.record.tvSize = (TextView) items[i].content.record.vBase.findViewById(R.id.message_chat_recode_size);
                    items[i].content.record.ivPlay = (ImageView) items[i].content.record.vBase.findViewById(R.id.message_chat_recode_icon);
                    items[i].content.file.vBase = items[i].content.vBase.findViewById(R.id.message_chat_file);
                    items[i].content.file.ivIcon = (ImageView) items[i].content.file.vBase.findViewById(R.id.message_chat_file_icon);
                    items[i].content.file.tvName = (TextView) items[i].content.file.vBase.findViewById(R.id.message_chat_file_name);
                    items[i].content.file.tvSize = (TextView) items[i].content.file.vBase.findViewById(R.id.message_chat_file_size);
                    items[i].content.file.tvStatus = (TextView) items[i].content.file.vBase.findViewById(R.id.message_chat_file_status);
                    items[i].content.file.pgb = (ProgressBar) items[i].content.file.vBase.findViewById(R.id.message_chat_file_pgb);
                    items[i].content.share.vBase = items[i].content.vBase.findViewById(R.id.message_chat_share);
                    items[i].content.share.ivIcon = (ImageView) items[i].content.share.vBase.findViewById(R.id.message_chat_share_icon);
                    items[i].content.share.tvTitle = (TextView) items[i].content.share.vBase.findViewById(R.id.message_chat_share_title);
                    items[i].content.share.tvContent = (TextView) items[i].content.share.vBase.findViewById(R.id.message_chat_share_content);
                    items[i].status.vBase = items[i].vBase.findViewById(R.id.message_chat_status);
                    items[i].status.pgb = (ProgressBar) items[i].status.vBase.findViewById(R.id.message_chat_status_pgb);
                    items[i].status.ivErr = (ImageView) items[i].status.vBase.findViewById(R.id.message_chat_status_err);
                }
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            if (convertView != null) {
                // The divider is hidden first so that a reused row does not keep it.
                holder.vHisCut.setVisibility(View.GONE);
                if (hisMsgCount > 0) {
                    if (position == mIMMessage.size() - 1 - hisMsgCount) {
                        holder.vHisCut.setVisibility(View.VISIBLE);
                    }
                }
                try {
                    String type = msg.content.optString("type", "IM_txt");
                    // "sys" rows show only the notice text and hide both bubbles.
                    if ("sys".equals(type)) {
                        holder.tvNotice.setVisibility(View.VISIBLE);
                        holder.leftItem.vBase.setVisibility(View.GONE);
                        holder.rightItem.vBase.setVisibility(View.GONE);
                        holder.tvNotice.setText(msg.content.optString("content", ""));
                    } else {
                        holder.tvNotice.setVisibility(View.GONE);
                        ChatItem item = holder.leftItem;
                        if (msg.sendFlag) {
                            item = holder.rightItem;
                            holder.leftItem.vBase.setVisibility(View.GONE);
                            holder.rightItem.vBase.setVisibility(View.VISIBLE);
                        } else {
                            holder.leftItem.vBase.setVisibility(View.VISIBLE);
                            holder.rightItem.vBase.setVisibility(View.GONE);
                        }
                        // Links the message to the bubble now showing it; the handleFile callbacks
                        // and the voice animation draw into this ChatItem.
                        msg.param = item;

                        String time = DatePatternUtils.getFormatTime(new Date(msg.time));
                        item.content.record.tvSize.setVisibility(View.GONE);
                        // 获取发信人信息
                        User user = UserManager.getInstance(ct).getUserById(msg.senderId);
                        // When the target is MsgSyncCenter's http user, fixed head icons replace
                        // the avatar and the name is left blank.
                        if (msg.targetId.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
                            if (msg.sendFlag) {
                                item.ivHead.setImageResource(R.drawable.ic_chat_phone);
                            } else {
                                item.ivHead.setImageResource(R.drawable.ic_share_pc);
                            }
                            item.tvName.setText("");
                        } else {
                            // getUserById never returns null: an unknown sender gets a "????" user.
                            ImageUtil.setImage(item.ivHead, AppContext.getInstance().getAppHost() + user.imgUrl, R.drawable.ic_emp, ImageUtil.IMAGE_TYPE.ME_HEAD);
                            item.tvName.setText(user.getName());
                        }
                        if (position > 0) {
                            IMMessage msg_last = (IMMessage) ChatMsgAdapter.this.getItem(position - 1);
                            if (msg_last != null) {
                                // The time is shown only when more than 180000 ms (3 minutes) have
                                // passed since the previous row. For example, 10:00:00 then
                                // 10:03:01 is 181 s apart and shows the time, while 10:02:59 does
                                // not. The first row always shows it.
                                if (msg.time - msg_last.time > 180000) {
                                    item.tvTime.setVisibility(View.VISIBLE);
                                } else {
                                    item.tvTime.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            item.tvTime.setVisibility(View.VISIBLE);
                        }
                        item.tvTime.setText(time);

                        // Every type except text and share carries a file.
                        if (!"IM_txt".equals(type) && !"IM_share".equals(type)) {
                            // An incoming message with no local file record gets one from its
                            // fileInfo. Voice goes to the record folder, images to the image
                            // folder, and other files pass null to addDownloadItem. The new fileId
                            // is saved, so this runs once per message.
                            if (!msg.sendFlag && -1 == msg.fileId) {
                                JSONObject fileInfo = msg.content.optJSONObject("fileInfo");
                                if (null != fileInfo) {
                                    if ("IM_audio".equals(type)) {
                                        msg.fileId = fileManager.addDownloadItem(fileInfo.toString(), FilePathUtils
                                                .getIntance(ct).getDefaultRecordPath());
                                    } else if ("IM_img".equals(type)) {
                                        msg.fileId = fileManager.addDownloadItem(fileInfo.toString(),
                                                FilePathUtils.getIntance(ct).getDefaultImageFilePath());
                                    } else {
                                        msg.fileId = fileManager.addDownloadItem(fileInfo.toString(), null);
                                    }
                                    MessageManager.getInstance(ct).saveIMMessage(msg);
                                }
                            }
                            // With no file record, the message is drawn as text, because type is
                            // forced to "IM_txt" below.
                            FileBean bean = fileManager.getFileBeanById(msg.fileId);
                            if (bean != null) {
                                // Percentage of the transfer, from 0 to 100; 100 means the file is
                                // complete.
                                int progress = fileManager.getTransPercentage(bean.id);
                                if ("IM_file".equals(type)) {
                                    item.content.text.setVisibility(View.GONE);
                                    item.content.image.setVisibility(View.GONE);
                                    item.content.record.vBase.setVisibility(View.GONE);
                                    item.content.share.vBase.setVisibility(View.GONE);
                                    item.content.file.vBase.setVisibility(View.VISIBLE);
                                    item.content.file.pgb.setVisibility(View.VISIBLE);
                                    item.content.file.pgb.setProgress(progress);
                                    File f = new File(bean.path);
                                    // Sent files show the record's tmpName; received ones show the
                                    // file name of the local path.
                                    if (msg.sendFlag) {
                                        item.content.file.tvName.setText(bean.tmpName);
                                    } else {
                                        item.content.file.tvName.setText(f.getName());
                                    }
                                    item.content.file.ivIcon.setImageResource(FilePathUtils.getFileIcon(bean.tmpName));
                                    item.content.file.tvSize.setText(fileManager.getSizeStr(bean.id));
                                    item.content.file.vBase.setOnLongClickListener(new LongClickListener(msg));
                                    // A complete file shows its formatted byte size and no bar. If
                                    // the path neither exists locally nor starts with "http", the
                                    // txt_file_not_exit label shows; otherwise sent files read
                                    // txt_send_ok and received ones read txt_open.
                                    if (100 == progress) {
                                        item.content.file.tvSize.setText(com.selvono.utils.Util.formatFileLen(bean.size));
                                        item.content.file.pgb.setVisibility(View.GONE);
                                        if (!f.exists() && !bean.path.startsWith("http")) {
                                            item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_file_not_exit));
                                        } else {
                                            if (msg.sendFlag) {
                                                item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_send_ok));
                                            } else {
                                                item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_open));
                                            }
                                        }
                                    } else {
                                        // For an unfinished file, -2 shows txt_continue, or
                                        // txt_receive when nothing has arrived yet for an incoming
                                        // file. -1 shows txt_tautology, and an active transfer
                                        // shows pause or line-up. Any other case is marked -2 and
                                        // saved.
                                        if (-2 == msg.sendStatus) {
                                            item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_continue));
                                            if (progress == 0 && !msg.sendFlag) {
                                                item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_receive));
                                            }
                                        } else if (-1 == msg.sendStatus) {
                                            item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_tautology));
                                        } else if (fileManager.isTransfering(bean.id)) {
                                            if (fileManager.isRunning(bean.id)) {
                                                item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_pause));
                                            } else {
                                                item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_line_up));
                                            }
                                        } else {
                                            msg.sendStatus = -2;
                                            MessageManager.getInstance(ct).saveIMMessage(msg);
                                            item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_continue));
                                            // Only an outgoing file at 0 percent starts uploading
                                            // on its own; an incoming one waits for a tap.
                                            if (progress == 0) {
                                                if (msg.sendFlag) {
                                                    handleFile(msg, SEND);
                                                } else {
                                                    item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_receive));
                                                }
                                            }
                                        }
                                    }
                                    item.content.file.pgb.setProgress(progress);
                                } else {
                                    // Images and voice start their transfer as soon as they are
                                    // drawn at 0 percent with status 0; handleFile downloads for
                                    // incoming messages and uploads for outgoing ones. At 100
                                    // percent with status 0, the message is moved to status 1 and
                                    // saved.
                                    if (progress == 0 && msg.sendStatus == 0) {
                                        handleFile(msg, SEND);
                                    } else if (100 == progress && msg.sendStatus == 0) {
                                        msg.sendStatus = 1;
                                        MessageManager
                                                .getInstance(ct).saveIMMessage(msg);
                                    }

                                    // 图片
                                    if (bean.path.startsWith("{") && "IM_img".equals(type)) {
                                        item.content.text.setVisibility(View.GONE);
                                        item.content.image.setVisibility(View.VISIBLE);
                                        item.content.record.vBase.setVisibility(View.GONE);
                                        item.content.file.vBase.setVisibility(View.GONE);
                                        item.content.share.vBase.setVisibility(View.GONE);
                                        JSONObject json = new JSONObject(bean.path);
                                        ImageUtil.setImage(item.content.image, json.optString("sha"), null, ImageUtil.IMAGE_TYPE.CHAT_IMG);
                                    } else if (new File(bean.path).exists() && (1 == msg.sendStatus || msg.sendFlag)) {
                                        if ("IM_img".equals(type)) {
                                            item.content.text.setVisibility(View.GONE);
                                            item.content.image.setVisibility(View.VISIBLE);
                                            item.content.record.vBase.setVisibility(View.GONE);
                                            item.content.file.vBase.setVisibility(View.GONE);
                                            item.content.share.vBase.setVisibility(View.GONE);
                                            ImageUtil.setImage(item.content.image, bean.path, null, ImageUtil.IMAGE_TYPE.CHAT_IMG);
                                        } else if ("IM_audio".equals(type)) {
                                            item.content.text.setVisibility(View.GONE);
                                            item.content.image.setVisibility(View.GONE);
                                            item.content.record.vBase.setVisibility(View.VISIBLE);
                                            item.content.file.vBase.setVisibility(View.GONE);
                                            item.content.share.vBase.setVisibility(View.GONE);
                                            if (msg.sendFlag) {
                                                item.content.record.ivPlay.setImageResource(anim_right[2]);
                                            } else {
                                                item.content.record.ivPlay.setImageResource(anim_left[2]);
                                            }
                                            try {
                                                String sLen = msg.content.optString("time", "1");
                                                int nLen = Integer.parseInt(sLen);
                                                item.content.record.tvTime.setText(sLen + "\"");
                                                // The bubble widens by 5 px per second up to 40 s
                                                // and is fixed at 250 px beyond that. For example,
                                                // 12 s gives 60 px and 60 s gives 250 px.
                                                if (nLen > 40) {
                                                    item.content.record.tvSize.setWidth(250);
                                                } else {
                                                    item.content.record.tvSize.setWidth(nLen * 5);
                                                }
                                            } catch (NumberFormatException e) {
                                                LogUtil.exception(e);
                                            }
                                        }
                                    } else {
                                        // Falls through to the text branch below, which shows the
                                        // "content" string.
                                        type = "IM_txt";
                                    }
                                }
                            } else {
                                type = "IM_txt";
                            }
                        }

                        // Share cards show the image, title and content from shareInfo.
                        if ("IM_share".equals(type)) {
                            item.content.text.setVisibility(View.GONE);
                            item.content.image.setVisibility(View.GONE);
                            item.content.record.vBase.setVisibility(View.GONE);
                            item.content.file.vBase.setVisibility(View.GONE);
                            item.content.share.vBase.setVisibility(View.VISIBLE);
                            JSONObject shareInfo = msg.content.optJSONObject("shareInfo");
                            if (null != shareInfo) {
                                ImageUtil.setImage(item.content.share.ivIcon, shareInfo.optString("imgUrl", ""), null, ImageUtil.IMAGE_TYPE.CHAT_IMG);
                                item.content.share.tvTitle.setText(shareInfo.optString("title", ""));
                                item.content.share.tvContent.setText(shareInfo.optString("content", ""));
                            }
                        }

                        if ("IM_txt".equals(type)) {
                            item.content.text.setVisibility(View.VISIBLE);
                            item.content.image.setVisibility(View.GONE);
                            item.content.record.vBase.setVisibility(View.GONE);
                            item.content.file.vBase.setVisibility(View.GONE);
                            item.content.share.vBase.setVisibility(View.GONE);
                            // This is the same token pattern the task and share items strip. When
                            // any token is found, ExpressionUtil.txtToFace replaces the tokens in
                            // the spannable; if it throws, the plain text is shown.
                            String zhengze = "k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]";
                            Pattern p = Pattern.compile(zhengze);
                            String contentMsg = msg.content.optString("content", "");
                            SpannableString content = new SpannableString(contentMsg);

                            if (p.matcher(content).find()) {
                                try {
                                    content = ExpressionUtil.txtToFace(ct, content, zhengze);
                                } catch (Exception e) {
                                    LogUtil.exception(e);
                                }
                            }

                            item.content.text.setText(content);
                            // LinkMovementMethod lets clickable spans in the text, such as
                            // IntentSpan, receive taps. The spannable is also kept as the view's
                            // tag.
                            item.content.text.setMovementMethod(LinkMovementMethod.getInstance());
                            item.content.text.setTag(content);
                        }
                        // An outgoing message still at 0 that IMMsgCenter is not sending, and
                        // whose file is not transferring, is treated as failed. It becomes -1 and
                        // the activity is told, so the error icon shows.
                        if (0 == msg.sendStatus && msg.sendFlag && !IMMsgCenter.isSending(msg.localId) && !fileManager.isTransfering(msg.fileId)) {
                            msg.sendStatus = -1;
                            ct.sendFail(msg.localId);
                        }
                        // -1 shows the error icon, 0 shows the spinner, and 1 and -2 hide the
                        // status area.
                        switch (msg.sendStatus) {
                            case -1:
                                item.status.vBase.setVisibility(View.VISIBLE);
                                item.status.pgb.setVisibility(View.GONE);
                                item.status.ivErr.setVisibility(View.VISIBLE);
                                break;
                            case -2:
                                item.status.vBase.setVisibility(View.GONE);
                                break;
                            case 1:
                                item.status.vBase.setVisibility(View.GONE);
                                break;
                            case 0:
                                item.status.vBase.setVisibility(View.VISIBLE);
                                item.status.pgb.setVisibility(View.VISIBLE);
                                item.status.ivErr.setVisibility(View.GONE);
                                break;
                        }

                        // New listeners are made on every bind, so they capture the message the
                        // row now shows. The head is made clickable only on received messages.
                        item.content.vBase.setOnClickListener(new ClickListener(msg, item));
                        item.content.file.vBase.setOnClickListener(new ClickListener(msg, item));
                        item.status.vBase.setOnClickListener(new ClickListener(msg, item));
                        if (!msg.sendFlag) {
                            item.ivHead.setOnClickListener(new ClickListener(msg, item));
                        }

                        item.content.vBase.setOnLongClickListener(new LongClickListener(msg));
                        item.content.text.setOnLongClickListener(new LongClickListener(msg));
                        item.content.file.vBase.setOnLongClickListener(new LongClickListener(msg));
                    }
                } catch (Exception e) {
                    // Any exception while binding is logged, and the row is returned as far as it
                    // was filled.
                    LogUtil.w("Exception", "", e);
                }
            }
        }
        return convertView;
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes ".." and follows links, then checks
     * the target against the base plus a trailing separator. For example, /sdcard/recv/../a.txt
     * resolves to /sdcard/a.txt, which gives false, and /sdcard/recv2/a also fails against the
     * prefix /sdcard/recv/. The base itself does not count as inside, and an IOException gives
     * false.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            LogUtil.exception(e);
            return false;
        }
    }

    /**
     * A "local" type, in any case, opens an in-app function by funcKey and url with an empty JSON
     * payload. Any other type loads the url in WebViewActivity under the htmlPath extra.
     */
    private void shareMsg(JSONObject shareInfo) {
        Intent intent = new Intent(ct, WebViewActivity.class);
        String url = shareInfo.optString("url", "");
        String type = shareInfo.optString("type", "");
        String key = shareInfo.optString("funcKey", "");
        if ("local".equalsIgnoreCase(type)) {
            Util.openFunc(ct, key, url, new JSONObject());
        } else {
            intent.putExtra("htmlPath", url);
            ct.startActivity(intent);
        }
    }

    /**
     * Cached views for one row: the notice, the divider and both bubbles. getView shows at most
     * one bubble.
     */
    class Holder {
        private TextView tvNotice;
        private View vHisCut;
        private ChatItem leftItem;
        private ChatItem rightItem;
    }

    /**
     * One bubble side. It is public because handleFile's callbacks reach it through
     * IMMessage.param.
     */
    public class ChatItem {
        private View vBase;
        private TextView tvTime;
        private ImageView ivHead;
        private TextView tvName;
        private ContentView content;
        private StatusView status;
    }

    class ContentView {
        private View vBase;
        private TextView text;
        private ImageView image;
        private RecordView record;
        private FileView file;
        private ShareView share;
    }

    class StatusView {
        private View vBase;
        private ProgressBar pgb;
        private ImageView ivErr;
    }

    public class ShareView {
        public View vBase;
        public ImageView ivIcon;
        public TextView tvTitle;
        public TextView tvContent;
    }

    /**
     * The fields are public so that the upload and download callbacks can update the bar, the size
     * and the status text.
     */
    public class FileView {
        public View vBase;
        public ImageView ivIcon;
        public TextView tvName;
        public TextView tvSize;
        public ProgressBar pgb;
        public TextView tvStatus;
    }

    class RecordView {
        private View vBase;
        private TextView tvTime;
        private TextView tvSize;
        private ImageView ivPlay;
    }

    /**
     * Bound to one message and bubble when the row is drawn. position is the message's index at
     * that moment and tells whether a voice tap hits the row that is playing. Every click ends
     * with a list refresh.
     */
    class ClickListener implements OnClickListener {
        IMMessage immesssage;
        ChatItem chatItem;
        int position;
        JSONObject jsonContent;

        public ClickListener(IMMessage msg, ChatItem item) {
            immesssage = msg;
            chatItem = item;
            jsonContent = msg.content;
            position = mIMMessage.indexOf(msg);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Tapping the file card opens a complete file, or for a remote "http" path asks
                // first and then downloads it. An unfinished file is paused if it is transferring,
                // or restarted otherwise.
                case R.id.message_chat_file: {
                    final FileBean bean = fileManager.getFileBeanById(immesssage.fileId);
                    if (null != bean) {
                        if (100 == fileManager.getTransPercentage(immesssage.fileId)) {
                            if (bean.path.startsWith("http")) {
                                AlertDialogEx.Builder builder = new AlertDialogEx.Builder(ct);
                                builder.setTitle("温馨提示");
                                builder.setMessage("该文件来自云盘，是否现在下载并打开？");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String recvPath = FilePathUtils.getIntance(ct).getRecvFilePath();
                                        // The save path is the receive folder plus tmpName.
                                        // isInsideFolder rejects a name that resolves outside that
                                        // folder, such as one containing "..", before any download
                                        // starts.
                                        String savePath = recvPath + "/" + bean.tmpName;
                                        if (!isInsideFolder(new File(recvPath), new File(savePath))) {
                                            ToastUtil.showToast(ct, "下载失败");
                                            return;
                                        }
                                        DownloadFileManager.downloadFile(ct, savePath, bean.path, new DownloadListenner() {

                                            @Override
                                            public void downloadProgress(String path, int progress) {
                                            }

                                            @Override
                                            public void downloadFinish(String path, File saveFile) {
                                                // The record now points at the saved local file, so
                                                // later taps open it directly without asking again.
                                                bean.path = saveFile.getAbsolutePath();
                                                IMFileManager.getInstance(ct).save(bean);
                                                FilePathUtils.getIntance(ct).openFile(saveFile);
                                            }

                                            @Override
                                            public void downloadError(String path) {
                                                ToastUtil.showToast(ct, "下载失败");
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
                        } else {
                            // A tap on a running transfer cancels it and stores -2, which shows as
                            // continue. A tap on a stopped transfer stores 0 and restarts it
                            // through handleFile.
                            if (fileManager.isTransfering(immesssage.fileId)) {
                                immesssage.sendStatus = -2;
                                MessageManager.getInstance(ct).saveIMMessage(immesssage);
                                fileManager.cancel(immesssage.fileId);
                            } else {
                                immesssage.sendStatus = 0;
                                MessageManager.getInstance(ct).saveIMMessage(immesssage);
                                handleFile(immesssage, SEND);
                            }
                        }
                    }
                    break;
                }
                case R.id.message_chat_head:
                    // A head tap opens no profile when the sender is the http user.
                    if (!immesssage.senderId.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
                        Intent it = new Intent(ct, DefaultFragmentActivity.class);
                        it.putExtra("fragment", EmpInfoFragment.class.getName());
                        it.putExtra("id", immesssage.senderId);
                        ct.startActivity(it);
                    }
                    break;
                case R.id.message_chat_status:
                    // Only a failed message (-1) reacts. One whose file did not finish restarts
                    // the transfer; one with no file, or with a complete file, is handed to the
                    // activity's reSend.
                    if (-1 == immesssage.sendStatus) {
                        if (-1 != immesssage.fileId) {
                            if (100 != fileManager.getTransPercentage(immesssage.fileId)) {
                                immesssage.sendStatus = 0;
                                handleFile(immesssage, SEND);
                                String type = immesssage.content.optString("type", "IM_txt");
                                // Outgoing messages other than files get the current server time,
                                // lose their server id (-1) and move to the end of the list so
                                // they appear as new; the view then scrolls to the bottom.
                                if (immesssage.sendFlag && !"IM_file".equals(type)) {
                                    immesssage.time = IMMsgCenter.getServerTime();
                                    immesssage.serviceId = -1;
                                    mIMMessage.remove(immesssage);
                                    mIMMessage.add(immesssage);
                                    ct.toBottom();
                                }
                                ChatMsgAdapter.this.notifyDataSetChanged();
                                MessageManager.getInstance(ct).saveIMMessage(immesssage);
                            } else {
                                ct.reSend(immesssage);
                            }
                        } else {
                            ct.reSend(immesssage);
                        }
                    }
                    break;
                case R.id.message_chat_content:
                    String type = jsonContent.optString("type", "IM_txt");
                    // Builds the gallery from every image message in list order and opens it at
                    // the tapped one. For example, image A, then text, then tapped image B gives
                    // paths [A, B] and cur 1. Remote images add their sha value in place of a
                    // path.
                    if ("IM_img".equals(type)) {
                        List<String> imagesPath = new ArrayList<String>();
                        int cur = 0;
                        for (IMMessage msg : mIMMessage) {
                            String type2 = msg.content.optString("type", "IM_txt");
                            if ("IM_img".equals(type2) || "ORIGINAL_IMAGE".equals(type2)) {
                                FileBean bean = fileManager.getFileBeanById(msg.fileId);
                                if (bean != null) {
                                    if (bean.path.startsWith("{")) {
                                        JSONObject json;
                                        try {
                                            json = new JSONObject(bean.path);
                                            imagesPath.add(json.optString("sha"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        imagesPath.add(bean.path);
                                    }
                                    if (msg == immesssage) {
                                        cur = imagesPath.size() - 1;
                                    }
                                }
                            }
                        }
                        Intent intent = new Intent(ct, ImageViewPagerActivity.class);
                        intent.putStringArrayListExtra("path", (ArrayList<String>) imagesPath);
                        intent.putExtra("cur", cur);
                        ct.startActivity(intent);
                    } else if ("IM_audio".equals(type)) {
                        // A second tap on the playing row stops it. Any other tap starts this
                        // message, stopping an earlier one first.
                        if (selectedposition == position && playState == true) {
                            // 停止播放
                            stopPlayClick();
                            selectedposition = 0;
                        } else {
                            // 开始播放
                            curPlayMsg = immesssage;
                            initRecordHanlder();
                            // A "time" value that is not a plain integer is read as a number, or as 1
                            // when it is not one.
                            final int time = jsonContent.optInt("time", 1);
                            // If an animation is still running, the player is stopped and the pool
                            // is replaced, which interrupts the old loop, before 500 sets the idle
                            // frame.
                            if (isPlay) {
                                stopPlay();
                                pool.shutdownNow();
                                pool = Executors.newFixedThreadPool(1);
                                recordHandler.sendEmptyMessage(500);
                            }
                            if (!pool.isShutdown()) {
                                pool.execute(new Runnable() {
                                    public void run() {
                                        try {
                                            // Sends two ticks per second of audio, 500 ms apart.
                                            // For example, time 3 sends 1 to 6 (frames 1, 2, 0, 1,
                                            // 2, 0) over 3 s, then 500 for the idle frame. An
                                            // interrupt from shutdownNow ends the loop early.
                                            for (int i = 1; i <= time * 2; i++) {
                                                Thread.sleep(500);
                                                recordHandler.sendEmptyMessage(i);
                                            }
                                            recordHandler.sendEmptyMessage(500);
                                        } catch (InterruptedException e) {
                                            LogUtil.exception(e);
                                        }
                                    }
                                });
                            }
                            // Playback runs on its own thread because playMusic prepares the
                            // player synchronously.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    FileBean bean = fileManager.getFileBeanById(immesssage.fileId);
                                    if (null != bean) {
                                        playMusic(bean.path);
                                    }
                                }
                            }).start();
                            selectedposition = position;
                        }
                    } else if ("IM_share".equals(type)) {
                        JSONObject shareInfo = jsonContent.optJSONObject("shareInfo");
                        // A share card with no shareInfo only shows an error toast.
                        if (null == shareInfo) {
                            ToastUtil.showToast(ct, "缺少必要的参数");
                        } else {
                            shareMsg(shareInfo);
                        }
                    }
                    break;
            }
            ChatMsgAdapter.this.notifyDataSetChanged();
        }
    }

    // 长按点击事件
    @SuppressLint("NewApi")
    class LongClickListener implements OnLongClickListener {
        IMMessage immesssage;

        public LongClickListener(IMMessage msg) {
            immesssage = msg;
        }

        /**
         * Shows only the items that fit the message. Text gets copy, forward, task and share;
         * images get forward, share and collect; files get forward and collect; voice gets nothing
         * extra. All of these need status 1, and delete is never hidden.
         */
        @Override
        public boolean onLongClick(View paramView) {
            paramView.getLocationInWindow(location);
            View v = popupWindow.getContentView();

            // n starts at 7 and drops by one for each optional item shown. The menu gets n × 12 dp
            // of margin on both sides, so more items make a wider menu. For example, a sent text
            // still within recall time gives n = 7 − 4 − 1 = 2, which is 24 dp margins.
            int n = 7;
            v.findViewById(R.id.llayout_copy).setVisibility(View.GONE);
            v.findViewById(R.id.llayout_relay).setVisibility(View.GONE);
            v.findViewById(R.id.llayout_task).setVisibility(View.GONE);
            v.findViewById(R.id.llayout_share).setVisibility(View.GONE);
            v.findViewById(R.id.llayout_collection).setVisibility(View.GONE);
            v.findViewById(R.id.llayout_recall).setVisibility(View.GONE);

            // 可转发
            String type = immesssage.content.optString("type", "IM_txt");
            if (immesssage.sendStatus == 1) {
                if ("IM_txt".equals(type)) {
                    v.findViewById(R.id.llayout_copy).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.llayout_relay).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.llayout_task).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.llayout_share).setVisibility(View.VISIBLE);
                    n -= 4;
                } else if ("IM_img".equals(type)) {
                    v.findViewById(R.id.llayout_relay).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.llayout_share).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.llayout_collection).setVisibility(View.VISIBLE);
                    n -= 3;
                } else if ("IM_audio".equals(type)) {

                } else if ("IM_file".equals(type)) {
                    v.findViewById(R.id.llayout_relay).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.llayout_collection).setVisibility(View.VISIBLE);
                    n -= 2;
                }

                // Recall is offered only for the user's own sent messages younger than 120000 ms
                // (2 minutes) by server time, and not sent to the http user. For example, a
                // message sent 90 s ago qualifies and one sent 130 s ago does not.
                long t = IMMsgCenter.getServerTime() - immesssage.time;

                if (t > 0 && t < 120000 && immesssage.sendFlag && !immesssage.targetId.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
                    v.findViewById(R.id.llayout_recall).setVisibility(View.VISIBLE);
                    n -= 1;
                }

            }

            View menu = v.findViewById(R.id.llayout_menu);
            View arraw = v.findViewById(R.id.iv_arraw);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) menu.getLayoutParams();
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) arraw.getLayoutParams();

            // The menu and arrow line up on the right for sent messages and on the left for
            // received ones. The rule is also removed, because the popup view is shared between
            // presses.
            if (immesssage.sendFlag) {
                lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                lp1.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp2.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            int margins = n * com.selvono.utils.Util.dip2px(ct, 12);
            lp1.setMargins(margins, 0, margins, 0);
            menu.setLayoutParams(lp1);
            arraw.setLayoutParams(lp2);

            // Places the popup its fixed height above the pressed view, but no higher than 100 px
            // from the window top. x is 0 because the menu spans the full width.
            int y = location[1] - popupWindow.getHeight();
            y = y < 100 ? 100 : y;
            popupWindow.showAtLocation(paramView, Gravity.NO_GRAVITY, 0, y);
            // Recorded after the popup is shown. The method returns false, so the long press is
            // not marked as consumed.
            longClickPosition = mIMMessage.indexOf(immesssage);
            return false;
        }
    };

    /**
     * A clickable text span that starts its stored Intent through AppManager when tapped.
     */
    public class IntentSpan extends ClickableSpan implements ParcelableSpan {

        private Intent mIntent;

        public IntentSpan(Intent mIntent) {
            this.mIntent = mIntent;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes nothing, so a parceled copy carries no Intent.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public int getSpanTypeId() {
            // Returns the fixed span type id 100.
            return 100;
        }

        /**
         * Both Internal methods only delegate to the public ones.
         */
        public int getSpanTypeIdInternal() { return getSpanTypeId(); }

        public void writeToParcelInternal(Parcel dest, int flags) { writeToParcel(dest, flags); }

        @Override
        public void onClick(View widget) {
            AppManager.getAppManager().startActivity(ct, mIntent);
        }

        /**
         * Draws the text in blue without underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(false);
            // A bgColor of 0 is transparent, so the span adds no highlight behind the text.
            ds.bgColor = 0;
        }

    }
}
