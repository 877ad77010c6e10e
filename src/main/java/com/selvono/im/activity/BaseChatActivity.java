/*
 * Runs the chat screen's input bar (text, emoji pages, press-and-hold voice recording and an
 * attachment menu) above an XListView, and passes every outgoing item to the abstract
 * sendMessage(type, payload) with a tag of "IM_txt", "IM_img", "IM_file" or "IM_audio". onCreate
 * inflates the layout and calls initView, which wires the widgets, builds the emoji pager,
 * resolves mUser from the "id" and "type" extras and restores a stored draft; onDestroy broadcasts
 * the draft again when the text has changed. Recording runs through onTouch, startRecord, a
 * one-second Timer and mPollTask, which share isTalking, fileSavePath and timeCount. While
 * isTalking is set, onClick ignores every click and onTouch handles only the talk button.
 */
package com.selvono.im.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.jomoo.imobile.R;

import com.selvono.activity.BaseActivity;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.Base64Str;
import com.selvono.im.util.DateUtil;
import com.selvono.im.util.ExpressionUtil;
import com.selvono.im.util.Expressions;
import com.selvono.utils.FilePathUtils;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.ImageUtil;
import com.selvono.im.util.MediaRecordUtil;
import com.selvono.im.widget.EditTextView;
import com.selvono.im.widget.XListView;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.LogUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click and touch listener for its own views and branches on the view id; subclasses
 * supply sendMessage(String, String) and stopPlayRecord().
 */
