/*
 * Groups two discovery entries together with an index number.
 */
package com.valnerex.www.mjaclock.discovery;

public class discoveryItems {
    public discoveryItem itemOne = null;
    public discoveryItem itemTwo = null;
    public int index;
}
