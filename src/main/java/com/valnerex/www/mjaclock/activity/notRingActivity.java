/*
 * Shows a screen of rows that walk the user through device settings needed to make alarms ring:
 * auto-start, background pop-up and other permissions, power-saving policy, a default-permission
 * page and three in-app browser guides. The activity is the single click listener for every row
 * and the cancel button, and onClick branches on the view id. Rows the device cannot act on are
 * hidden while the screen is built, and the permission checker runs once at creation.
 */
package com.valnerex.www.mjaclock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.tools.AutoStartUtils;
import com.valnerex.www.mjaclock.tools.PermissionCheck;
import com.valnerex.www.mjaclock.tools.ShenYin;
import com.valnerex.www.mjaclock.tools.SystemInfoUtils;

public class notRingActivity extends AppCompatActivity implements View.OnClickListener{

    LinearLayout mlayout_autorun = null;
    LinearLayout mlayout_runonscreen = null;
    LinearLayout mlayout_shenyin = null;
    Button mbtn_cancel = null;
    private LinearLayout mlayout_bmd = null;
    private LinearLayout mlayout_bai_360 = null;//360
    private LinearLayout layout_bai_guanjia = null; //腾讯管家
    private LinearLayout layout_bai_baidu = null; //百度卫士



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseFun.setTitlebarColor(notRingActivity.this,false);
        setContentView(R.layout.activity_not_ring);
        mlayout_autorun = (LinearLayout)findViewById(R.id.layout_autorun);
        // Each clickable row registers this activity as its listener. A new row needs both a
        // registration here and a case in onClick.
        mlayout_autorun.setOnClickListener(this);
        mlayout_runonscreen = (LinearLayout)findViewById(R.id.layout_runonscreen);
        mlayout_runonscreen.setOnClickListener(this);
        mlayout_shenyin = (LinearLayout)findViewById(R.id.layout_shenyin);
        mlayout_shenyin.setOnClickListener(this);
        mbtn_cancel = (Button)findViewById(R.id.btn_cancel);
        mbtn_cancel.setOnClickListener(this);

        mlayout_bmd = (LinearLayout)findViewById(R.id.layout_bmd);
        mlayout_bmd.setOnClickListener(this);
        mlayout_bai_360 =(LinearLayout)findViewById(R.id.layout_bai_360);
        mlayout_bai_360.setOnClickListener(this);

        layout_bai_guanjia = (LinearLayout)findViewById(R.id.layout_bai_guanjia);
        layout_bai_guanjia.setOnClickListener(this);
        layout_bai_baidu = (LinearLayout)findViewById(R.id.layout_bai_baidu);
        layout_bai_baidu.setOnClickListener(this);

        
        // When auto-start cannot be set on this device, the row is swapped for layout_autorun2,
        // which gets no click listener here.
        if(!AutoStartUtils.checkCansetAutoStart())
        {
            mlayout_autorun.setVisibility(View.GONE);
            findViewById(R.id.layout_autorun2).setVisibility(View.VISIBLE);
        }

        // The power-saving row is shown only when ShenYin reports that this device's setting can
        // be reached.
        if(!ShenYin.checkCansetShenYin(notRingActivity.this))
            mlayout_shenyin.setVisibility(View.GONE);

