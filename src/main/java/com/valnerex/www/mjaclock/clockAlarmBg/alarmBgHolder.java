/*
 * Groups the widgets of one list row that shows two backgrounds: a matching set of left and right
 * views plus an index, and it has no logic of its own.
 */
package com.valnerex.www.mjaclock.clockAlarmBg;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class alarmBgHolder {
    int index=0;
    LinearLayout layoutLeft,layoutRight,layoutLeftSel,layoutRightSel;

    TextView left_time_tip,left_time,left_title,left_content;
    LinearLayout left_bottom,alarm_left_zw;
    Button delete_left,previewLeft;


    TextView right_time_tip,right_time,right_title,right_content;
    LinearLayout right_bottom,alarm_right_zw;
    Button delete_right,previewRight;

}
