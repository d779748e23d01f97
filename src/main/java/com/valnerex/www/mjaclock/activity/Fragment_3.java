/*
 * Builds the settings and profile tab: a pull-to-zoom header with the user's avatar, name and
 * intro above a list of settings rows. Each row either starts another activity or opens a
 * single-choice dialog that writes a key in the "sp_mjaclock" preferences and updates the row's
 * label. Changing the avatar runs SetHeader, then camera (request 4) or gallery (5), then
 * cropPhoto, then crop (6); onActivityResult reads the cropped temp file, uploads it on a worker
 * thread, and reports back through the handler. User state comes from
 * MainActivity.m_dbAcc.mCurUser, and the view fields must be bound in onCreateView before
 * RefreshFace or the Reset methods touch them.
 */
package com.valnerex.www.mjaclock.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjaclock.AppContext;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.UI.PullToZoom.PullToZoomScrollViewEx;
import com.valnerex.www.mjaclock.UI.RoundImageView;
import com.valnerex.www.mjaclock.carLimit.CarLimitActivity;
import com.valnerex.www.mjaclock.clockAlarmBg.AlarmBgSetActivity;
import com.valnerex.www.mjaclock.fun.ctrlFun;
import com.valnerex.www.mjaclock.fun.fileFun;
import com.valnerex.www.mjaclock.fun.httpFun;
import com.valnerex.www.mjaclock.telltime.TellTimeSetting;
import com.valnerex.www.mjaclock.tools.NeetState;
import com.valnerex.www.mjaclock.tools.PermissionCheck;
import com.valnerex.www.mjaclock.tools.T;
import com.valnerex.www.mjaclock.tools.myPathUtils;
import com.valnerex.www.mjaclock.update.UpdateManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Fragment_3 extends Fragment
{
    /**
     * Row that logs the user out; RefreshFace shows it only while a user is logged in (UserID >
     * 0).
     */
    private LinearLayout mlayout_logout = null;
    private LinearLayout mlayout_donotring = null;
    private LinearLayout mlayout_checkversion = null;
    private LinearLayout mlayout_exit = null;
    private LinearLayout mlayout_set_warm_bg = null;


    /**
     * Label for the silent-mode behaviour: "开启震动" when silent_to_vibrate is true, "仍然响铃" when it
     * is false.
     */
    private TextView mid_id_silent_to_vibrate_info = null;
    /**
     * Label for show_main_notify_type: 0 random text, 1 custom text, 2 hidden.
     */
    private TextView mid_show_main_icon_info = null;
    /**
     * Label for warn_close_time_out_min: minutes 1, 3 or 5, or 0 for "不处理".
     */
    private TextView id_warn_nodo_info = null;
    private TextView mtvTellTimeInfo = null;

    PullToZoomScrollViewEx scrollView = null;

    LinearLayout mlayout_telltime = null;
    TextView mtv_name = null;
    TextView mtv_username = null;
    TextView mtv_introo = null;
    TextView mtv_alarm_bg_tip = null; // 闹钟背景设置的提示内容

    ImageView mimg_share = null;

    /**
     * Set to this object in the constructor, so it points at the fragment itself.
     */
    public Fragment_3 instance = null;

    private RoundImageView mUserHeader = null;
    /**
     * Name of the single temp file that holds the camera shot, then the crop output, then the
     * upload source. It is deleted after each upload attempt.
     */
    private String mHeaderName = "headCamara.jpg";

    /**
     * Created when the fragment is constructed, so it runs on that thread's looper. The upload
     * thread posts 9 (success: show the new header bitmap) or 10 (failure: toast) here, which
     * keeps view changes off the worker thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 10)//更新头像出错
                T.showText(getActivity(), "更新头像出错，请稍候重试");
            else if (msg.what == 9)
            {
                // The bitmap was already cached by SaveCurUserImg on the worker thread before
                // message 9 was sent, so this reads the new avatar.
                mUserHeader.setImageBitmap(MainActivity.m_dbAcc.mCurUser.user_header);
            }

        }
    };

    public Fragment_3()
    {
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The outer layout only supplies the zoom scroll view. The header, content and zoom parts
        // are inflated separately and handed to it, and every row below is looked up in headView
        // or contentView, not in view.
        View view = inflater.inflate(R.layout.activity_fragment_3, container, false);
        scrollView = (PullToZoomScrollViewEx) view.findViewById(R.id.scrollView);

        View headView = LayoutInflater.from(getContext()).inflate(R.layout.fragment3_header, null, false);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.fragment3_content, null, false);
        View zoomView = LayoutInflater.from(getContext()).inflate(R.layout.fragment3_zoom, null, false);

        scrollView.setHeaderView(headView);
        scrollView.setScrollContentView(contentView);
        scrollView.setZoomView(zoomView);

        // The header spans the width; its height is 170 dp converted to pixels.
        scrollView.setHeaderViewSize(ViewGroup.LayoutParams.MATCH_PARENT, ctrlFun.dp2px(getActivity(), 170));
        // Tapping the avatar goes through SetHeader, which sends a logged-out user to login before
        // any picture options appear.
        mUserHeader = (RoundImageView) headView.findViewById(R.id.user_header);

        mUserHeader.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SetHeader();
            }
        });


        mtv_introo = (TextView) headView.findViewById(R.id.tv_intro);
        mtv_username = (TextView) headView.findViewById(R.id.tv_username);
        mtv_name = (TextView) headView.findViewById(R.id.tv_name);
        mtv_name.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The name label only acts while logged out (UserID <= 0), where it reads "登录".
                // For a logged-in user the tap does nothing.
                if (MainActivity.m_dbAcc.mCurUser.UserID <= 0)
                {
                    Intent it = new Intent();
                    it.setClass(AppContext.getContext(), login.class);
                    startActivity(it);
                }
            }
        });

        mimg_share = (ImageView) headView.findViewById(R.id.img_share);
        // Shares a fixed plain-text promotion through the system chooser; no result comes back.
        mimg_share.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                //分享app
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); // 纯文本
                intent.putExtra(Intent.EXTRA_TEXT, "我正在使用「晨曦闹钟」，省电又好用，电脑也能用，你也来试试吧，下载地址：m.clockapp.example");
                // NEW_TASK lets the chooser start as its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "分享「晨曦闹钟」给你的朋友"));

            }
        });


        mlayout_logout = (LinearLayout) contentView.findViewById(R.id.layout_logout);
        mlayout_logout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                logout();
            }
        });


        mlayout_donotring = (LinearLayout) contentView.findViewById(R.id.layout_donotring);
        mlayout_donotring.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(getActivity(), notRingActivity.class);
                startActivity(intent);
            }
        });

        // One UpdateManager serves both the version label and the check-update row, so the click
        // listener captures this instance.
        final UpdateManager updateManager = new UpdateManager(getActivity());
        TextView tvVersion = (TextView) contentView.findViewById(R.id.id_info_version);
        tvVersion.setText("当前版本 " + updateManager.getVersionName(getActivity()));

        mlayout_checkversion = (LinearLayout) contentView.findViewById(R.id.layout_checkversion);
        mlayout_checkversion.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // CheckPermisionAndJump returning false ends the click, so no update check runs
                // without storage permission.
                if (!PermissionCheck.CheckPermisionAndJump(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, "请先授权晨曦闹钟读写手机存储"))
                    return;


                updateManager.checkUpdate(true, false);
            }
        });


        View layout_carlimit = contentView.findViewById(R.id.layout_carlimit);
        layout_carlimit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent it = new Intent();
                it.setClass(getActivity(), CarLimitActivity.class);
                startActivity(it);
            }
        });


        mtvTellTimeInfo = (TextView) contentView.findViewById(R.id.id_info_time_report);

        // Must come after mtvTellTimeInfo is bound, because ResetTellTimeState writes into it.
        ResetTellTimeState();

        mlayout_telltime = (LinearLayout) contentView.findViewById(R.id.layout_telltime);
        mlayout_telltime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(getActivity(), TellTimeSetting.class);
                // Request code 9 makes onActivityResult call ResetTellTimeState on return, so the
                // label shows whatever TellTimeSetting saved.
                startActivityForResult(intent, 9);
            }
        });


        LinearLayout layout_set_music = (LinearLayout) contentView.findViewById(R.id.layout_set_music);
        layout_set_music.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent it = new Intent();
                it.setClass(getActivity(), selMusicActivity.class);
                // Request code 7 reaches onActivityResult, but case 7 does nothing.
                startActivityForResult(it, 7);
            }
        });


        mlayout_set_warm_bg = (LinearLayout) contentView.findViewById(R.id.layout_set_warm_bg);
        mlayout_set_warm_bg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without storage permission the background screen is not opened.
                if (!PermissionCheck.CheckPermisionAndJump(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, "需要存储权限"))
                    return;

                Intent it = new Intent();
                it.setClass(getActivity(), AlarmBgSetActivity.class);
                // Request code 10 refreshes the background tip through ResetAlarmBgTips on return.
                startActivityForResult(it, 10);
            }
        });

        mtv_alarm_bg_tip = (TextView) contentView.findViewById(R.id.tv_alarm_bg_tip);
        // Runs after mtv_alarm_bg_tip is bound, for the same reason as ResetTellTimeState above.
        ResetAlarmBgTips();


        LinearLayout layout_about = (LinearLayout) contentView.findViewById(R.id.layout_about);
        layout_about.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent it = new Intent();
                it.setClass(getActivity(), aboutActivity.class);
                startActivity(it);
            }
        });


        LinearLayout layout_feedback = (LinearLayout) contentView.findViewById(R.id.layout_feedback);
        layout_feedback.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(getActivity(), webBroserActivity.class);
                // The feedback URL resource is passed through the current user's genMemUrl, and
                // the result goes to the in-app browser under the extra key "url".
                intent.putExtra("url", MainActivity.m_dbAcc.mCurUser.genMemUrl(getString(R.string.url_feedback)));
                startActivity(intent);
            }
        });


        LinearLayout layout_juanzhu = (LinearLayout) contentView.findViewById(R.id.layout_juanzhu);
        layout_juanzhu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // ACTION_VIEW hands the fixed URI to whatever app handles it; the fragment expects
                // no result.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://qr.alipay.com/PAYMENT_CODE_PLACEHOLDER"));
                startActivity(intent);
            }
        });


        // Binds and labels the notification-icon, silent-mode and missed-alarm rows and attaches
        // their dialogs.
        InitNotifyIcon(contentView);

        //退出程序
        mlayout_exit = (LinearLayout) contentView.findViewById(R.id.layout_exit);
        mlayout_exit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exitapp();
            }
        });


        // Runs last, once mUserHeader, the name labels and mlayout_logout are all bound, since it
        // touches each of them.
        RefreshFace();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        return view;
    }


    /**
     * Public, and called again from onActivityResult (request 10), so the label follows the saved
     * setting. Only the stored int 1 counts as random, and a missing key defaults to 1: for
     * example 0 shows "已关闭随机背景" and an absent key shows "已开启随机背景".
     */
    public void ResetAlarmBgTips()
    {

        SharedPreferences sp = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
        boolean isRandom = sp.getInt("warm_bg_is_random", 1) == 1;

        if (isRandom)
        {
            mtv_alarm_bg_tip.setText("已开启随机背景");
            mtv_alarm_bg_tip.setTextColor(getResources().getColor(R.color.colorSetOk));
        } else
        {
            mtv_alarm_bg_tip.setText("已关闭随机背景");
            mtv_alarm_bg_tip.setTextColor(getResources().getColor(R.color.colorSetNotOk));
        }


    }


    // region 通报时间

    private void ResetTellTimeState()
    {
        // A missing is_telltime_open key defaults to true, so a fresh install shows "已开启".
        SharedPreferences sp = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
        boolean isOpen = sp.getBoolean("is_telltime_open", true);
        if (isOpen)
        {
            mtvTellTimeInfo.setText("已开启");
            mtvTellTimeInfo.setTextColor(getResources().getColor(R.color.colorSetOk));
        } else
        {
            mtvTellTimeInfo.setText("已关闭");
            mtvTellTimeInfo.setTextColor(getResources().getColor(R.color.colorSetNotOk));
        }
    }

    // endregion


    /**
     * 初始化通知栏图标
     */
    private void InitNotifyIcon(View contentView)
    {
        SharedPreferences sp = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);

        mid_show_main_icon_info = (TextView) contentView.findViewById(R.id.id_show_main_icon_info);

        // A missing key defaults to 0 (random text). A stored value outside 0–2 matches no branch,
        // and the label keeps its layout text.
        int status = sp.getInt("show_main_notify_type", 0);
        if (status == 0)
        {
            mid_show_main_icon_info.setText("已显示随机");
            mid_show_main_icon_info.setTextColor(getResources().getColor(R.color.colorSetOk));
        } else if (status == 1)
        {
            mid_show_main_icon_info.setText("已显示自定义");
            mid_show_main_icon_info.setTextColor(getResources().getColor(R.color.colorSetOk));
        } else if (status == 2)
        {
            mid_show_main_icon_info.setText("已隐藏");
            mid_show_main_icon_info.setTextColor(getResources().getColor(R.color.colorSetNotOk));
        }


        LinearLayout layout_show_notifyicon = (LinearLayout) contentView.findViewById(R.id.layout_show_notifyicon);
        layout_show_notifyicon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Read again at click time rather than reusing the outer status, so the dialog
                // preselects the latest saved choice.
                SharedPreferences sp = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
                int status = sp.getInt("show_main_notify_type", 0);


                final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("在通知栏显示图标是为表示了闹钟状态正常");

                String[] items = {"每日随机文字", "自定义文字", "隐藏"};
                // status doubles as the checked item index, because the item order matches the
                // stored codes 0, 1 and 2.
                alert.setSingleChoiceItems(items, status, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int result)
                    {
                        if (result == 0)
                        {

                            SharedPreferences sp = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("show_main_notify_type", 0);
                            // commit writes synchronously, so showNotifictionIcon below sees the
                            // new value when it reads the preferences.
                            editor.commit();
                            mid_show_main_icon_info.setText("已显示随机");
                            mid_show_main_icon_info.setTextColor(getResources().getColor(R.color.colorSetOk));
                            dialog.dismiss();
                            MainActivity.showNotifictionIcon(MainActivity.getMainActivity());
                        } else if (result == 1)
                        {
                            // The chooser closes before the text dialog opens. If the user then
                            // cancels, neither show_main_notify_type nor the label changes.
                            dialog.dismiss();

                            // 自定义内容
                            final SharedPreferences sp = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);

                            final EditText inputServer = new EditText(getActivity());

                            inputServer.setHint(R.string.notify_content);
                            // Prefills the last custom text, or the default string resource if
                            // none was saved, and puts the cursor at the end.
                            inputServer.setText(sp.getString("notify_content", getActivity().getString(R.string.notify_content)));
                            inputServer.setSelection(inputServer.getText().length());
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("自定义标题文字").setView(inputServer).setNegativeButton("取消", null);
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    String newtitle = inputServer.getText().toString().trim();
                                    // Blank or whitespace-only input falls back to the default
                                    // notify_content string, so an empty title is never stored.
                                    if (newtitle.isEmpty())
                                        newtitle = getActivity().getString(R.string.notify_content);

                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("notify_content", newtitle);
                                    // The text and type 1 go in one commit, so the preferences
                                    // never hold type 1 without matching text.
                                    editor.putInt("show_main_notify_type", 1);
                                    editor.commit();
                                    mid_show_main_icon_info.setText("已显示自定义");
                                    mid_show_main_icon_info.setTextColor(getResources().getColor(R.color.colorSetOk));

                                    MainActivity.showNotifictionIcon(MainActivity.getMainActivity());
                                }
                            });
                            // Must come before the timer so the EditText is attached to a shown
                            // dialog when the keyboard request runs.
                            builder.show();

                            // 显示弹出键盘
                            new Timer().schedule(new TimerTask()
                            {
                                public void run()
                                {
                                    InputMethodManager inputManager = (InputMethodManager) inputServer.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.showSoftInput(inputServer, 0);
                                }
                            }, 200);


                        } else if (result == 2)
                        {
                            SharedPreferences sp = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("show_main_notify_type", 2);
                            mid_show_main_icon_info.setText("已隐藏");
                            mid_show_main_icon_info.setTextColor(getResources().getColor(R.color.colorSetNotOk));
                            // The label is set before commit here, but both happen in the same
                            // click, so the preference and label still agree afterwards.
                            editor.commit();
                            dialog.dismiss();
                            MainActivity.showNotifictionIcon(MainActivity.getMainActivity());
                        }
                    }
                });
                alert.show();
            }
        });


        //静音时震动
        mid_id_silent_to_vibrate_info = (TextView) contentView.findViewById(R.id.id_silent_to_vibrate_info);
        // A missing key defaults to true, so vibrating in silent mode is the default.
        if (sp.getBoolean("silent_to_vibrate", true))
        {
            //开启震动
            mid_id_silent_to_vibrate_info.setText("开启震动");
        } else
        {
            mid_id_silent_to_vibrate_info.setText("仍然响铃");
        }

        LinearLayout layout_silent_to_vibrate = (LinearLayout) contentView.findViewById(R.id.layout_silent_to_vibrate);
        layout_silent_to_vibrate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Maps the boolean to a list index: true gives 0 ("开启震动"), false gives 1.
                int nIndex = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE).getBoolean("silent_to_vibrate", true) ? 0 : 1;


                final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("当手机静音或音量过低时");

                String[] items = {"开启震动", "静音时仍然播放闹铃"};
                alert.setSingleChoiceItems(items, nIndex, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int result)
                    {
                        if (result == 0)
                        {

                            SharedPreferences sp = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("silent_to_vibrate", true);
                            editor.commit();
                            mid_id_silent_to_vibrate_info.setText("开启震动");
                            dialog.dismiss();

                        } else if (result == 1)
                        {
                            SharedPreferences sp = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("silent_to_vibrate", false);
                            editor.commit();
                            mid_id_silent_to_vibrate_info.setText("仍然响铃");
                            dialog.dismiss();
                        }
                    }
                });
                alert.show();
            }
        });

        id_warn_nodo_info = (TextView) contentView.findViewById(R.id.id_warn_nodo_info);
        // A missing key defaults to 1 minute. A stored value other than 0, 1, 3 or 5 leaves the
        // label at its layout text.
        int nWarnDo = sp.getInt("warn_close_time_out_min", 1);
        if (nWarnDo == 1)
        {
            id_warn_nodo_info.setText("1分钟后震动20秒");
        } else if (nWarnDo == 3)
        {
            id_warn_nodo_info.setText("3分钟后震动20秒");
        } else if (nWarnDo == 5)
        {
            id_warn_nodo_info.setText("5分钟后震动20秒");
        } else if (nWarnDo == 0)
        {
            id_warn_nodo_info.setText("不处理");
        }


        View layout_warn_nodo = contentView.findViewById(R.id.layout_warn_nodo);
        layout_warn_nodo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Turns the stored minutes into a list index: 1 gives 0, 3 gives 1, 5 gives 2, and
                // anything else, 0 included, gives 3 ("不处理"). For example, a stored 3 opens the
                // dialog with the second item checked.
                int nWarnDo = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE).getInt("warn_close_time_out_min", 1);
                int nIndex = 0;
                if (nWarnDo == 1)
                    nIndex = 0;
                else if (nWarnDo == 3)
                    nIndex = 1;
                else if (nWarnDo == 5)
                    nIndex = 2;
                else
                    nIndex = 3;

                final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("闹铃未及时处理时");

                String[] items = {"1分钟后开始震动", "3分钟后开始震动", "5分钟后开始震动", "不处理"};

                alert.setSingleChoiceItems(items, nIndex, new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int result)
                    {

                        // One editor serves all four choices, and each branch writes the matching
                        // minute value: result 2 stores 5, and result 3 stores 0.
                        SharedPreferences sp = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        if (result == 0)
                        {
                            // 1分钟后开始震动
                            editor.putInt("warn_close_time_out_min", 1);
                            id_warn_nodo_info.setText("1分钟后震动20秒");
                        } else if (result == 1)
                        {
                            // 3分钟后开始震动
                            editor.putInt("warn_close_time_out_min", 3);
                            id_warn_nodo_info.setText("3分钟后震动20秒");
                        } else if (result == 2)
                        {
                            // 5分钟后开始震动
                            editor.putInt("warn_close_time_out_min", 5);
                            id_warn_nodo_info.setText("5分钟后震动20秒");
                        } else if (result == 3)
                        {
                            // 不处理
                            editor.putInt("warn_close_time_out_min", 0);
                            id_warn_nodo_info.setText("不处理");
                        }

                        // apply writes asynchronously, unlike the commit calls in the other
                        // dialogs; the label is already updated either way.
                        editor.apply();
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        });

    }


    /**
     * 刷新用户信息
     */
    public void RefreshFace()
    {
        // Sets the avatar first, using the same UserID > 0 test as the labels below.
        RefreshUserInfo();
        if (MainActivity.m_dbAcc.mCurUser.UserID > 0)
        {
            mtv_username.setVisibility(View.VISIBLE);
            mlayout_logout.setVisibility(View.VISIBLE);
            mtv_name.setText(MainActivity.m_dbAcc.mCurUser.cnname);
            mtv_username.setText(MainActivity.m_dbAcc.mCurUser.UName);

            // equals("") treats only an empty intro as missing; an intro of spaces is shown as it
            // is.
            if (MainActivity.m_dbAcc.mCurUser.intoo.equals(""))
                mtv_introo.setText("欢迎使用晨曦闹钟");
            else
                mtv_introo.setText(MainActivity.m_dbAcc.mCurUser.intoo);

        } else
        {
            mtv_username.setVisibility(View.GONE);
            mlayout_logout.setVisibility(View.GONE);
            mtv_username.setText("");
            mtv_name.setText("登录");
            mtv_introo.setText("欢迎使用晨曦闹钟");
        }
    }

    /**
     * 获取用户头像信息
     */
    private void RefreshUserInfo()
    {
        if (MainActivity.m_dbAcc.mCurUser.UserID > 0)
        {

            // A logged-in user with no cached bitmap falls back to the placeholder drawable.
            if (MainActivity.m_dbAcc.mCurUser.user_header == null)
                mUserHeader.setImageResource(R.drawable.user_un_login);
            else
                mUserHeader.setImageBitmap(MainActivity.m_dbAcc.mCurUser.user_header);
        } else
        {
            // Logged-out users get the placeholder through SetUrlImg instead of setImageResource.
            mUserHeader.SetUrlImg(R.drawable.user_un_login);
        }

    }

    /**
     * 选择头像
     */
    private void SetHeader()
    {
        // Not logged in: open login and stop. No network: toast and stop. Only then does the
        // picture menu appear.
        if (MainActivity.m_dbAcc.mCurUser.UserID <= 0)
        {
            Intent it = new Intent();
            it.setClass(AppContext.getContext(), login.class);
            startActivity(it);
            return;
        } else
        {
            if (!NeetState.isNetworkAvailable(getContext()))
            {
                T.showText(AppContext.getContext(), "请检查网络是否连接？");
                return;
            }
        }


        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        String[] items = {"拍照", "相册", "查看大图"};
        alert.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // which is the item position: 0 camera, 1 gallery, 2 big-image view.
                if (which == 0)
                {
                    // Camera needs both permissions, checked in turn. If the first is refused, the
                    // storage check never runs.
                    if (!PermissionCheck.CheckPermisionAndJump(getActivity(), Manifest.permission.CAMERA, "请授权晨曦闹钟相机和读写手机存储"))
                        return;

                    if (!PermissionCheck.CheckPermisionAndJump(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, "请授权晨曦闹钟相机和读写手机存储"))
                        return;


                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes its picture straight into the temp file. Case 4 in
                    // onActivityResult reads it from there, since data carries no image.
                    File file = new File(myPathUtils.getPathHeaderTempPath(), mHeaderName);
                    Uri uri = Uri.fromFile(file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);//设定拍照后的照片存储位置
                    startActivityForResult(intent, 4);//----打开系统拍照应用程序

                } else if (which == 1)
                {
                    if (!PermissionCheck.CheckPermisionAndJump(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, "请授权晨曦闹钟读写手机存储"))
                        return;


                    //选择相册
                    Intent it = new Intent(Intent.ACTION_PICK, null);
                    it.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    // Request code 5: the picked image's content URI arrives in data and is passed
                    // on to cropPhoto.
                    startActivityForResult(it, 5);
                } else if (which == 2)
                {
                    ///查看大图
                    Intent it = new Intent();
                    it.setClass(AppContext.getContext(), showBigHeader.class);
                    startActivity(it);
                }


            }
        });
        alert.show();
    }

    /**
     * Routes results by request code: 4 and 5 start cropping, 6 uploads the crop, 9 and 10 refresh
     * labels, and 7 is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 4:
                if (resultCode == Activity.RESULT_OK)
                    cropPhoto(Uri.fromFile(new File(myPathUtils.getPathHeaderTempPath() + mHeaderName)));
                break;
            case 5:
                if (resultCode == Activity.RESULT_OK)
                    cropPhoto(data.getData());
                break;
            case 6:
                // Case 6 checks only that data is not null, not resultCode. The bitmap is then
                // read from the temp file the crop wrote to, not from data.
                if (data != null)
                {
                    final Bitmap head = fileFun.getDiskBitmap(myPathUtils.getPathHeaderTempPath() + mHeaderName);
                    // If the file cannot be decoded, nothing is uploaded and the temp file is left
                    // in place.
                    if (head != null)
                    {
                        // The upload is a network call, so it runs on a new thread. Results come
                        // back as handler messages instead of direct view updates.
                        new Thread()
                        {
                            @Override
                            public void run()
                            {

                                Map<String, String> param = new HashMap<String, String>();
                                param.put("UserID", String.valueOf(MainActivity.m_dbAcc.mCurUser.UserID));
                                param.put("pwd", MainActivity.m_dbAcc.mCurUser.Pwd);
                                String sResult = httpFun.toUploadFile(head, "file", "https://www.clockapp.example/data/avatar/uploadHeader.php", param);
                                // Three outcomes: "ok" caches the bitmap, tells the main activity
                                // (6), and refreshes the avatar here (9). "error_login" sends 7 to
                                // the main activity. Any other string shows the error toast (10).
                                if (sResult.equals("ok"))
                                {
                                    //更新缓存
                                    MainActivity.m_dbAcc.mCurUser.SaveCurUserImg(head);
                                    MainActivity.mMainhandler.sendEmptyMessage(6);
                                    handler.sendEmptyMessage(9);
                                } else if (sResult.equals("error_login"))
                                {
                                    MainActivity.mMainhandler.sendEmptyMessage(7);///登录失败
                                } else//更新出错
                                {
                                    handler.sendEmptyMessage(10);
                                }
                                // Runs after every outcome, so the temp file is removed whether
                                // the upload succeeded or failed.
                                DeleteTempFile(myPathUtils.getPathHeaderTempPath() + mHeaderName);
                            }
                        }.start();

                    }
                }

                break;
            case 7:
                break;

            case 9:
                ResetTellTimeState();
                break;
            case 10:
                ResetAlarmBgTips();
                break;
        }

    }

    /**
     * Asks the system crop activity for a square crop scaled to 150×150. With return-data false,
     * the JPEG is written to the temp file rather than returned in the Intent. For a camera shot
     * this overwrites the same file that was just read.
     */
    public void cropPhoto(Uri uri)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop=true是设置在开启的intent中设置显示的view可以剪切
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX, outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", false);

        File provateTempFile = new File(myPathUtils.getPathHeaderTempPath(), mHeaderName);

        Uri outputUri = Uri.parse("file://" + provateTempFile.getAbsolutePath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // Request code 6 hands the result to the upload branch in onActivityResult.
        startActivityForResult(intent, 6);
    }

    /**
     * Unlike cropPhoto, this asks for the bitmap in the result Intent and sets no output file. It
     * uses the same request code 6, so its result takes the same branch, which reads the temp
     * file.
     */
    public void cropPhoto1(Uri uri)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        //下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);

        startActivityForResult(intent, 6);
    }

    /**
     * 退出应用
     */
    private void exitapp()
    {

        SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
        pDialog.setCanceledOnTouchOutside(true);
        pDialog.setTitleText("确认要退出吗？");
        pDialog.setContentText("完全退出，所有闹钟不再提醒");
        pDialog.setConfirmText("退出");
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
        {
            @Override
            public void onClick(SweetAlertDialog sDialog)
            {
                sDialog.dismissWithAnimation();
                // exitAppTrue on the main activity performs the actual shutdown, which the dialog
                // text says stops all alarms.
                MainActivity.mainActivity.exitAppTrue();
            }
        });

        pDialog.setCancelText("返回");
        pDialog.show();
    }

    /**
     * 注销用户
     */
    private void logout()
    {
        SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
        pDialog.setCanceledOnTouchOutside(true);
        pDialog.setTitleText("您要注销当前用户吗？");
        pDialog.setContentText("当前帐户的闹钟将不再提醒");
        pDialog.setConfirmText("注销");
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
        {
            @Override
            public void onClick(SweetAlertDialog sDialog)
            {
                sDialog.dismissWithAnimation();

                MainActivity.m_dbAcc.mCurUser.Logout();
                MainActivity.mMainhandler.sendEmptyMessage(5);
            }
        });
        pDialog.setCancelText("返回");
        pDialog.show();
    }

    /**
     * Deletes the file only if it exists. The result of delete is ignored, and any exception is
     * swallowed, so a failed delete never reaches the upload thread that calls this.
     */
    public void DeleteTempFile(String path)
    {
        try
        {
            File file = new File(path);
            if (file.exists())
                file.delete();
        } catch (Exception e)
        {
        }

    }
}