        // The permission check runs on every creation of this screen, including after a
        // configuration change rebuilds it.
        PermissionCheck.CheckAllPermisions(notRingActivity.this);
    }

    private void showWhiteListActivity(String pkname){
        Intent intent = new Intent();
        intent.setClass(notRingActivity.this,toWhiteListActivity.class);
        intent.putExtra("act",pkname);
        startActivity(intent);
    }
    @Override
    public void onClick(View view) {
        // Cases wrapped in braces scope their own pDialog or intent, which lets several cases
        // reuse the same variable name.
        switch (view.getId())
        {
            case R.id.layout_autorun:
            {
                // pDialog is final so the confirm listener can dismiss it. The auto-start jump is
                // given the instance from MainActivity.getMainActivity() rather than this screen.
                final SweetAlertDialog pDialog = new SweetAlertDialog(notRingActivity.this, SweetAlertDialog.WARNING_TYPE);
                // Tapping outside the dialog or pressing the cancel button only closes it; only
                // confirm leads to the settings jump.
                pDialog.setCanceledOnTouchOutside(true);
                pDialog.setTitleText("请允许自启动");
                pDialog.setContentText("找到「晨铃助手」，并允许自启动");
                pDialog.setConfirmText("开启自启动");
                pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        pDialog.dismissWithAnimation();
                        AutoStartUtils.jumpStartInterface(MainActivity.getMainActivity());
                    }
                });
                pDialog.setCancelText("返回");
                pDialog.show();

            }
            break;

            case R.id.layout_runonscreen:{
                final SweetAlertDialog pDialog = new SweetAlertDialog(notRingActivity.this, SweetAlertDialog.WARNING_TYPE);
                pDialog.setCanceledOnTouchOutside(true);
                pDialog.setTitleText("为保证响铃，需要如下权限：");
                // When SystemInfoUtils.isMIUI() is true, a lock-screen display item is added
                // first, giving four items instead of three. The confirm button opens the same
                // permissions editor either way.
                if(SystemInfoUtils.isMIUI()) pDialog.setContentText("1、锁屏显示\n2、后台弹出界面\n3、读写手机存储\n4、相机");
                else
                    pDialog.setContentText("1、后台弹出界面\n2、读写手机存储\n3、相机");
                pDialog.setConfirmText("去授权");
                pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        pDialog.dismissWithAnimation();
                        PermissionCheck.jumpToPermissionsEditorActivity(MainActivity.getMainActivity());
                    }
                });
                pDialog.setCancelText("返回");
                pDialog.show();
            }
            break;

            case R.id.layout_shenyin:
            {
                final SweetAlertDialog pDialog = new SweetAlertDialog(notRingActivity.this, SweetAlertDialog.WARNING_TYPE);
                pDialog.setCanceledOnTouchOutside(true);
                // This dialog sets only a title, with no content text, before its confirm button
                // leads to the power-saving settings.
                pDialog.setTitleText("将省电策略设置为「无限制」");
                pDialog.setConfirmText("去设置");
                pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        pDialog.dismissWithAnimation();
                        ShenYin.jumpShenYin(MainActivity.getMainActivity());
                    }
                });
                pDialog.setCancelText("返回");
                pDialog.show();
            }
            break;

            case R.id.btn_cancel:
                // Cancel only closes this screen; nothing is saved or returned.
                notRingActivity.this.finish();
                break;

            case R.id.layout_bmd:

                // This row opens the permission page directly, with no dialog, again using the
                // main activity as the context.
                PermissionCheck.jumpToDef(MainActivity.getMainActivity());
                break;

            // The three guide rows differ only in the page address handed to webBroserActivity
            // under the url key, the same key the login screen's forgot-password button uses.
            case R.id.layout_bai_360:
            {
                Intent intent = new Intent();
                intent.setClass(notRingActivity.this,webBroserActivity.class);
                intent.putExtra("url","http://www.alarmguide.example/4g/guid/360.php");
                startActivity(intent);
            }
                break;

            case R.id.layout_bai_guanjia:
            {
                Intent intent = new Intent();
                intent.setClass(notRingActivity.this,webBroserActivity.class);
                intent.putExtra("url","http://www.alarmguide.example/4g/guid/tx.php");
                startActivity(intent);

            }
            break;

            case R.id.layout_bai_baidu:{
                Intent intent = new Intent();
                intent.setClass(notRingActivity.this,webBroserActivity.class);
                intent.putExtra("url","http://www.alarmguide.example/4g/guid/baidu.php");
                startActivity(intent);
            }
            break;
        }
    }
}
