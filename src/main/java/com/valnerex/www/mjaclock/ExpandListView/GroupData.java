/*
 * Holds a list group's name and index, both fixed at construction, plus an alarm count that starts
 * at zero until setNum changes it.
 */
package com.valnerex.www.mjaclock.ExpandListView;

//闹钟列表的分组：名称、固定序号(0今天…5已过期)、闹钟个数
public class GroupData {
  private String name;
  private int index;
  private int num=0;

  public GroupData(String name,int index){
    this.name=name;
    this.index=index;
  }

  public String getName(){
    return name;
  }

  public int getNum(){
    return num;
  }

  public void setNum(int num){
    this.num=num;
  }

  public int getIndex(){
    return index;
  }
}
