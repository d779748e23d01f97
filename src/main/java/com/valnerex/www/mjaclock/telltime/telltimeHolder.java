/*
 * Holds a slot's time TextView so the settings screen can recolour it.
 */
package com.valnerex.www.mjaclock.telltime;

import android.widget.TextView;

public class telltimeHolder {
    public TextView time = null;
}
