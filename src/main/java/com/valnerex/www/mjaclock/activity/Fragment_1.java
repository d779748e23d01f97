/*
 * Shows the user's clocks as an expandable list under a pull-to-zoom header that holds the date, a
 * background image chosen by the hour, and a sync status label. onCreateView inflates the layout
 * once, wires the views and listeners in InitViews2, creates the static handler and fills the
 * list. Later changes arrive through that handler: message 11 reloads the list through InitList,
 * and message 4 carries a sync result that sets the refresh state. Pulling the header down arms a
 * sync, which starts when the pull is released. Tapping or long-pressing a row opens an editor or
 * an action menu, and most actions then send message 11 to MainActivity.mMainhandler.
 */
package com.valnerex.www.mjaclock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import cn.carbs.android.gregorianlunarcalendar.library.data.ChineseCalendar;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjaclock.AppContext;
import com.valnerex.www.mjaclock.ExpandListView.ExpandAdpter;
import com.valnerex.www.mjaclock.ExpandListView.ExpandDataAccess;
import com.valnerex.www.mjaclock.ExpandListView.GroupData;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.UI.PullToZoom.PullToZoomBase;
import com.valnerex.www.mjaclock.UI.PullToZoom.PullToZoomExpandListViewEx;
import com.valnerex.www.mjaclock.discovery.discoveryActivity;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.base;
import com.valnerex.www.mjaclock.fun.ctrlFun;
import com.valnerex.www.mjaclock.fun.fileFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.tools.T;

public class Fragment_1 extends Fragment {
    PullToZoomExpandListViewEx pullexpandview;
    /**
     * Value of timeFun.getNowUTC() when the last pull-started sync began; a new sync can only be
     * armed once the clock has moved more than 60 past it, and 0 lets the first pull arm at once.
     */
    long mLastUpdateUTC = 0;
    /**
     * Hour of the image now shown in the header; -1 matches no hour, so the next setTitleBg always
     * loads an image.
     */
    int mCurBgHour = -1;
    /**
     * Indexed by Calendar.HOUR_OF_DAY, so it needs exactly 24 entries for hours 0 to 23.
     */
    int[] arrBgIds = {
            R.drawable.title_bg_20,         // 0
            R.drawable.title_bg_20,         // 1
            R.drawable.title_bg_20,         // 2
            R.drawable.title_bg_20,         // 3
            R.drawable.title_bg_20,         // 4
            R.drawable.title_bg_20,         // 5
            R.drawable.title_bg,            // 6
            R.drawable.title_bg,            // 7
            R.drawable.title_bg_10,         // 8
            R.drawable.title_bg_10,         // 9
            R.drawable.title_bg_10,         // 10
            R.drawable.title_bg_10,         // 11
            R.drawable.title_bg,            // 12
            R.drawable.title_bg,            // 13
            R.drawable.title_bg_14,         // 14
            R.drawable.title_bg_14,         // 15
            R.drawable.title_bg_14,         // 16
            R.drawable.title_bg_18,         // 17
            R.drawable.title_bg_20,         // 18
            R.drawable.title_bg_20,         // 19
            R.drawable.title_bg_20,         // 20
            R.drawable.title_bg_20,         // 21
            R.drawable.title_bg_20,         // 22
            R.drawable.title_bg_20          // 23
    };
    /**
     * Kept across onCreateView calls so the layout, handler, listeners and adapter are built only
     * once per fragment object.
     */
    private View mview = null;
    ExpandableListView mexpandableListView = null;
    ExpandAdpter mExpandAdpter = null;
    ExpandDataAccess mExpandAcc = new ExpandDataAccess();
    /**
     * Static, so senders can reach it without a fragment reference; it is replaced only when a
     * fresh view is built.
     */
    public static Handler mhandler;

    /**
     * Values of mRefreshState; setRefreshState maps each one to a label text and visibility.
     */
    final int REFRESH_ERR = 0;
    final int REFRESH_OK = 1;
    final int REFRESH_ING = 2;
    final int REFRESH_PRE = 3;

