/*
 * Holds one list row's views for reuse by ClockAdpter, together with the ID of the clock the row
 * shows, which the row's click handler reads.
 */
package com.valnerex.www.mjaclock.adpter;

import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class ClockHolder {
    public TextView item_tv_title;
    public TextView item_tv_day;
    public TextView item_tv_time;
    public TextView item_tv_remain;
    public Switch item_switch_isrun;
    public LinearLayout item_layout_isrun;
    public long ID;
}
