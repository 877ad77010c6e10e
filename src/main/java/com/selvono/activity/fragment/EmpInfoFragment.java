/*
 * Shows one employee's profile. When the profile belongs to the signed-in account, it also lets
 * the user edit the head image, mobile number and signature. onActivityCreated takes the user id
 * from the launching intent, or falls back to the MsgSyncCenter HTTP user, and looks that user up
 * locally. It then wires views and clicks, registers a receiver for the new-version broadcast and
 * refreshes the profile from the server. Edits go through startActivityForResult: head images pass
 * through the camera or ImageChooserActivity and then a square crop, while phone and signature
 * come back from InputActivity. onActivityResult routes each result to update, which posts one
 * field and refreshes the local user and views once the server accepts it.
 */
package com.selvono.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.activity.DefaultFragmentActivity;
import com.selvono.activity.InputActivity;
import com.selvono.data.DataCache;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.ImageChooserActivity;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.ImageUtil;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.AlertDialogEx;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class EmpInfoFragment extends Fragment implements View.OnClickListener {

    private ImageView ivHead;
    private TextView tvName;
    private TextView tvCode;
    private TextView tvDept;
    private TextView tvJob;
    private TextView tvTelphone;
    private TextView tvPhone;
    private TextView tvMail;
    private TextView tvSign;

    /**
     * Loaded in onActivityCreated and changed in place by the server callbacks in loadData and
     * update, which then save it through UserManager and redraw it with fillData.
     */
    private User user;
    /**
     * True only when the shown user's id equals the MsgSyncCenter HTTP user. It decides which rows
     * are clickable and whether a click edits or contacts, so it must be set before initView runs.
     */
    private boolean isMe;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each value
     * must stay distinct.
     */
    private final static int CODE_CHOOSE_PHOTO = 1;
    private final static int CODE_TAKE_PHOTO = 0;
    private final static int CODE_ZOOM = 2;
    private final static int CODE_PHONE = 3;
    private final static int CODE_SIGN = 4;

    /**
     * Set by createImageFile before the camera launches, kept in the saved state, and read back
     * when the camera result arrives.
     */
    private String mCurrentPhotoPath;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.fragment_emp_info, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Restores the pending camera file path, so a CODE_TAKE_PHOTO result that arrives after
    	// the fragment is recreated can still find the photo.
    	if (savedInstanceState != null) {
    		mCurrentPhotoPath = savedInstanceState.getString("photoPath");
    	}
    	
    	Util.setTranslucentStatus(getActivity(), Color.parseColor("#1cacfd"));
    	
        // An intent without an "id" extra means the signed-in user's own profile.
        String id = getActivity().getIntent().getStringExtra("id");
        if (id == null) {
            id = MsgSyncCenter.getInstance(getActivity()).getHttpUser();
        }
        user = UserManager.getInstance(getActivity()).getUserById(id);

        // The comparison also runs when the id came from the intent, so opening one's own id from
        // another screen still enables editing.
        if (user.id.equals(MsgSyncCenter.getInstance(getActivity()).getHttpUser())) {
            isMe = true;
        }
        // Order matters: initView reads isMe and fillData needs user. loadData later overwrites
        // these locally cached values with the server copy.
        initView();
        initReceiver();
        loadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may outlive this screen's process; its photo path comes back with the state.
        outState.putString("photoPath", mCurrentPhotoPath);
    }

    /**
     * Views are found through the host activity rather than the fragment's own view, so this only
     * works once the inflated layout is attached, which is why it runs from onActivityCreated.
     * fillData runs right after lookup so cached values appear before the network refresh.
     */
    private void initView() {
        ivHead = (ImageView) getActivity().findViewById(R.id.iv_head);
        tvName = (TextView) getActivity().findViewById(R.id.tv_name);
        tvCode = (TextView) getActivity().findViewById(R.id.tv_code);
        tvDept = (TextView) getActivity().findViewById(R.id.tv_dept);
        tvJob = (TextView) getActivity().findViewById(R.id.tv_job);
        tvTelphone = (TextView) getActivity().findViewById(R.id.tv_telphone);
        tvPhone = (TextView) getActivity().findViewById(R.id.tv_phone);
        tvMail = (TextView) getActivity().findViewById(R.id.tv_mail);
        tvSign = (TextView) getActivity().findViewById(R.id.tv_sign);

        fillData();

        // The new-version marker shows for any cached update_url other than the empty string, a
        // missing entry included; the receiver below can also reveal it later.
        if (!("".equals(DataCache.getInstance().get("update_url")))) {
            getActivity().findViewById(R.id.new_iv).setVisibility(View.VISIBLE);
        }

        // On one's own profile, the head image, signature and phone rows open editors and the
        // settings row appears, while the send-message button is hidden.
        if (isMe) {
            ivHead.setOnClickListener(this);
            getActivity().findViewById(R.id.rlayout_sign).setOnClickListener(this);
            getActivity().findViewById(R.id.llayout_phone).setOnClickListener(this);
            getActivity().findViewById(R.id.llayout_set).setOnClickListener(this);

            getActivity().findViewById(R.id.iv_sign).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.llayout_set).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.btn_send_msg).setVisibility(View.GONE);
        } else {
            // For other users, the telephone, phone and mail rows contact the person and the
            // send-message button opens a chat; the signature row gets no listener and settings is
            // hidden.
            getActivity().findViewById(R.id.llayout_telephone).setOnClickListener(this);
            getActivity().findViewById(R.id.llayout_phone).setOnClickListener(this);
            getActivity().findViewById(R.id.llayout_mail).setOnClickListener(this);
            getActivity().findViewById(R.id.btn_send_msg).setOnClickListener(this);

            getActivity().findViewById(R.id.iv_sign).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.llayout_set).setVisibility(View.GONE);
            getActivity().findViewById(R.id.btn_send_msg).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the current user fields into the views. The head image URL is the app host string
     * followed directly by user.imgUrl, with ic_emp used as the placeholder.
     */
    private void fillData() {
        ImageUtil.setImage(ivHead, AppContext.getInstance().getAppHost() + user.imgUrl,
                R.drawable.ic_emp, ImageUtil.IMAGE_TYPE.ME_HEAD);
        tvName.setText(user.getName());
        tvCode.setText(user.code);
        tvDept.setText(user.dept);
        tvJob.setText(user.job);
        tvTelphone.setText(user.telPhone);
        tvPhone.setText(user.phone);
        tvMail.setText(user.mail);
        tvSign.setText(user.sign);
    }

    /**
     * Each branch rechecks isMe even though initView registers only the matching listeners,
     * because the same llayout_phone id edits the number on one's own profile and dials it on
     * others.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_head:
                // Item 0 of the dialog starts the camera, and any other item opens
                // ImageChooserActivity limited to one picture. Both paths end in onActivityResult
                // and then in the crop.
                new AlertDialogEx.Builder(getActivity())
                        .setTitle("请选择")
                        .setItems(new String[] {
                                "拍照", "从相册选择"
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        callPhoto();
                                        break;
                                    default:
                                        Intent intent = new Intent(getActivity(), ImageChooserActivity.class);
                                        intent.putExtra("maxCount", 1);
                                        startActivityForResult(intent, CODE_CHOOSE_PHOTO);
                                        break;
                                }
                            }
                        }).setNegativeButton("取消", null).show();
                break;
            case R.id.rlayout_sign:
                if (isMe) {
                    // Opens the signature editor with "single" set to false, a max extra of 50 and
                    // the current signature prefilled; the edited text returns under "result" for
                    // CODE_SIGN.
                    startActivityForResult(
                            new Intent(getActivity(), InputActivity.class)
                                    .putExtra("title", "签名").putExtra("single", false)
                                    .putExtra("max", 50).putExtra("data", user.sign),
                            CODE_SIGN);
                }
                break;
            case R.id.llayout_telephone:
                if (!isMe) {
                    Util.goCallPhone(getActivity(), user.telPhone);
                }
                break;
            case R.id.llayout_phone:
                if (isMe) {
                    // Opens the mobile-number editor with a max extra of 11 and the current number
                    // prefilled; the result returns for CODE_PHONE.
                    startActivityForResult(
                            new Intent(getActivity(), InputActivity.class)
                                    .putExtra("title", "移动电话").putExtra("max", 11)
                                    .putExtra("data", user.phone), CODE_PHONE);
                } else {
                    Util.goCallPhone(getActivity(), user.phone);
                }
                break;
            case R.id.llayout_mail:
                if (!isMe) {
                    Util.openEmail(getActivity(), user.mail);
                }
                break;
            case R.id.btn_send_msg:
                // The chat receives the user id with type 0. CLEAR_TOP makes an existing
                // ChatActivity in the task come back to the top, dropping any activities above it.
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("id", user.id);
                intent.putExtra("type", 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.llayout_set:
                // Settings open as SettingFragment inside DefaultFragmentActivity, which is told
                // the fragment's class name.
                Intent it = new Intent(getActivity(), DefaultFragmentActivity.class);
                it.putExtra("fragment", SettingFragment.class.getName());
                startActivity(it);
                break;
        }
    }

    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = sdf.format(new Date());
        String imageFileName = "image_" + timeStamp + ".jpg";
        File image = new File(ImageUtil.getAlbumDir(), imageFileName);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Asks the camera app to write the full image into the file from createImageFile. If
     * createImageFile throws, the camera never starts and the error is only logged.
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

    /**
     * Requests a square crop through the CROP intent with a 1:1 aspect and an output of size by
     * size pixels, e.g. 150 gives 150x150. Because return-data is true, the bitmap comes back
     * inline in the result extras under "data".
     */
    private void startPhotoZoom(Uri uri, int size) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("return-data", true);

        startActivityForResult(intent, CODE_ZOOM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so a dismissed editor, chooser or crop leaves
        // the profile unchanged.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case CODE_TAKE_PHOTO:
                    // The camera wrote to mCurrentPhotoPath, which may have been restored from
                    // saved state, and that file is cropped to 150 pixels.
                    startPhotoZoom(Uri.fromFile(new File(mCurrentPhotoPath)), 150);
                    break;
                case CODE_CHOOSE_PHOTO:
                    // The chooser returns its paths under "path"; with maxCount 1, only the first
                    // entry is used.
                    List<String> listPhotos = data.getStringArrayListExtra("path");
                    startPhotoZoom(Uri.fromFile(new File(listPhotos.get(0))), 150);
                    break;
                case CODE_ZOOM:
                    // The cropped bitmap is turned into a string by ImageUtil.convertIconToString
                    // and sent as imageAddress. A result without extras sends nothing.
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        update("imageAddress", ImageUtil.convertIconToString((Bitmap) bundle
                                .getParcelable("data")));
                    }
                    break;
                case CODE_PHONE:
                    // InputActivity returns the edited text as "result". It is sent unchanged, and
                    // the field name tells update which user field to change on success.
                    update("phone", data.getStringExtra("result"));
                    break;
                case CODE_SIGN:
                    update("signature", data.getStringExtra("result"));
                    break;
            }
        }
    }

    /**
     * Only reveals the new-version marker; nothing here hides it again.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PubConstant.SHOW_UPDATA_SOFT.equals(action)) {
                getActivity().findViewById(R.id.new_iv).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Registered on the host activity, so onDestroy unregisters it from that same activity.
     */
    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PubConstant.SHOW_UPDATA_SOFT);
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Appends the user id to the request URL and fetches the profile. On a response with "detail",
     * every displayed field is overwritten, with missing keys becoming empty strings through
     * optString, and the user is saved and redrawn. Failures are ignored and keep the cached
     * values.
     */
    private void loadData() {
        RequestConfig.LoadEmpInfo req = new RequestConfig.LoadEmpInfo();
        req.url += user.id;

        RequestTask task = new RequestTask(getActivity(), new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject jsonObject) {
                JSONObject detail = jsonObject.optJSONObject("detail");
                if (detail != null) {
                    user.setName(detail.optString("userName"));
                    user.code = detail.optString("loginName");
                    user.imgUrl = detail.optString("imageAddress");
                    user.job = detail.optString("userOtherInfo_1");
                    user.dept = detail.optString("orgName");
                    user.telPhone = detail.optString("telephone");
                    user.phone = detail.optString("phone");
                    user.mail = detail.optString("email");
                    user.sign = detail.optString("signature");

                    // Drops the cached head image for the new URL before fillData draws it, so the
                    // image is loaded again rather than shown from that cache entry.
                    UserManager.getInstance(getActivity()).saveUser(user);
                    ImageUtil.remove(getActivity(), AppContext.getInstance().getAppHost()
                            + user.imgUrl, ImageUtil.IMAGE_TYPE.ME_HEAD);

                    fillData();
                }
            }

            @Override
            public void responseException(String errorMessage) {

            }
        }, false, "", "");
        task.execute(req);
    }

    /**
     * Sends one field and its value plus the user id; the local user changes only after the server
     * accepts it.
     */
    private void update(final String field, final String value) {
        RequestTask task;
        RequestConfig.UpdateEmpInfo req = new RequestConfig.UpdateEmpInfo();
        req.param.put("id", user.id);
        req.param.put(field, value);

        task = new RequestTask(getActivity(), new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject jsonObject) {
                // Phone and signature take the value that was sent, while an image upload takes
                // the server's returned "detail" string as the new relative image URL and drops
                // that URL's cached image.
                if ("phone".equals(field)) {
                    user.phone = value;
                } else if ("signature".equals(field)) {
                    user.sign = value;
                } else if ("imageAddress".equals(field)) {
                    user.imgUrl = jsonObject.optString("detail");
                    ImageUtil.remove(getActivity(), AppContext.getInstance().getAppHost()
                            + user.imgUrl, ImageUtil.IMAGE_TYPE.ME_HEAD);
                }
                UserManager.getInstance(getActivity()).saveUser(user);

                fillData();
            }

            @Override
            public void responseException(String errorMessage) {
                // On failure the server message is toasted and the local user stays unchanged.
                ToastUtil.showToast(getActivity(), errorMessage);
            }
        }, true, "", "");
        task.execute(req);
    }

}
