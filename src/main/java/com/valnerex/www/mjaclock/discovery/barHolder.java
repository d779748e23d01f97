/*
 * Caches the group-name label of one recycled tab cell in the bar.
 */
package com.valnerex.www.mjaclock.discovery;

import android.widget.TextView;

class barHolder {
      TextView tv_groupname;
}
