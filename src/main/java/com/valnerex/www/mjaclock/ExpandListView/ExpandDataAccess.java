/*
 * Sorts clocks into six fixed day-range buckets for the expandable list and stores each bucket's
 * size on its group. The constructor creates the groups and one empty child list per group.
 * InitList then clears those lists, advances passed repeating clocks and files each clock by its
 * day count.
 */
package com.valnerex.www.mjaclock.ExpandListView;

import com.valnerex.www.mjaclock.fun.BaseClock;

import java.util.ArrayList;
import java.util.List;

public class ExpandDataAccess {
  public List<GroupData> mgroupData=new ArrayList<>();
  public List<List<BaseClock>> childData = new ArrayList<>();

  public ExpandDataAccess(){
    // Each group's index must equal its position in both lists, because InitList adds to buckets 0
    // to 5 by fixed number.
    mgroupData.add(new GroupData("今天",0));
    mgroupData.add(new GroupData("明天",1));
    mgroupData.add(new GroupData("七天内",2));
    mgroupData.add(new GroupData("30天内",3));
    mgroupData.add(new GroupData("30天以上",4));
    mgroupData.add(new GroupData("已过期",5));
    //初始化放置数据的List
    for(int i=0;i<mgroupData.size();i++){
      childData.add(new ArrayList<BaseClock>());//加载子元素数据
    }
  }

  public void Clear(){
    for (int i=0;i<childData.size();i++){
      childData.get(i).clear();
    }
  }

  public void InitList(List<BaseClock> ListData){
    Clear();
    long deys;
    for(BaseClock item : ListData){
      // Passed repeating clocks, running or paused, get their next time first, so they are
      // bucketed by that time instead of as expired.
      if(item.mClock.run_state==0 || item.mClock.run_state==1) {
        if(item.mClock.round_type != 0 && !item.CheckIsDelay() ) { //若为循环提醒，则计算下次提醒时间。
          if(item.CheckIsPassed()) {//若为已过期
            item.CalNextTime();
          }
        }
      }
      deys=item.GetDaysNumInt();
      // For example, 7 days goes to group 2 and 8 days to group 3; negative counts go to the
      // expired group 5.
      if(deys<0){
        childData.get(5).add(item);
      }else if(deys==0){
        childData.get(0).add(item);
      }else if(deys==1){
        childData.get(1).add(item);
      }else if(deys<=7){
        childData.get(2).add(item);
      }else if(deys<=30){
        childData.get(3).add(item);
      }else {
        childData.get(4).add(item);
      }
    }
    for(int i=0;i<mgroupData.size();i++){
      //设置每组的count
      mgroupData.get(i).setNum(childData.get(i).size());
    }
  }
}
