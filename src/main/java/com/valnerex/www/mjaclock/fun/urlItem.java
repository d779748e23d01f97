/*
 * Four public string fields, each starting as an empty string rather than null.
 */
package com.valnerex.www.mjaclock.fun;

//网址资源数据结构
public class urlItem {
    public String urltitle="";
    public String urlpic="";
    public String url="";
    public String urldiscription="";
}
