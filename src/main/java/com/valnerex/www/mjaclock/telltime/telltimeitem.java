/*
 * Holds one half-hour slot of the talking clock and whether it is announced.
 */
package com.valnerex.www.mjaclock.telltime;

public class telltimeitem {
    public String time = "";          // "HH:mm"，整点或半点
    public boolean bIsOpen = false;   // 该时间是否报时
}
