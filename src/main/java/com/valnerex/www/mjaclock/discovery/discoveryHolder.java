/*
 * Holds the views of one list row's two tiles and the row's mDataType index, which is refreshed on
 * each bind and read by the click listeners.
 */
package com.valnerex.www.mjaclock.discovery;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class discoveryHolder
{
    public LinearLayout layout1;
    public TextView tv_clicknum1;
    public TextView tv_title1;
    public ImageButton imgBtn1;

    public LinearLayout layout2;
    public TextView tv_clicknum2;
    public TextView tv_title2;
    public ImageButton imgBtn2 ;

    int index=0;
}