public abstract class BaseChatActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Delay in milliseconds between amplitude samples; mPollTask reposts itself with this delay
     * until stopRecord removes it.
     */
    private final static int POLL_INTERVAL = 300;

    protected static final int RECORD_TIMEOUT = 500;
    protected static final int SEND_TIMEOUT = 30000;
    /**
     * Character limit for one text message: longer input is split by sendInParts into chunks of
     * this size, and the text watcher uses it to find a cut point.
     */
    private final static int MAX_INPUT = 500;

    private XListView listView;
    private EditTextView etInput;
    private Button btnTalk, btnSend;

    private RelativeLayout layoutBottom, layoutVoiceBg, layoutVoiceMic;

    /**
     * Set on the timer thread when a recording is stopped and sent automatically at 60 seconds, so
     * that the following ACTION_UP only resets the UI and does not stop or send a second time;
     * ACTION_UP clears it.
     */
    private boolean isRecordCancle;

    private LinearLayout layoutFace, layoutMore, layoutCamera, layoutPic, layoutFile, layoutLoc, layoutMyloc,
            layoutVoice;

    private ImageView ivAddFace, ivMore, ivChange2Talk, ivFacePage1, ivFacePage2, ivFacePage3, ivFacePage4, imageMyLoc,
            imageLoc, imageFile, imagePic, imageCamera;
    private TextView voice_text, voice_timer_text;
    private ViewPager vpFace;
    private int keyboardHeight;
    private ArrayList<GridView> listFaceGridView;
    private int[] expressionImages, expressionImages1, expressionImages2, expressionImages3;//表情图片int地址集
    private String[] expressionImageNames, expressionImageNames1, expressionImageNames2, expressionImageNames3;

    private static final int animationTime = 300;
    private Bitmap bitmap;
    private Editable editable;

    /**
     * True from an accepted ACTION_DOWN on the talk button until ACTION_UP; while true, onClick
     * does nothing and onTouch handles only the talk button.
     */
    private boolean isTalking = false;
    private Timer mTimer = null;
    /**
     * Seconds recorded so far. The Timer thread increments it every second, while the main thread
     * reads it for the mm:ss label and for the duration placed in the audio payload.
     */
    private int timeCount = 0;

    private int screenHeight;
    /**
     * A quarter of the screen height, set in initView. A raw y within this distance of the screen
     * bottom means keep or send; higher means cancel. Example: on a 1920 px screen the value is
     * 480, so y 1600 (320 from the bottom) sends and y 1200 (720 from the bottom) discards.
     */
    private int mBtnRecordHeight;

    /**
     * Tracks whether the emoji panel is open; the face button uses it to choose between opening
     * the panel and going back to the keyboard.
     */
    private boolean isFaceShow = false;
    private boolean first = true;
    private int moved = 0;
    /**
     * Wall-clock time of the press that started the recording; ACTION_UP rejects recordings
     * shorter than 1000 ms measured from it.
     */
    private long mFirstTime;
    public String fileSavePath;//录音文件保存路径
    /**
     * Conversation partner, set by initActionBar; the draft lookup, onDestroy and the action bar's
     * right button read its id and type.
     */
    public User mUser;

    protected RelativeLayout layoutNewMsg;
    private TextView tvNewMsgCount;
    /**
     * Count shown on the new-message badge; the list's scroll-to-bottom callback resets it to
     * zero.
     */
    private int newMsgCount = 0;

    // 定义一个计时器
    private CountDownTimer mCountDownTimer = null;
    /**
     * Runs on the main thread. Each message from the recording Timer only signals a redraw, and
     * the label is formatted from timeCount directly, e.g. 75 gives "01:15". The same handler also
     * runs mPollTask and the menu animation steps.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            voice_timer_text.setText(String.format("%02d:%02d", timeCount / 60, timeCount % 60));
        }
    };

    Handler bottomHandler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void dispatchMessage(Message msg) {
        }
    };
    /**
     * Stops the recording when run; stopRecord removes it from mHandler along with mPollTask.
     */
    private Runnable mSleepTask = new Runnable() {
        public void run() {
            stopRecord();
        }
    };

    /********************************** 测试相关 ***************************************/
    private AsyncTask<Void, Integer, Void> testTask;
    private boolean runTest;
    private int nTest;

    private void startTest() {
        runTest = true;
        testTask = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onProgressUpdate(Integer... values) {
                sendMessage("IM_txt", "KIM-" + values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
    }

    /**
     * Cancels testTask, so it expects startTest to have created that task earlier; onClick calls
     * it when leaving voice mode.
     */
    private void stopTest() {
        runTest = false;
        testTask.cancel(true);
    }

    /**
     * Samples the recorder amplitude, picks a mic image through updateDisplay and schedules itself
     * again, so it keeps running from startRecord until stopRecord removes it.
     */
    private Runnable mPollTask = new Runnable() {
        public void run() {
            double amp = MediaRecordUtil.getIntance().getAmplitude();
            updateDisplay(amp);
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);
        }
    };

    /**
     * recordChecking is true while the probe recording to test.amr runs; recordChecked turns true
     * once that probe is stopped and its file can be opened, and stays true so later switches to
     * voice mode skip the probe.
     */
    private boolean recordChecking = false;
    private boolean recordChecked = false;

    /**
     * Starts a probe recording to test.amr so the app can find out whether recording is allowed.
     * The result is settled by stopRecordCheck() on the next press of the talk button, or when the
     * input goes back to text or the screen closes first.
     */
    private void checkRecord() {
        // Probes only while no probe has yet succeeded; a failed check leaves recordChecked false,
        // so the next switch to voice mode tries again.
        if (!recordChecked) {
            MediaRecordUtil.getIntance().start(FilePathUtils.getIntance(this).getDefaultRecordPath() + "/" + "test.amr");
            recordChecking = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                }
            }, 1000);
        }
    }

    /**
     * Settles the probe: stops the recorder and counts recording as allowed only if test.amr can
     * be opened for reading. ACTION_DOWN calls this before it reads recordChecked, so the first
     * press after switching to voice mode both ends the probe and uses its result.
     */
    private void stopRecordCheck() {
        if (recordChecking) {
            MediaRecordUtil.getIntance().stop();
            recordChecking = false;
            recordChecked = true;
            try {
                // Opening the stream is used only as a check that the probe produced a file; any
                // exception marks the check as failed.
                new FileInputStream(new File(FilePathUtils.getIntance(this).getDefaultRecordPath() + "/" + "test.amr"));
            } catch (Exception e) {
                recordChecked = false;
                LogUtil.exception(e);
            }
        }

    }

    /**
     * Starts a real recording into the default record directory under the given name, resets the
     * mic image, starts amplitude polling, zeroes timeCount and starts a Timer that first fires
     * after 1 s and then every second on a background thread.
     */
    private void startRecord(String name) {
        fileSavePath = FilePathUtils.getIntance(this).getDefaultRecordPath() + "/" + name;
        MediaRecordUtil.getIntance().start(fileSavePath);
        layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking01);
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
        timeCount = 0;
        // 初始化定时器
        if (mTimer != null) {
            // Cancels any earlier timer so that only one counter increments timeCount.
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            public void run() {
                // On the tick that finds 59 (the 60th second) the recording ends on its own: the
                // stop, the UI reset and the send are posted to the main thread because views may
                // not be touched from the Timer thread. The increment below still runs, so
                // timeCount reaches 60 on that tick.
                if (timeCount == 59) {
                    isRecordCancle = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            recordNullity("");
                            stopRecord();
                            btnTalk.setBackgroundResource(R.drawable.btn_bottom_talk);
                            layoutVoice.setVisibility(View.GONE);
                            try {
                                FileInputStream inputStream = new FileInputStream(new File(fileSavePath));
                                byte[] buffer = Base64Str.input2byte(inputStream);
                                buffer = Base64Str.encode(buffer);
                                new String(buffer);
                                // Audio payload is duration seconds, "#", then the file path; this
                                // path always sends 60 as the duration.
                                sendMessage("IM_audio", "60" + "#" + fileSavePath);
                            } catch (Exception e) {
                                LogUtil.exception(e);
                            }
                            // Cancels the timer from inside the posted runnable, so no tick
                            // follows the automatic stop.
                            mTimer.cancel();
                        }
                    });
                }
                // The message carries timeCount only in obj; mHandler ignores it and reads the
                // field when it handles the message.
                Message msg = mHandler.obtainMessage();
                timeCount++;
                msg.obj = timeCount;
                mHandler.sendMessage(msg);
            }
        }, 1000, 1000);
    }

    /********************************** 测试相关 ***************************************/
    private final static int CODE_TAKE_PHOTO = 0;
    /**
     * Request codes that onActivityResult uses to tell the camera, the picture chooser and the
     * file chooser apart.
     */
    private final static int CODE_CHOOSE_PHOTO = 1;
    private final static int CODE_CHOOSE_FILE = 2;

    /**
     * File the camera app writes into, set by createImageFile before the camera starts; it is
     * saved in onSaveInstanceState and restored in onCreate so the result can still be found if
     * the activity is recreated while the camera is open.
     */
    public String mCurrentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.kim_in_out_static, R.anim.kim_in_out_static);
        setContentView(R.layout.kim_activity_base_chat);
        // initView reads the "id" and "type" intent extras through initActionBar, and every later
        // step depends on the mUser it sets.
        initView();
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }

        //**分享的文件消息
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Half a second after creation, reads the "shareFile" extra as a JSON array of
                // file objects and sends each one as its JSON string: as "IM_img" when
                // FilePathUtils.isPicture accepts "." plus its "type" field (e.g. "jpg" is checked
                // as ".jpg"), otherwise as "IM_file". A missing extra or bad JSON throws inside
                // the try and nothing is sent.
                String shareFile = getIntent().getStringExtra("shareFile");
                try {
                    JSONArray arr = new JSONArray(shareFile);
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject fileInfo = arr.optJSONObject(i);
                        String type = "." + fileInfo.optString("type", "");
                        if (FilePathUtils.isPicture(new File(type))) {
                            sendMessage("IM_img", fileInfo.toString());
                        } else {
                            sendMessage("IM_file", fileInfo.toString());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, 500);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @SuppressLint("NewApi")
    private void initView() {

        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The record and cancel zones and the menu slide distance are both derived from this
        // height.
        mBtnRecordHeight = screenHeight / 4;

        listView = (XListView) findViewById(R.id.single_chat_listview);
        listView.setOnTouchListener(this);
        ivMore = (ImageView) findViewById(R.id.base_chat_ic_more);
        etInput = (EditTextView) findViewById(R.id.base_chat_et_msg);
        ivAddFace = (ImageView) findViewById(R.id.base_chat_add_face);
        btnTalk = (Button) findViewById(R.id.base_chat_input_amr);
        ivChange2Talk = (ImageView) findViewById(R.id.base_chat_ic_mic);
        btnSend = (Button) findViewById(R.id.base_chat_btn_send);
        ivMore.setOnClickListener(this);
        ivAddFace.setOnClickListener(this);
        btnTalk.setOnClickListener(this);
        btnTalk.setOnTouchListener(this);
        ivChange2Talk.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        etInput.requestFocus();
        etInput.setOnTouchListener(this);
        // afterTextChanged switches between the send button and the more button only in text mode
        // (talk button hidden): any text shows send, empty text shows more.
        etInput.addTextChangedListener(new TextWatcher() {
            int formatLen;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When an edit reaches past 500 characters, formatLen becomes 500, or the start of
                // an emoji token found from index 491 that begins before 500, so a cut there would
                // not split the 10-character token. Example: a token at 495–504 gives formatLen
                // 495.
                if (start + count > MAX_INPUT) {
                    formatLen = MAX_INPUT;
                    String str = s.toString();
                    int pos = str.indexOf("k_n_d_f", MAX_INPUT - 9);
                    if (pos > 0 && pos < MAX_INPUT && pos + 10 <= str.length()
                            && BaseChatActivity.isFaceImg(str.substring(pos), 10)) {
                        formatLen = pos;
                    }
                } else {
                    formatLen = start + count;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (View.GONE == btnTalk.getVisibility()) {
                    if (s.length() > 0) {
                        btnSend.setVisibility(View.VISIBLE);
                        ivMore.setVisibility(View.GONE);
                    } else {
                        btnSend.setVisibility(View.GONE);
                        ivMore.setVisibility(View.VISIBLE);
                    }
                }
            }

        });

        layoutMore = (LinearLayout) findViewById(R.id.more_layout);
        layoutMore.setOnClickListener(this);
        imageCamera = (ImageView) findViewById(R.id.more_window_camera_image);
        layoutCamera = (LinearLayout) findViewById(R.id.more_window_camera);
        layoutCamera.setOnClickListener(this);
        imagePic = (ImageView) findViewById(R.id.more_window_pic_image);
        layoutPic = (LinearLayout) findViewById(R.id.more_window_pic);
        layoutPic.setOnClickListener(this);
        imageFile = (ImageView) findViewById(R.id.more_window_file_image);
        layoutFile = (LinearLayout) findViewById(R.id.more_window_file);
        layoutFile.setOnClickListener(this);
        imageLoc = (ImageView) findViewById(R.id.more_window_loc_image);
        layoutLoc = (LinearLayout) findViewById(R.id.more_window_loc);
        layoutLoc.setOnClickListener(this);
        imageMyLoc = (ImageView) findViewById(R.id.more_window_my_loc_image);
        layoutMyloc = (LinearLayout) findViewById(R.id.more_window_my_loc);
        layoutMyloc.setOnClickListener(this);

        initFaceView();
        initVoiceView();
        layoutBottom = (RelativeLayout) findViewById(R.id.base_chat_bottom);

        layoutNewMsg = (RelativeLayout) findViewById(R.id.layout_new_msg);
        tvNewMsgCount = (TextView) findViewById(R.id.tv_new_msg);
        newMsgCount = 0;
        layoutNewMsg.setOnClickListener(this);
        // When the list is scrolled to the bottom, the new-message badge is reset and hidden along
        // with the list cover.
        listView.setOnScrollToBottomLister(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message paramMessage) {
                newMsgCount = 0;
                layoutNewMsg.setVisibility(View.GONE);
                findViewById(R.id.list_cover).setVisibility(View.GONE);
                return false;
            }
        });

        // Must run after layoutBottom is assigned, since it may hide that view, and before the
        // draft lookup below, which needs mUser.
        initActionBar();
        Notice notice = NoticeManager.getInstance(ct).getNotice(mUser.id, mUser.type);
        if (notice != null && notice.draft != null) {
            // Matches 10-character tokens from k_n_d_f000 to k_n_d_f099 and k_n_d_f100 to
            // k_n_d_f107; ExpressionUtil turns the tokens in the stored draft back into images.
            String zhengze = "k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]";
            try {
                SpannableString spannableString = ExpressionUtil.getExpressionString(this, notice.draft, zhengze);
                etInput.setText(spannableString);
            } catch (Exception e) {
                LogUtil.exception(e);
            }
            // Puts the cursor at the end of the restored draft.
            etInput.setSelection(notice.draft.length());
        }
    }

    /**
     * Each call adds one to the badge and shows it; the count survives until the list reaches the
     * bottom.
     */
    protected void showNewMsgIcon() {
        newMsgCount++;
        tvNewMsgCount.setText("" + newMsgCount);
        layoutNewMsg.setVisibility(View.VISIBLE);
    }

    private void initVoiceView() {
        layoutVoice = (LinearLayout) findViewById(R.id.voice_layout);
        layoutVoiceBg = (RelativeLayout) findViewById(R.id.voice_bg);
        layoutVoiceMic = (RelativeLayout) findViewById(R.id.voice_mic);
        voice_text = (TextView) findViewById(R.id.voice_text);
        voice_timer_text = (TextView) findViewById(R.id.voice_timer);
    }

    /**
     * Sets up the four emoji pages and their page indicators, with the first indicator focused to
     * match the pager's initial page.
     */
    private void initFaceView() {
        layoutFace = (LinearLayout) findViewById(R.id.base_chat_face);
        layoutFace.setVisibility(View.GONE);
        vpFace = (ViewPager) findViewById(R.id.base_chat_face_viewpager);
        ivFacePage1 = (ImageView) findViewById(R.id.page0_select);
        ivFacePage2 = (ImageView) findViewById(R.id.page1_select);
        ivFacePage3 = (ImageView) findViewById(R.id.page2_select);
        ivFacePage4 = (ImageView) findViewById(R.id.page3_select);

        ivFacePage1.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
        ivFacePage2.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
        ivFacePage3.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
        ivFacePage4.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));

        expressionImages = Expressions.expressionImgs;
        expressionImageNames = Expressions.expressionImgNames;
        expressionImages1 = Expressions.expressionImgs1;
        expressionImageNames1 = Expressions.expressionImgNames1;

        expressionImages2 = Expressions.expressionImgs2;
        expressionImageNames2 = Expressions.expressionImgNames2;

        expressionImages3 = Expressions.expressionImgs3;
        expressionImageNames3 = Expressions.expressionImgNames3;

        // The arguments fill only the first page; initFacePages reads the other three image and
        // name arrays from the fields directly.
        initFacePages(expressionImages, expressionImageNames);
        PagerAdapter mPagerAdapter = pagerFill(listFaceGridView);
        vpFace.setAdapter(mPagerAdapter);
        vpFace.setOnPageChangeListener(new GuidePageChangeListener());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    /**
     * Camera results are scaled and re-saved on a background thread before sending; chooser
     * results are sent as returned, one message per path. A result other than RESULT_OK sends
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CODE_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // Loads the captured photo within ImageUtil.MAX_WIDTH by ImageUtil.MAX_HEIGHT,
                // saves it as a PNG named by DateUtil.CurTime2Str() in the default image
                // directory, and sends that new path as "IM_img" while a progress dialog is shown.
                new AsyncTask<String, Void, String>() {
                    ProgressDialog dlg;

                    @Override
                    protected void onPreExecute() {
                        dlg = ProgressDialog.createDialog(ct, this, false);
                        dlg.show();
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        Bitmap bmp =
                                ImageUtil.getImage(ct, params[0], ImageUtil.MAX_WIDTH,
                                        ImageUtil.MAX_HEIGHT);

                        String newPath =
                                FilePathUtils.getIntance(ct)
                                        .getDefaultImageFilePath()
                                        + "/"
                                        + DateUtil.CurTime2Str() + ".png";
                        ImageUtil.saveImage(ct, newPath, bmp);
                        return newPath;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        dlg.dismiss();
                        sendMessage("IM_img", result);
                        super.onPostExecute(result);
                    }

                }.execute(mCurrentPhotoPath);
            } else {
                // The camera was cancelled, so the empty file reserved by createImageFile is
                // removed.
                ImageUtil.deleteTempFile(mCurrentPhotoPath);
            }
        } else if (requestCode == CODE_CHOOSE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // The image chooser returns its selection under "path"; onClick limits it with
                // maxCount 5.
                List<String> listPhotos = intent.getStringArrayListExtra("path");
                for (String path : listPhotos) {
                    sendMessage("IM_img", path);
                }
            }
        } else if (requestCode == CODE_CHOOSE_FILE) {
            if (resultCode == RESULT_OK) {
                // The file chooser returns its selection under "files"; each path becomes its own
                // "IM_file" message.
                ArrayList<String> files = intent.getStringArrayListExtra("files");
                for (String path : files) {
                    sendMessage("IM_file", path);
                }
            }
        }
    }

    /**
     * createImageFile records mCurrentPhotoPath before the camera starts, which onActivityResult
     * then reads; if the file cannot be created, the camera is not launched.
     */
    private void callPhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile()));
            startActivityForResult(takePictureIntent, CODE_TAKE_PHOTO);
        } catch (IOException e) {
            LogUtil.exception(e);
        }
    }

    private void chooseFile() {
        startActivityForResult(new Intent(ct, FileChooserActivity.class), CODE_CHOOSE_FILE);
    }

    /**
     * Names the file "image_" plus a yyyyMMdd_HHmmss timestamp plus ".jpg" in the album directory,
     * so two captures in the same second get the same name.
     */
    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException {
        // Create an image file name
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = format.format(new Date());
        String imageFileName = "image_" + timeStamp + ".jpg";

        File image = new File(ImageUtil.getAlbumDir(), imageFileName);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Shows the keyboard for the input field, closes the emoji panel and scrolls the list to its
     * last item.
     */
    public void showInput() {
        Message msg = bottomHandler.obtainMessage();
        msg.what = 2;
        msg.arg1 = 1;
        bottomHandler.sendMessage(msg);
        etInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etInput, 0);
        isFaceShow = false;
        layoutFace.setVisibility(View.GONE);
        listView.toBottom();
    }

    /**
     * Builds one GridView per expression set, each with its own click listener bound to that set's
     * image and name arrays, so a cell index picks from the right set. The order of the list is
     * the pager's page order, which the indicator switch in GuidePageChangeListener follows.
     */
    private void initFacePages(int[] expressionImages, String[] expressionImageNames) {
        LayoutInflater inflater = LayoutInflater.from(this);
        listFaceGridView = new ArrayList<GridView>();

        SimpleAdapter simpleAdapter = new SimpleAdapter(ct, initFaceList(expressionImages), R.layout.kim_item_face, new String[] { "image" },
                new int[] { R.id.image });
        GridView gridView = (GridView) inflater.inflate(R.layout.kim_item_face_page, null);
        gridView.setAdapter(simpleAdapter);
        gridView.setOnItemClickListener(new mFaceViewItemlistenner(expressionImages, expressionImageNames));
        listFaceGridView.add(gridView);

        SimpleAdapter simpleAdapter1 = new SimpleAdapter(ct, initFaceList(expressionImages1), R.layout.kim_item_face, new String[] { "image" },
                new int[] { R.id.image });
        GridView gridView1 = (GridView) inflater.inflate(R.layout.kim_item_face_page, null);
        gridView1.setAdapter(simpleAdapter1);
        gridView1.setOnItemClickListener(new mFaceViewItemlistenner(expressionImages1, expressionImageNames1));
        listFaceGridView.add(gridView1);

        SimpleAdapter simpleAdapter2 = new SimpleAdapter(ct, initFaceList(expressionImages2), R.layout.kim_item_face, new String[] { "image" },
                new int[] { R.id.image });
        GridView gridView2 = (GridView) inflater.inflate(R.layout.kim_item_face_page, null);
        gridView2.setAdapter(simpleAdapter2);
        gridView2.setOnItemClickListener(new mFaceViewItemlistenner(expressionImages2, expressionImageNames2));
        listFaceGridView.add(gridView2);

        SimpleAdapter simpleAdapter3 = new SimpleAdapter(ct, initFaceList(expressionImages3), R.layout.kim_item_face, new String[] { "image" },
                new int[] { R.id.image });
        GridView gridView3 = (GridView) inflater.inflate(R.layout.kim_item_face_page, null);
        gridView3.setAdapter(simpleAdapter3);
        gridView3.setOnItemClickListener(new mFaceViewItemlistenner(expressionImages3, expressionImageNames3));
        listFaceGridView.add(gridView3);
    }

    /**
     * Wraps each drawable id in a map under the key "image", which the SimpleAdapter binds to
     * R.id.image in each cell.
     */
    private List<Map<String, Object>> initFaceList(int[] expressionImages) {
        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
        int len = expressionImages.length;
        for (int i = 0; i < len; i++) {
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("image", expressionImages[i]);
            listItems.add(listItem);
        }
        return listItems;
    }

    /**
     * Tells whether the 10 characters just before index start form an emoji token. Example:
     * "hik_n_d_f012" with start 12 takes "k_n_d_f012" and returns true; with fewer than 10
     * characters before start the tail stays empty and the result is false.
     */
    public static boolean isFaceImg(String text, int start) {
        String string = text.substring(0, start);
        String endStr = "";
        if (string.length() > 9) {
            endStr = string.substring(string.length() - 10, string.length());
        }
        Pattern p = Pattern.compile("k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]");
        Matcher m = p.matcher(endStr);
        return m.matches();
    }

    //list<GridView> gridviews 数据源
    private PagerAdapter pagerFill(final List<GridView> gridViews) {
        PagerAdapter mPagerAdapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return gridViews.size();
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(gridViews.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(gridViews.get(position));
                return gridViews.get(position);
            }
        };
        return mPagerAdapter;
    }

    //表情选择监听器
    class mFaceViewItemlistenner implements AdapterView.OnItemClickListener {
        private int[] mImages;
        private String[] mImageNames;

        public mFaceViewItemlistenner(int[] expressionImages, String[] expressionImageNames) {
            this.mImages = expressionImages;
            this.mImageNames = expressionImageNames;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int start = etInput.getSelectionStart();
            editable = etInput.getText();
            // Delete removes a whole token when one ends at the cursor, otherwise one character.
            // Example: with "k_n_d_f012" just before the cursor, all 10 characters go. At cursor 0
            // nothing is deleted.
            if (position == mImages.length - 1 && start > 0) {
                if (isFaceImg(editable.toString(), start)) {
                    editable.delete(start - 10, start);
                } else {
                    editable.delete(start - 1, start);
                }
            } else if (position != mImages.length - 1) {
                bitmap =
                        BitmapFactory.decodeResource(getResources(),
                                mImages[position % mImages.length]);
                ImageSpan imageSpan = new ImageSpan(ct, bitmap);
                // The inserted text is the image name without its first and last characters, and
                // the image span covers all of it, so the field stores the token text while
                // showing the picture.
                SpannableString spannableString =
                        new SpannableString(mImageNames[position].substring(1,
                                mImageNames[position].length() - 1));
                spannableString.setSpan(imageSpan, 0, mImageNames[position].length() - 2,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Inserts at the cursor when it lies inside the text; a cursor at the end, or -1
                // when there is no selection, appends instead.
                if (start >= 0 && start < editable.length()) {
                    editable.insert(start, spannableString);
                } else {
                    editable.append(spannableString);
                }
            }
        }
    }

    //监听滑动
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int arg0) {

        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * Focuses the indicator for the selected page and unfocuses the other three; positions
         * beyond 3 leave the indicators as they are.
         */
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    ivFacePage1.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_focused));
                    ivFacePage2.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_unfocused));
                    ivFacePage3.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_unfocused));
                    ivFacePage4.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_unfocused));
                    break;
                case 1:
                    ivFacePage1.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_unfocused));
                    ivFacePage2.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_focused));
                    ivFacePage3.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_unfocused));
                    ivFacePage4.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_unfocused));
                    break;
                case 2:
                    ivFacePage1.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_unfocused));
                    ivFacePage2.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_unfocused));
                    ivFacePage3.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_focused));
                    ivFacePage4.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_unfocused));
                    break;
                case 3:
                    ivFacePage1.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_unfocused));
                    ivFacePage2.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_unfocused));
                    ivFacePage3.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_unfocused));
                    ivFacePage4.setImageDrawable(getResources().getDrawable(
                            R.drawable.page_focused));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Collapses everything below the input: closes the emoji and more panels, hides the keyboard
     * and resets the face icon.
     */
    public void viewGone() {
        isFaceShow = false;
        layoutFace.setVisibility(View.GONE);
        layoutMore.setVisibility(View.GONE);
        hideInput();
        isFaceShow = false;
        ivAddFace.setImageResource(R.drawable.ic_bottom_face);
        Message msg = bottomHandler.obtainMessage();
        msg.what = 2;
        msg.arg1 = 0;
        bottomHandler.sendMessage(msg);
    }

    /**
     * Nothing is handled while a recording is in progress. Storage mount state is read once per
     * click because only the file entry needs it.
     */
    @Override
    public void onClick(View v) {
        if (!isTalking) {
            boolean isSd = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (R.id.base_chat_ic_more == v.getId()) {
                viewGone();
                // viewGone hides layoutMore first, then the items are hidden by startAnimation and
                // revealed one after another as the panel reappears.
                startAnimation();
                layoutMore.setVisibility(View.VISIBLE);
            } else if (R.id.more_window_camera == v.getId()) {
                viewGone();
                callPhoto();
            } else if (R.id.more_window_pic == v.getId()) {
                viewGone();
                Intent intent = new Intent(ct, ImageChooserActivity.class);
                intent.putExtra("maxCount", 5);
                startActivityForResult(intent, CODE_CHOOSE_PHOTO);
            } else if (R.id.more_window_file == v.getId()) {
                viewGone();
                // The file chooser is opened only when external storage is mounted; otherwise a
                // notice is shown.
                if (isSd) {
                    chooseFile();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.txt_sdcard_mount), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.more_window_loc == v.getId()) {
                viewGone();
                Toast.makeText(this, "此功能暂未开放", Toast.LENGTH_SHORT).show();
            } else if (R.id.more_window_my_loc == v.getId()) {
                viewGone();
                Toast.makeText(this, "此功能暂未开放", Toast.LENGTH_SHORT).show();
            } else if (R.id.more_layout == v.getId()) {
                cancelAnimation();
            } else if (R.id.base_chat_add_face == v.getId()) {
                // Open panel: go back to the keyboard. Closed panel: leave voice mode, hide the
                // keyboard, switch the icon to the writing image and show the panel.
                if (isFaceShow) {
                    showInput();
                    ivAddFace.setImageResource(R.drawable.ic_bottom_face);
                } else {
                    change2Text();
                    hideInput();
                    ivAddFace.setImageResource(R.drawable.ic_bottom_write_big);
                    isFaceShow = true;

                    layoutFace.setVisibility(View.VISIBLE);
                    Message msg = bottomHandler.obtainMessage();
                    msg.what = 2;
                    msg.arg1 = 1;
                    bottomHandler.sendMessage(msg);
                    listView.toBottom();
                }
            }

            else if (R.id.base_chat_ic_mic == v.getId()) {
                // A hidden talk button means text mode: switch to voice and start the recording
                // probe. Otherwise settle the probe and return to text input.
                if (View.GONE == btnTalk.getVisibility()) {
                    startTest();
                    checkRecord();
                    change2Talk();
                    viewGone();
                    isFaceShow = false;
                    layoutFace.setVisibility(View.GONE);

                } else {
                    stopTest();
                    stopRecordCheck();
                    change2Text();
                    showInput();
                }
            } else if (R.id.base_chat_btn_send == v.getId()) {
                // Sends the field's text as one or more messages, then empties the field.
                sendMessage();
                setInputClear();
            } else if (R.id.layout_new_msg == v.getId()) {
                listView.toBottom();
            } else if (R.id.base_chat_input_amr == v.getId()) {
                noTimeCancelRecord();
                deleteRecordFile();
            }
        }
    }

    /**
     * Hides the menu items, then reveals camera at 0 ms, pictures at 150 ms and files at 300 ms,
     * each sliding up from half a screen height and fading in over 300 ms while its icon rotates.
     * The background is disabled until the 150 ms step so it cannot start closing mid-reveal; the
     * location items stay invisible here.
     */
    private void startAnimation() {
        layoutCamera.setVisibility(View.INVISIBLE);
        layoutPic.setVisibility(View.INVISIBLE);
        layoutFile.setVisibility(View.INVISIBLE);
        layoutLoc.setVisibility(View.INVISIBLE);
        layoutMyloc.setVisibility(View.INVISIBLE);
        layoutMore.setEnabled(false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutCamera.setVisibility(View.VISIBLE);
                TranslateAnimation translateAnimaJust =
                        new TranslateAnimation(0, 0, screenHeight / 2, 0);
                AlphaAnimation alphaAnimaJust = new AlphaAnimation(0.1f, 1.0f);
                Animation rotateAnimaJust =
                        AnimationUtils.loadAnimation(ct, R.anim.one_rotate_tip);

                translateAnimaJust.setDuration(animationTime);
                alphaAnimaJust.setDuration(animationTime);
                rotateAnimaJust.setDuration(animationTime);

                AnimationSet animSetCamera = new AnimationSet(true);
                animSetCamera.addAnimation(translateAnimaJust);
                animSetCamera.addAnimation(alphaAnimaJust);
                layoutCamera.startAnimation(animSetCamera);
                imageCamera.startAnimation(rotateAnimaJust);
            }
        }, 0);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutPic.setVisibility(View.VISIBLE);
                layoutMore.setEnabled(true);
                TranslateAnimation translateAnimaJust =
                        new TranslateAnimation(0, 0, screenHeight / 2, 0);
                AlphaAnimation alphaAnimaJust = new AlphaAnimation(0.1f, 1.0f);
                Animation rotateAnimaJust =
                        AnimationUtils.loadAnimation(ct, R.anim.one_rotate_tip);

                translateAnimaJust.setDuration(animationTime);
                alphaAnimaJust.setDuration(animationTime);
                rotateAnimaJust.setDuration(animationTime);

                AnimationSet animSetCamera = new AnimationSet(true);
                animSetCamera.addAnimation(translateAnimaJust);
                animSetCamera.addAnimation(alphaAnimaJust);
                layoutPic.startAnimation(animSetCamera);
                imagePic.startAnimation(rotateAnimaJust);
            }
        }, 150);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutFile.setVisibility(View.VISIBLE);
                layoutMore.setEnabled(true);
                TranslateAnimation translateAnimaJust =
                        new TranslateAnimation(0, 0, screenHeight / 2, 0);
                AlphaAnimation alphaAnimaJust = new AlphaAnimation(0.1f, 1.0f);
                Animation rotateAnimaJust =
                        AnimationUtils.loadAnimation(ct, R.anim.one_rotate_tip);

                translateAnimaJust.setDuration(animationTime);
                alphaAnimaJust.setDuration(animationTime);
                rotateAnimaJust.setDuration(animationTime);

                AnimationSet animSetCamera = new AnimationSet(true);
                animSetCamera.addAnimation(translateAnimaJust);
                animSetCamera.addAnimation(alphaAnimaJust);
                layoutFile.startAnimation(animSetCamera);
                imageFile.startAnimation(rotateAnimaJust);
            }
        }, 300);
    }

    /**
     * Slides pictures down at 450 ms and camera at 600 ms; the camera animation's end re-enables
     * the background and calls viewGone, which hides the whole menu, including the files item,
     * which is not animated out.
     */
    private void cancelAnimation() {
        layoutMore.setEnabled(false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation translateAnimaAga =
                        new TranslateAnimation(0, 0, 0, screenHeight / 2);
                AlphaAnimation alphaAnimaAga = new AlphaAnimation(1.0f, 0.1f);
                Animation rotateAnimaAga = AnimationUtils.loadAnimation(ct, R.anim.one_rotate_tip);

                translateAnimaAga.setDuration(animationTime);
                alphaAnimaAga.setDuration(animationTime);
                rotateAnimaAga.setDuration(animationTime);

                AnimationSet animSetCamera = new AnimationSet(true);
                animSetCamera.addAnimation(translateAnimaAga);
                animSetCamera.addAnimation(alphaAnimaAga);
                layoutCamera.startAnimation(animSetCamera);
                imageCamera.startAnimation(rotateAnimaAga);
                animSetCamera.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        layoutMore.setEnabled(true);
                        layoutCamera.setVisibility(View.INVISIBLE);
                        viewGone();
                    }
                });
            }
        }, 600);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation translateAnimaAga =
                        new TranslateAnimation(0, 0, 0, screenHeight / 2);
                AlphaAnimation alphaAnimaAga = new AlphaAnimation(1.0f, 0.1f);
                Animation rotateAnimaAga = AnimationUtils.loadAnimation(ct, R.anim.one_rotate_tip);

                translateAnimaAga.setDuration(animationTime);
                alphaAnimaAga.setDuration(animationTime);
                rotateAnimaAga.setDuration(animationTime);

                AnimationSet animSetCamera = new AnimationSet(true);
                animSetCamera.addAnimation(translateAnimaAga);
                animSetCamera.addAnimation(alphaAnimaAga);

                layoutPic.startAnimation(animSetCamera);
                imagePic.startAnimation(rotateAnimaAga);
                animSetCamera.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        layoutPic.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }, 450);
    }

    /**
     * Text mode: the input field replaces the talk button, and send or more is shown by the same
     * rule as the text watcher.
     */
    private void change2Text() {
        etInput.setVisibility(View.VISIBLE);
        btnTalk.setVisibility(View.GONE);
        if (etInput.getText().length() > 0) {
            btnSend.setVisibility(View.VISIBLE);
            ivMore.setVisibility(View.GONE);
        } else {
            btnSend.setVisibility(View.GONE);
            ivMore.setVisibility(View.VISIBLE);
        }
        ivChange2Talk.setImageResource(R.drawable.ic_bottom_mic);
    }

    /**
     * Voice mode: the talk button replaces the input field and send, and the mode button shows the
     * writing icon for the way back.
     */
    private void change2Talk() {
        etInput.setVisibility(View.GONE);
        btnTalk.setVisibility(View.VISIBLE);
        btnSend.setVisibility(View.GONE);
        ivChange2Talk.setVisibility(View.VISIBLE);
        ivChange2Talk.setImageResource(R.drawable.ic_bottom_write_big);
    }

    /**
     * Type 0 loads a single user and type 1 or 2 builds a User from the group, with "????" when
     * the group is unknown; any other type loads the user, hides the bottom input bar and hides
     * the right button. An id equal to the sync center's HTTP user replaces the title and hides
     * the right button.
     */
    protected void initActionBar() {
        ActionBar bar = (ActionBar) findViewById(R.id.im_actionbar);
        String id = getIntent().getStringExtra("id");
        int type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            mUser = UserManager.getInstance(this).getUserById(id);
            bar.setRightImage(R.drawable.ic_navbar_onechat);
        } else if (1 == type || 2 == type) {
            Group g = GroupManager.getInstance(ct).getGroup(id);
            mUser =
                    new User(id, g != null ? g.name : "????", type, "");
            bar.setRightImage(R.drawable.ic_navbar_gourdchat);
        } else {//公告不显示"工"
            bar.setRightGongOrVisibility(View.GONE);
            mUser = UserManager.getInstance(this).getUserById(id);
            layoutBottom.setVisibility(View.GONE);
        }
        bar.setTitle(mUser.getName());
        if (id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
            bar.setTitle("文件助手");
            bar.setRightGongOrVisibility(View.GONE);
        }
        bar.setRightListenner(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The right button opens the conversation's info screen with the same id and type
                // that built mUser.
                Intent it = new Intent(ct, GroupInfoActivity.class);
                it.putExtra("id", mUser.id);
                it.putExtra("type", mUser.type);
                startActivity(it);
            }
        });
    }

    /**
     * Recording look: normal background and the release-to-stop text on the button.
     */
    private void recordIng() {
        voice_text.setText(getResources().getString(R.string.voice_recor));
        layoutVoiceBg.setBackgroundResource(R.drawable.bg_con_talking);
        btnTalk.setText(getResources().getString(R.string.txt_up_stop));
    }

    /**
     * Cancel look, shown while the finger sits above the bottom quarter of the screen.
     */
    private void recordCancel() {
        voice_text.setText(getResources().getString(R.string.voice_recor_cancel));
        layoutVoiceBg.setBackgroundResource(R.drawable.bg_con_talking_delete);
        layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking_delete01);
        btnTalk.setText(getResources().getString(R.string.voice_recor_cancel));
    }

    /**
     * Error look for a rejected or ended recording; the text is the given string, which the
     * 60-second path passes as empty.
     */
    private void recordNullity(String recordTypeStr) {
        layoutVoiceBg.setBackgroundResource(R.drawable.bg_con_talking_delete);
        layoutVoiceMic.setBackgroundResource(R.drawable.voice_to_short);
        voice_text.setText(recordTypeStr);
    }

    /**
     * While recording, every view except the talk button has its touches consumed. Touching the
     * input field shows the keyboard and returns false so the field still places the cursor;
     * touching the list sets normal transcript mode and collapses the panels.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean isSd = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!isTalking || v.getId() == R.id.base_chat_input_amr) {
            if (v.getId() == R.id.base_chat_et_msg) {
                ivAddFace.setImageResource(R.drawable.ic_bottom_face);
                showInput();

                return false;
            } else if (v.getId() == R.id.single_chat_listview) {
                listView.setTranscriptMode(listView.TRANSCRIPT_MODE_NORMAL);
                viewGone();
            } else if (v.getId() == R.id.base_chat_input_amr) {
                float y = event.getRawY();
                // A press is accepted only with mounted storage and a successful probe.
                // fileSavePath is cleared first so that MOVE events ignore a press that never
                // started a recording, and stopPlayRecord stops any playback before recording
                // begins.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!isSd) {
                        Toast.makeText(this, getResources().getString(R.string.txt_sdcard_mount), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    stopRecordCheck();
                    stopPlayRecord();
                    if (recordChecked) {
                        fileSavePath = "";
                        isTalking = true;
                        mFirstTime = System.currentTimeMillis();
                        // The file name is the current time in milliseconds plus ".amr", so each
                        // press records into a new file.
                        startRecord(System.currentTimeMillis() + ".amr");
                        voice_timer_text.setText(String.format("%02d:%02d", 0, 0));
                        btnTalk.setBackgroundResource(R.drawable.btn_bottom_talking);
                        layoutVoice.setVisibility(View.VISIBLE);
                        recordIng();
                    } else {
                        Toast.makeText(ct, "请允许录音操作", Toast.LENGTH_SHORT).show();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) { // 如果滑动中
                    if (!isSd) {
                        return true;
                    }
                    // Moves only switch between the recording and cancel looks by finger height;
                    // the decision itself is made on ACTION_UP.
                    if (!isTalking) {
                        return false;
                    }
                    if (fileSavePath == null || "".equals(fileSavePath)) {
                        return false;
                    }

                    if (screenHeight - y < mBtnRecordHeight) {
                        recordIng();
                    } else {
                        recordCancel();
                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Ends the press: cancels the timer so timeCount stops and resets the button
                    // and overlay before deciding what happens to the file.
                    if (isSd) {
                        if (isTalking) {
                            if (mTimer != null) {
                                mTimer.cancel();
                            }
                            isTalking = false;
                            btnTalk.setBackgroundResource(R.drawable.btn_bottom_talk);
                            btnTalk.setText(getResources().getString(R.string.down_record));
                            layoutVoice.setVisibility(View.GONE);

                            // The timer already stopped and sent this recording at 60 seconds, so
                            // only the flag is reset.
                            if (isRecordCancle) {
                                isRecordCancle = false;
                                return true;
                            } else {
                                stopRecord();

                                // Too short if under 1000 ms of wall time or before the first
                                // timer tick. Example: release after 900 ms shows the notice and
                                // deletes the file.
                                if (System.currentTimeMillis() - mFirstTime < 1000 || timeCount < 1) {
                                    noTimeCancelRecord();
                                    deleteRecordFile();
                                    return true;
                                }
                                // Release in the bottom quarter sends "timeCount#path", e.g. a
                                // 7-second recording gives "7#" plus the path; a release higher up
                                // deletes the file.
                                if (screenHeight - y < mBtnRecordHeight) {
                                    try {
                                        bitmap =
                                                BitmapFactory
                                                        .decodeResource(getResources(),
                                                                R.drawable.ic_playvoice_me);
                                        FileInputStream inputStream =
                                                new FileInputStream(new File(fileSavePath));
                                        byte[] buffer = Base64Str.input2byte(inputStream);
                                        buffer = Base64Str.encode(buffer);
                                        new String(buffer);

                                        sendMessage("IM_audio", timeCount + "#" + fileSavePath);
                                    } catch (Exception e) {
                                        LogUtil.exception(e);
                                    }
                                } else {
                                    deleteRecordFile();
                                }
                            }
                        }

                    }
                    // Every ACTION_UP on the talk button is consumed, whatever happened to the
                    // recording.
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Shows the error overlay with 00:00 for 500 ms, then restores the button and hides the
     * overlay.
     */
    private void noTimeCancelRecord() {
        btnTalk.setBackgroundResource(R.drawable.btn_bottom_talking);
        voice_timer_text.setText(String.format("%02d:%02d", 0, 0));
        recordNullity(getResources().getString(R.string.voice_recor_error));
        layoutVoice.setVisibility(View.VISIBLE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnTalk.setBackgroundResource(R.drawable.btn_bottom_talk);
                layoutVoice.setVisibility(View.GONE);
            }
        }, 500);

    }

    /**
     * Does nothing for a null or empty path or a missing file; an exception is only logged.
     */
    private void deleteRecordFile() {
        try {
            if (fileSavePath != null && !"".equals(fileSavePath)) {
                File file = new File(fileSavePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            LogUtil.exception(e);
        }

    }

    /**
     * Maps the integer part of the amplitude to five mic images: 0–1, 2–4, 5–7, 8–10, and
     * everything else, including negatives. Example: 6.8 truncates to 6 and shows the third image.
     */
    private void updateDisplay(double signalEMA) {
        switch ((int) signalEMA) {
            case 0:
            case 1:
                layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking01);
                break;
            case 2:
            case 3:
            case 4:
                layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking02);
                break;
            case 5:
            case 6:
            case 7:
                layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking03);
                break;
            case 8:
            case 9:
            case 10:
                layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking04);
                break;
            default:
                layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking05);
                break;
        }
    }

    /**
     * Stops polling and the recorder and resets the talk button and overlay; it leaves mTimer
     * alone, so each caller cancels the timer itself.
     */
    private void stopRecord() {
        btnTalk.setBackgroundResource(R.drawable.btn_bottom_talk);
        btnTalk.setText(getResources().getString(R.string.down_record));
        layoutVoice.setVisibility(View.GONE);
        layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking01);
        mHandler.removeCallbacks(mSleepTask);
        mHandler.removeCallbacks(mPollTask);
        MediaRecordUtil.getIntance().stop();
    }

    /**
     * Ignores a fast double click, refuses empty text with a notice, and sends text over 500
     * characters in parts after telling the user.
     */
    private void sendMessage() {
        if (!CommonUtils.isFastDoubleClick()) {
            String content = etInput.getText().toString();
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(ct, getResources().getString(R.string.txt_not_send_empty_msg), Toast.LENGTH_LONG).show();
                return;
            } else if (content.length() > MAX_INPUT) {
                Toast.makeText(this, "发送消息内容超长，已分条发送。", Toast.LENGTH_LONG).show();
                sendInParts(content);
            } else {
                sendMessage("IM_txt", content);
            }

        }

    }

    /**
     * Sends 500-character chunks by recursion until the rest fits. Example: 1234 characters go out
     * as 500, 500 and 234.
     */
    private void sendInParts(String content) {
        if (content.length() > MAX_INPUT) {
            sendMessage("IM_txt", content.substring(0, MAX_INPUT));
            sendInParts(content.substring(MAX_INPUT, content.length()));
        } else {
            sendMessage("IM_txt", content);
        }
    }

    public void setInputClear() {
        etInput.setText("");
    }

    /**
     * Back first closes the emoji panel, or the more menu with its animation, and then returns
     * without passing the key to super; otherwise the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (layoutFace.getVisibility() == View.VISIBLE) {
                viewGone();
                return flag;
            } else if (layoutMore.getVisibility() == View.VISIBLE) {
                cancelAnimation();
                return flag;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Payloads by tag: "IM_txt" the text, "IM_img" a path or a shared file's JSON string,
     * "IM_file" a path or JSON string, "IM_audio" seconds, "#" and the file path.
     */
    public abstract void sendMessage(String sendType, String msg);

    /**
     * Called on each accepted press of the talk button before a new recording starts.
     */
    public abstract void stopPlayRecord();

    /**
     * Stops any probe still running, hides the keyboard and compares the field's plain text, with
     * emoji kept as tokens, against the stored draft. A change is broadcast as ACTION_SAVE_DRAFT
     * with id, draft, type and name. Example: stored draft "hi" and an empty field broadcast an
     * empty draft; no stored notice and empty text broadcasts nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRecordCheck();
        hideInput();
        String text = etInput.getText().toString();
        Notice notice = NoticeManager.getInstance(ct).getNotice(mUser.id, mUser.type);
        if ((notice == null && text.length() > 0) || (notice != null && ((notice.draft == null && text.length() > 0) || !text.equals(notice.draft)))) {
            Intent it = new Intent(IMPubConstant.ACTION_SAVE_DRAFT);
            it.putExtra("id", mUser.id);
            it.putExtra("draft", text);
            it.putExtra("type", mUser.type);
            it.putExtra("name", mUser.getName());
            sendBroadcast(it);
        }
    }
}
