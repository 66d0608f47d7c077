/*
 * Asks for storage, record audio and overlay permissions and moves on to MainActivity once they
 * are in place. onCreate starts a chained request through Permissions4M, and the results come back
 * to onPermissionGranted, onPermissionDenied and showPermissionRationale via the permissions
 * proxy, which also starts the next request in the chain. Grants set three flags that drive the
 * row icons, and the flags plus the overlay check decide when MainActivity opens: either at once
 * on an overlay grant, or three seconds after onResume. Tapping a row asks for that one permission
 * again, and the OK button leaves without checking anything.
 */
package com.solvonex.translator.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bestgo.adsplugin.ads.AdManager;
import com.joker.api.Permissions4M;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.ui.LockScreenManager;

public class PermissionRequestActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * These codes must equal the ones the permissions proxy passes back (2, 3 and 4), because
     * every switch below matches on them.
     */
    private static final int STORAGE_REQUEST_CODE = 2;
    private static final int RECORD_REQUEST_CODE = 3;
    private static final int FLOAT_WINDOW_REQUEST_CODE = 4;
    private ImageView recordAudioIcon;
    private ImageView storageIcon;
    private ImageView floatWindowIcon;
    /**
     * The flags only ever turn true, in onPermissionGranted, and each new instance starts with all
     * three false.
     */
    private boolean recordAudioGranted = false;
    private boolean storageGranted = false;
    private boolean floatWindowGranted = false;
    /**
     * One static Handler is shared by all instances; posts are tagged with the activity, so each
     * instance removes only its own.
     */
    private static Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_request);
        AdManager.getInstance(this).trackScreen("权限申请");
        FirebaseTracker.getInstance(PermissionRequestActivity.this).logEvent("权限申请页面", "页面打开");

        RelativeLayout recordAudioLayout = (RelativeLayout) findViewById(R.id.rl_record_audio);
        RelativeLayout storageLayout = (RelativeLayout) findViewById(R.id.rl_storage);
        RelativeLayout floatWindowLayout = (RelativeLayout) findViewById(R.id.rl_float_window);
        recordAudioLayout.setOnClickListener(this);
        storageLayout.setOnClickListener(this);
        floatWindowLayout.setOnClickListener(this);

        recordAudioIcon = (ImageView) findViewById(R.id.iv_record_audio);
        storageIcon = (ImageView) findViewById(R.id.iv_storage);
        floatWindowIcon = (ImageView) findViewById(R.id.iv_float_window);

        TextView ok = (TextView) findViewById(R.id.tv_ok);
        ok.setOnClickListener(this);

        // Starts the chain of storage, then record audio, then overlay, which the proxy callbacks
        // drive from here on.
        requestInitialPermissions();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The overlay is read live from LockScreenManager.canShowOverlay rather than from
        // floatWindowGranted, so an overlay allowed outside this screen still counts. Storage and
        // record audio, by contrast, must have been granted on this instance.
        if (LockScreenManager.canShowOverlay(this) && recordAudioGranted && storageGranted) {
            refreshPermissionIcons();
            // The 3-second delay lets the user see the refreshed icons before this screen leaves.
            // The launch is tagged with this screen, so onPause can drop it.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    startMainActivity();
                }
            }, this, SystemClock.uptimeMillis() + 3000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A launch still waiting is dropped; the next onResume queues it again.
        handler.removeCallbacksAndMessages(this);
    }

    /**
     * finish removes this screen from the back stack, so Back from MainActivity does not return
     * here.
     */
    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
        Log.e("PermissionActivity","go main");
    }

    private void requestInitialPermissions() {
        Permissions4M.get(this).requestSync();
    }

    /**
     * A tap uses the same code as the chain, so the result goes through the proxy, and for code 3
     * that also triggers the overlay request. A storage tap with code 2 likewise leads on to
     * record audio and then overlay.
     */
    private void requestRecordAudioPermission() {
        Permissions4M.get(this).requestPermissions(Manifest.permission.RECORD_AUDIO).requestCodes(RECORD_REQUEST_CODE).requestPageType(0).request();
    }

    private void requestStoragePermission() {
        Permissions4M.get(this).requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).requestCodes(STORAGE_REQUEST_CODE).requestPageType(0).request();
    }

    private void requestFloatWindowPermission() {
        Permissions4M.get(this).requestPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW).requestCodes(FLOAT_WINDOW_REQUEST_CODE).requestPageType(0).request();
    }

    //将权限请求结果交给Permissions4M处理
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permissions4M maps the raw results to the proxy's granted or denied callback for the
        // same request code.
        Permissions4M.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only the overlay case can open MainActivity, and only when all three flags are true.
     * Example: storage granted, record audio denied, overlay granted leaves recordAudioGranted
     * false. onResume then also refuses to leave, so the screen stays until the user taps OK or
     * grants record audio from its row.
     */
    public void onPermissionGranted(int requestCode) {
        switch (requestCode) {
            case RECORD_REQUEST_CODE:
                recordAudioGranted = true;
                refreshPermissionIcons();
                Log.e("TAG", "权限授权成功: RECORD_AUDIO ");
                break;
            case FLOAT_WINDOW_REQUEST_CODE:
                floatWindowGranted = true;
                refreshPermissionIcons();
                if (floatWindowGranted && storageGranted && recordAudioGranted) {
                    startMainActivity();
                }
                Log.e("TAG", "权限授权成功: SYSTEM_ALERT_WINDOW ");
                break;
            case STORAGE_REQUEST_CODE:
                storageGranted = true;
                refreshPermissionIcons();
                Log.e("TAG", "权限授权成功: READ_EXTERNAL_STORAGE ");
                break;
            default:
                break;
        }
    }

    /**
     * Icons only ever switch to the granted image, never back. The overlay icon also switches when
     * LockScreenManager.canShowOverlay reports it allowed, even if floatWindowGranted is false.
     */
    private void refreshPermissionIcons() {
        if (storageGranted) {
            storageIcon.setImageResource(R.drawable.icon_have_permission);
        }
        if (recordAudioGranted) {
            recordAudioIcon.setImageResource(R.drawable.icon_have_permission);
        }
        if (floatWindowGranted || LockScreenManager.canShowOverlay(this)) {
            floatWindowIcon.setImageResource(R.drawable.icon_have_permission);
        }
    }

    /**
     * A denial only logs and no flag changes, so the row keeps its icon and can be tapped to ask
     * again.
     */
    public void onPermissionDenied(int requestCode) {
        switch (requestCode) {
            case RECORD_REQUEST_CODE:
                Log.e("TAG", "权限授权失败: RECORD_AUDIO ");
                break;
            case FLOAT_WINDOW_REQUEST_CODE:
                Log.e("TAG", "权限授权失败: SYSTEM_ALERT_WINDOW ");
                break;
            case STORAGE_REQUEST_CODE:
                Log.e("TAG", "权限授权失败: READ_EXTERNAL_STORAGE ");
                break;
            default:
                break;
        }
    }

    /**
     * Rationale requests only log; nothing is shown to the user here.
     */
    public void showPermissionRationale(int requestCode) {
        switch (requestCode) {
            case RECORD_REQUEST_CODE:
                Log.e("TAG", "请开启权限: RECORD_AUDIO_CODE ");
                break;
            case FLOAT_WINDOW_REQUEST_CODE:
                Log.e("TAG", "请开启权限: SYSTEM_ALERT_WINDOW_CODE ");
                break;
            case STORAGE_REQUEST_CODE:
                Log.e("TAG", "请开启权限: READ_EXTERNAL_STORAGE_CODE ");
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_record_audio:
                requestRecordAudioPermission();
                FirebaseTracker.getInstance(this).logEvent("权限申请页面", "录音权限申请按钮", "点击");
                break;
            case R.id.rl_storage:
                requestStoragePermission();
                FirebaseTracker.getInstance(this).logEvent("权限申请页面", "sdcard权限申请按钮", "点击");
                break;
            case R.id.rl_float_window:
                requestFloatWindowPermission();
                FirebaseTracker.getInstance(this).logEvent("权限申请页面", "浮窗权限申请按钮", "点击");
                break;
            // OK opens MainActivity whatever the flags hold.
            case R.id.tv_ok:
                startMainActivity();
                FirebaseTracker.getInstance(this).logEvent("权限申请页面", "OK按钮", "点击");
                break;
            default:
                break;
        }
    }

}