    int mRefreshState = REFRESH_ERR;
    TextView tv_refresh = null;
    TextView mtv_time_weekly = null;
    TextView mtv_time_date = null;
    TextView tv_add_recommand = null;
    ImageView imageView_header = null;
    LinearLayout ll_first_title = null;
    /**
     * Header height in dp; converted to px for setHeaderViewSize and used in dp by ShowTitleBar.
     */
    int mTopHeight = 160;
    /**
     * Height of ll_first_title in dp, read from its layout params in InitViews2.
     */
    int mTopTitleHeight = 0;

    /*
     * 指定按钮 悬浮按钮控件
	 */
    FloatingActionButton fab_add = null;

    public static Fragment_1 instance = null;

    /**
     * Each new fragment overwrites the static instance, so it points at the most recently created
     * one.
     */
    public Fragment_1() {
        instance = this;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        // When the view already exists, the handler and list are reused as they are.
        if (mview == null) {
            mview = inflater.inflate(R.layout.activity_fragment_1, container, false);
            // 初始化GUI控件
            InitViews2(mview);
            mhandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    processMessage(msg);
                }
            };
            InitList();
        }
        // Runs on every view creation, not only the first, so the translucent status bar is set
        // again each time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        return mview;
    }

    /**
     * Loads a drawable only when the hour has changed since the last call; for example, at 09:30
     * the index is 9 and the image is title_bg_10.
     */
    private void setTitleBg() {
        int index_hour = timeFun.getNow().get(Calendar.HOUR_OF_DAY);
        if (mCurBgHour != index_hour) {
            imageView_header.setImageDrawable(fileFun.getResDrawable(this.getContext(), arrBgIds[index_hour]));
            mCurBgHour = index_hour;
        }
    }
    /**
     * Fades the fixed title bar in as the header scrolls up. With a 50 dp title, sel_top is 250
     * and the bar shows once the header top y (dp) is below 90. At y = 0 the alpha is (250 - 160)
     * * 255 / 200 = 114, and once y + 160 <= 50 the alpha stays at 255. The tv_add_recommand check
     * skips calls made before InitViews2 has finished.
     */
    private void ShowTitleBar() {
        if (tv_add_recommand == null) return;
        int[] inner_location = new int[2];
        pullexpandview.mHeaderContainer.getLocationOnScreen(inner_location);
        int y = inner_location[1];
        y = ctrlFun.px2dp(getActivity(), y);
        tv_add_recommand.getLocationOnScreen(inner_location);
        int y1 = inner_location[1];
        // The fade zone is tied to five title heights, so the alpha ranges from 0 to 255 across
        // it.
        int sel_top = mTopTitleHeight * 5;
        if (y < sel_top - mTopHeight) {
            int dest = sel_top;
            if (y + mTopHeight > mTopTitleHeight) {
                dest = y + mTopHeight;
                dest = sel_top - dest;
            } else {
                dest = sel_top - mTopTitleHeight;
            }

            ll_first_title.getBackground().setAlpha(dest * 255 / (sel_top - mTopTitleHeight));
            ll_first_title.setVisibility(View.VISIBLE);
        } else if (y == 0 && y1 <= 0) {
            ll_first_title.getBackground().setAlpha(255);
            ll_first_title.setVisibility(View.VISIBLE);
        } else {
            ll_first_title.setVisibility(View.GONE);
        }
    }
    /**
     * Reloads group and child data from the database into mExpandAcc. The first call creates the
     * adapter and opens groups 0 and 1, so at least two groups must exist. Later calls reuse the
     * adapter and force redraws by collapsing and expanding groups.
     */
    private void InitList() {
        // 重新加载一次列表资源
        mExpandAcc.InitList(MainActivity.m_dbAcc.findAll());
        if (mExpandAdpter == null) {
            mExpandAdpter = new ExpandAdpter(this.getActivity(), mExpandAcc.mgroupData, mExpandAcc.childData);
            mexpandableListView.setAdapter(mExpandAdpter);
            mexpandableListView.expandGroup(0);
            mexpandableListView.expandGroup(1);
        } else {
            // expand 无奈之举，处理分组刷新
            mexpandableListView.collapseGroup(0);
            mexpandableListView.expandGroup(0);
            mexpandableListView.collapseGroup(1);
            mexpandableListView.expandGroup(1);
            // Groups from index 2 on are touched only if already open; an open group that became
            // empty is closed.
            for (int i = 2; i < mExpandAcc.mgroupData.size(); i++) {
                if (mexpandableListView.isGroupExpanded(i)) {
                    // 如有修改，需刷新
                    if (mExpandAcc.mgroupData.get(i).getNum() > 0) {
                        mexpandableListView.collapseGroup(i);
                        mexpandableListView.expandGroup(i);
                    } else {
                        mexpandableListView.collapseGroup(i);
                    }
                }
            }
            // 由于列表可能整体插入一个分组数据
            if (mExpandAcc.mgroupData.get(0).getNum() == 0 && mExpandAcc.mgroupData.get(1).getNum() == 0) {
                // When both leading groups are empty, only the first non-empty later group is
                // opened, so the screen does not show nothing.
                for (int i = 2; i < mExpandAcc.mgroupData.size(); i++) {
                    if (mExpandAcc.mgroupData.get(i).getNum() > 0) {
                        if (!mexpandableListView.isGroupExpanded(i))
                            mexpandableListView.expandGroup(i);
                        break;
                    }
                }
            }
        }
    }
    /**
     * OK and ERR hide the label and ING and PRE show it; any other value changes only
     * mRefreshState.
     */
    public void setRefreshState(int num){
        mRefreshState = num;
        if (num == REFRESH_ERR) {
            tv_refresh.setText("同步失败");
            tv_refresh.setVisibility(View.GONE);
        } else if (num == REFRESH_OK) {
            tv_refresh.setText("同步成功");
            tv_refresh.setVisibility(View.GONE);
        }else if(num == REFRESH_ING){
            tv_refresh.setText("正在同步...");
            tv_refresh.setVisibility(View.VISIBLE);
        } else if (num == REFRESH_PRE) {
            tv_refresh.setText("同步");
            tv_refresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Message 4 carries a sync result in its Bundle. For example, 3 downloaded and 2 uploaded
     * gives "同步完成，下载3条，上传2条". The reload and toast happen only when something moved, but the
     * refresh state is set every time.
     */
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 4:
                Bundle bdata = msg.getData();
                boolean IsOk = bdata.getBoolean("IsOk");
                int mDownSyncNum = bdata.getInt("mDownSyncNum");
                int mUpSyncNum = bdata.getInt("mUpSyncNum");
                String msg_text = "同步完成";
                if (mDownSyncNum > 0)
                    msg_text = "同步完成，下载" + String.valueOf(mDownSyncNum) + "条";
                if (mUpSyncNum > 0)
                    msg_text += "，上传" + String.valueOf(mUpSyncNum) + "条";
                if (mDownSyncNum > 0 || mUpSyncNum > 0) {
                    // 因为行操作成功，修改了列表，重新加载一遍
                    MainActivity.mMainhandler.sendEmptyMessage(11);
                    // 吐丝大人登场
                    T.showText(getActivity(), msg_text);
                }
                setRefreshState(IsOk ? REFRESH_OK : REFRESH_ERR);
                break;
            case 11:
                InitList();
                break;
            default:
                break;
        }
    }
    /**
     * mTopTitleHeight is read before the scroll listeners that use it are attached.
     * tv_add_recommand is assigned late, which is why ShowTitleBar guards on it.
     */
    private void InitViews2(View v) {
        fab_add = (FloatingActionButton) v.findViewById(R.id.fab_add);
        fab_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddPanelActivity.class);
                // NEW_TASK is set because the intent may start from a non-activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        pullexpandview = (PullToZoomExpandListViewEx) v.findViewById(R.id.pullexpandview);
        ll_first_title = (LinearLayout) v.findViewById(R.id.ll_first_title);
        mTopTitleHeight = ctrlFun.px2dp(getActivity(), ll_first_title.getLayoutParams().height);
        pullexpandview.setOnPullScrollListener(new PullToZoomExpandListViewEx.OnPullScrollListener() {

            @Override
            public void OnPullScroll() {
                ShowTitleBar();
            }
        });
        pullexpandview.setOnPullZoomListener(new PullToZoomBase.OnPullZoomListener() {
            @Override
            public void onPullZooming(int newScrollValue) {
                // Arms or disarms a sync while the pull is in progress. This happens only outside
                // the cooldown, for a logged-in user (UserID > 0), and when no sync is running. A
                // pull converted to below -50 dp sets PRE, and anything shallower falls back to
                // OK.
                int sel_px = newScrollValue;

                if (timeFun.getNowUTC() - mLastUpdateUTC > 60 &&
                        MainActivity.m_dbAcc.mCurUser.UserID > 0 &&
                        mRefreshState != REFRESH_ING) {
                    int sel_dp = ctrlFun.px2dp(getActivity(), sel_px);
                    if (sel_dp < -50) {
                        if (mRefreshState != REFRESH_PRE)
                            setRefreshState(REFRESH_PRE);
                    } else {
                        if (mRefreshState != REFRESH_OK)
                            setRefreshState(REFRESH_OK);
                    }
                }
            }

            @Override
            public void onPullZoomEnd() {
                // Only an armed pull starts a sync. The ING state blocks re-arming until message 4
                // sets OK or ERR, and the stored time starts the cooldown.
                if (mRefreshState == REFRESH_PRE) {
                    // kick off
                    setRefreshState(REFRESH_ING);
                    MainActivity.m_dbAcc.mSync.StartSync();
                    mLastUpdateUTC = timeFun.getNowUTC();
                }
                ShowTitleBar();
            }
        });
        pullexpandview.setHeaderViewSize(ViewGroup.LayoutParams.MATCH_PARENT, ctrlFun.dp2px(getActivity(), mTopHeight));
        View view = pullexpandview.getHeaderView();
        tv_refresh = (TextView) view.findViewById(R.id.tv_refresh);
        mtv_time_weekly = (TextView) view.findViewById(R.id.tv_time_weekly);
        mtv_time_date = (TextView) view.findViewById(R.id.tv_time_date);
        tv_add_recommand = (TextView) view.findViewById(R.id.tv_add_recommand);

        tv_add_recommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AppContext.getContext(), discoveryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // mCurBgHour is reset before setTitleBg so a rebuilt header always gets an image.
        imageView_header = (ImageView) pullexpandview.getZoomView().findViewById(R.id.imageView_header);
        // Forces setTitleBg to load the image even if mCurBgHour was set before.
        mCurBgHour = -1;
        setTitleBg();
        mexpandableListView = pullexpandview.getPullRootView();
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // The about layout, minus its title, becomes a non-selectable footer below the list.
        View bottomView = inflater.inflate(R.layout.activity_about, null);
        bottomView.findViewById(R.id.title).setVisibility(View.GONE);
        mexpandableListView.addFooterView(bottomView, null, false);
        mexpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming the click (returning true) stops the list from collapsing groups with
                // index 0 or 1, and from toggling empty groups.
                GroupData info = (GroupData) mExpandAdpter.getGroup(groupPosition);
                if (info.getIndex() == 0 || info.getIndex() == 1)
                    return true;
                if (mExpandAdpter.getChildrenCount(groupPosition) <= 0)
                    return true;
                return false;
            }
        });
        mexpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
                // The row's clock ID and type pick the editor in ShowModify; returning false
                // leaves default handling in place.
                final BaseClock item = (BaseClock) mExpandAdpter.getChild(groupPosition, childPosition);
                if (item != null) {
                    ShowModify(item.mClock.ID, item.mClock.clock_type);
                }
                return false;
            }
        });

        mexpandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The position tags mark real rows; rows missing either tag, or with child
                // position -1, fall through to the normal long-click.
                if (view.getTag(R.layout.list_group_item) == null ||
                        view.getTag(R.layout.list_item) == null)
                    return false;
                final int groupPosition = Integer.parseInt(view.getTag(R.layout.list_group_item).toString());
                final int childPosition = Integer.parseInt(view.getTag(R.layout.list_item).toString());
                if (childPosition == -1)
                    return false;
                final BaseClock item = (BaseClock) mExpandAdpter.getChild(groupPosition, childPosition);
                if (item == null)
                    return false;
                // The menu is built as a comma-joined string and then split. Each label must match
                // a switch case below exactly, and "删除此任务" is always the last entry.
                String text_menu = "";
                if (item.CheckIsSkiped()) {
                    text_menu += "取消跳过,";
                } else {
                    if (item.CheckCanSkip(false))
                        text_menu += "跳过本次提醒,";
                    if (item.CheckCanSkip(true))
                        text_menu += "今天不再提醒,";
                }
                if (item.CheckIsDelay()){
                    text_menu += "取消延时,";
                }
                // Only countdowns (type 5) that have run out get a restart option.
                if (item.mClock.clock_type == 5 && item.GetRemainSec() <= 0) {
                    text_menu += "重新计时,";
                }
                text_menu += "删除此任务";
                final String[] arrItems = text_menu.split(",");

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(arrItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The choice is matched by its label text, not by its index, because the
                        // menu length varies with the clock's state.
                        switch (arrItems[i]) {
                            case "跳过本次提醒":
                                item.Skip(0);
                                break;
                            case "今天不再提醒":
                                item.Skip(1);
                                break;
                            case "取消跳过":
                                item.CancelSkip();
                                break;
                            case "删除此任务":
                                doDel(item);
                                break;
                            // Of the direct state changes here, only cancelling the delay sends
                            // the reload message; the skip actions send none from this code.
                            case "取消延时":
                                item.ZeroDelay(true);
                                MainActivity.mMainhandler.sendEmptyMessage(11);
                                break;
                            case "重新计时":
                                doRetime(item);
                                break;
                        }
                    }
                });
                builder.show();
                return true;
            }
        });
    }

    /**
     * Deletion happens only after the user confirms; cancelling or tapping outside the dialog
     * closes it without changes.
     */
    public void doDel(final BaseClock item) {
        SweetAlertDialog dialog = new SweetAlertDialog(mexpandableListView.getContext(), SweetAlertDialog.WARNING_TYPE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitleText("确定删除吗？");
        dialog.setConfirmText("删除");
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // 确定删除后的操作
                sweetAlertDialog.dismissWithAnimation();
                DeleteById(item.mClock.MY_GUID);
            }
        });
        dialog.setCancelText("取消");
        dialog.show();
    }

    /**
     * DAY_OF_WEEK (1 = Sunday to 7) indexes base.g_arrWeeks2. The date label shows the formatted
     * date with the ChineseCalendar's toStringEx text on a second line.
     */
    private void InitDateTime() {
        ChineseCalendar calendar = timeFun.getNowCN();
        mtv_time_weekly.setText(base.g_arrWeeks2[calendar.get(Calendar.DAY_OF_WEEK)]);
        mtv_time_date.setText(timeFun.Calendar2String(calendar, false) + "\n" + calendar.toStringEx());
    }

    /**
     * The row is removed from the list, the list reloaded and a sync started only when
     * DeleteToRecle reports success.
     */
    private void DeleteById(final String ID) {
        if (MainActivity.m_dbAcc.DeleteToRecle(ID)) {
            MainActivity.m_dbAcc.DeleteToList(ID, true);
            MainActivity.mMainhandler.sendEmptyMessage(11);
            MainActivity.m_dbAcc.mSync.StartSync();
        }
    }

    /**
     * Refreshes the header image, the date text and the clock order each time the fragment
     * returns, then asks for a list reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        setTitleBg();
        InitDateTime();
        MainActivity.m_dbAcc.sortClocks();
        MainActivity.mMainhandler.sendEmptyMessage(11);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Clock types 1, 3 and 5 open their matching editor with the ID as an extra, and other types
     * do nothing. An expired countdown asks to restart instead of opening the editor.
     */
    private void ShowModify(long ID, int clock_type) {
        if (clock_type == 1) {
            Intent intent = new Intent(AppContext.getContext(), AddClockActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ID", ID);
            startActivity(intent);
        } else if (clock_type == 3) {
            Intent intent = new Intent(AppContext.getContext(), AddBirthdayActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ID", ID);
            startActivity(intent);
        } else if (clock_type == 5) {
            BaseClock item = MainActivity.m_dbAcc.GetClockByID(ID);
            if (item != null && item.GetRemainSec() <= 0) {
                doRetime(item);
            } else {
                Intent intent = new Intent(AppContext.getContext(), AddCountDownActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ID", ID);
                startActivity(intent);
            }
        }
    }

    /**
     * "是" restarts the countdown and asks for a reload; "否" just closes the dialog.
     */
    private void doRetime(final BaseClock item) {
        new AlertDialog.Builder(mexpandableListView.getContext())
                .setMessage("已过期，是否重新计时？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        item.ReTiming();
                        MainActivity.mMainhandler.sendEmptyMessage(11);
                    }
                }).setNegativeButton("否", null).show();
    }
}
