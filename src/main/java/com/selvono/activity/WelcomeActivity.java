/*
 * Shows a themed splash screen for two seconds and then opens either the main screen or the login
 * screen. onCreate turns on user collection only while the firstRun preference is still true,
 * unpacks the bundled skins when they are missing, and then starts the timer. When the timer
 * finishes and LoginUtil.isLogin is set, it logs in again with the saved name and password. A
 * successful login clears the app's activities and opens MainFragmentActivity; a failed login, or
 * no saved login, opens LoginActivity.
 */
package com.selvono.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.ThemeDao;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.utils.AppManager;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.LoginUtil;
import com.selvono.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WelcomeActivity extends Activity {

    private Context ct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ct = this;
        AppContext.isKilled = false;
        if(PreferenceUtils.getInstance().getBoolean("firstRun", true)){
            UserCollection.enable(ct, "YOUR_USER_COLLECTION_APP_ID", Util.getDevId(ct), "msgsvr.example:20000/mxm");
            PreferenceUtils.getInstance().putBoolean("firstRun", false);
        }
        setUI();
        mCountDownTimer.start();
    }

    /**
     * The interval equals the total time, so onTick does nothing and onFinish fires once after
     * 2000 ms; setting the field to null there tells onDestroy there is nothing left to cancel.
     */
    private CountDownTimer mCountDownTimer = new  CountDownTimer(2000, 2000) {
        @Override
        public void onFinish() {
            mCountDownTimer = null;
            if (LoginUtil.isLogin) {
                String name = PreferenceUtils.getInstance().getString("save_name","");
                String pwd = PreferenceUtils.getInstance().getString("save_pwd","");

                new LoginUtil(ct).login(name, pwd, new LoginUtil.LoginResult() {
                    @Override
                    public void success() {
                        AppManager.getAppManager().AppExit(ct,false);
                        AppManager.getAppManager().startActivity(ct,new Intent(ct, MainFragmentActivity.class));
                    }

                    @Override
                    public void fail(String errCode, String msg) {
                        AppManager.getAppManager().startActivity(ct,new Intent(ct,  LoginActivity.class));
                    }
                });
            } else {
                AppManager.getAppManager().startActivity(ct,new Intent(ct,  LoginActivity.class));
            }
            finish();
        }
        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    @TargetApi(16)
    private void setUI() {
        // Only the unpacked skin_0 directory is checked; when it is missing, both skins are copied
        // out of assets and unzipped, and an IOException skips the remaining steps.
        if (!new File(FilePathUtils.getDefaultUnzipFile() + "/skin_0/").exists()) {
            try {
                copyToSD("skin_0.zip", FilePathUtils.getDefaultFilePath() + "/skin_0.zip");
                Util.unZipResourcePackage(new File(FilePathUtils.getDefaultFilePath() + "/skin_0.zip"), FilePathUtils.getDefaultUnzipFile() + "/skin_0/");

                copyToSD("skin_1.zip", FilePathUtils.getDefaultFilePath() + "/skin_1.zip");
                Util.unZipResourcePackage(new File(FilePathUtils.getDefaultFilePath() + "/skin_1.zip"), FilePathUtils.getDefaultUnzipFile() + "/skin_1/");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ImageView bg = (ImageView) findViewById(R.id.iv_bg);
        // The background is loaded from welcome.png inside the current theme's directory path.
        Drawable d = Drawable.createFromPath(new ThemeDao(ct).getCurTheme() + "welcome.png");
        bg.setBackground(d);
    }

    /**
     * Copies an asset to the given file path in 1 KB chunks; read returns -1 at the end of the
     * stream, which ends the loop.
     */
    private void copyToSD(String zip, String strOutFileName) throws IOException {
        OutputStream myOutput = new FileOutputStream(strOutFileName);
        InputStream myInput = ct.getAssets().open(zip);
        byte[] buffer = new byte[1024];
        int length = myInput.read(buffer);
        while (length > 0) {
            myOutput.write(buffer, 0, length);
            length = myInput.read(buffer);
        }
        myOutput.flush();
        myInput.close();
        myOutput.close();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Stops a pending timer, so a splash screen closed early does not start navigation.
        if (mCountDownTimer != null) { mCountDownTimer.cancel(); }
    }
}
