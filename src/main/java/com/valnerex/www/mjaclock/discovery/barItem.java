/*
 * One group tab; groupid -1 marks the built-in recommended tab.
 */
package com.valnerex.www.mjaclock.discovery;

class barItem {
    int groupid;
    String groupname;
}
