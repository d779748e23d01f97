/*
 * Binds clocks, sorted into group lists, to an expandable list. getGroupView draws each group
 * header with a count and a style chosen by the group's index and expansion state, and
 * getChildView draws each clock row with a type icon, due time, day count and remaining time. Row
 * views are recycled through view holders kept in the view tag, and each view also stores its
 * group and child position as tags keyed by layout ids. Tapping a row's run area toggles that
 * clock's run state through the database access held by MainActivity, reschedules the clock and
 * repaints only that row. setData replaces the group and child lists together, by reference.
 */
package com.valnerex.www.mjaclock.ExpandListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.adpter.ClockHolder;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.fileFun;

import java.util.List;

public class ExpandAdpter extends BaseExpandableListAdapter {
  private Context mContext;
  private LayoutInflater inflater = null;
  private List<GroupData> groupData;
  /**
   * Indexed in parallel with groupData: entry i holds the clocks of group i, so both lists need
   * the same length and order.
   */
  private List<List<BaseClock>> childData;
  Drawable mdrawAlarm;
  Drawable mdrawCD;
  Drawable mdrawBirth;
  /**
   * One instance shared by every group header; getGroupView overwrites its height on each bind and
   * assigns it to the header layout again.
   */
  LinearLayout.LayoutParams mLayoutItemLP=new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT);


  public ExpandAdpter(Context context, List<GroupData> groupData, List<List<BaseClock>> childData) {
    this.mContext = context;
    this.groupData = groupData;
    this.childData = childData;
    inflater = LayoutInflater.from(mContext);
    // The three type icons are loaded once here and reused for every child row.
    mdrawAlarm = fileFun.getResDrawable(context,R.drawable.ctype_alarm);
    mdrawBirth = fileFun.getResDrawable(context,R.drawable.ctype_birthday);
    mdrawCD = fileFun.getResDrawable(context,R.drawable.ctype_countdown);
  }

  /**
   * Swaps both references without triggering a redraw; pass the lists as a matching pair, since
   * getChildrenCount indexes childData by group position.
   */
  public void setData( List<GroupData> groupData, List<List<BaseClock>> childData){
    this.groupData = groupData;
    this.childData = childData;
  }

  @Override
  public int getGroupCount() {
    if(null!=groupData){
      return groupData.size();
    }
    return 0;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    if(null!=childData){
      // Assumes childData has an entry for every group position; a missing entry makes get throw
      // IndexOutOfBoundsException.
      return childData.get(groupPosition).size();
    }
    return 0;
  }

  @Override
  public Object getGroup(int groupPosition) {
    return groupData.get(groupPosition);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return childData.get(groupPosition).get(childPosition);
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    GroupViewHolder groupViewHolder;
    if (convertView == null) {
      convertView = LayoutInflater.from(mContext).inflate(R.layout.list_group_item, null);
      groupViewHolder = new GroupViewHolder();
      groupViewHolder.layoutItem = convertView.findViewById(R.id.layout_item);
      groupViewHolder.tv_name = convertView.findViewById(R.id.tv_name);
      groupViewHolder.tv_num = convertView.findViewById(R.id.tv_num);
      // The holder goes in the plain tag, while the keyed tags set at the end of this method hold
      // positions, so both live on the same view.
      convertView.setTag(groupViewHolder);
    } else {
      groupViewHolder = (GroupViewHolder) convertView.getTag();
    }

    GroupData data = groupData.get(groupPosition);
    groupViewHolder.tv_name.setText(data.getName());
    groupViewHolder.tv_num.setText(String.format("%d",
        data.getNum()));
    // Index 0 and 1 headers always get 10 px vertical padding and the expanded background; other
    // headers get 40 px and switch colours with expansion, e.g. a collapsed index 3 header shows
    // white text on colorGroupNor.
    int idx = data.getIndex();
    if(idx ==0){ //今天
      groupViewHolder.tv_name.setTextColor(ContextCompat.getColor(mContext, R.color.colorRed));
      groupViewHolder.layoutItem.setBackgroundColor(
          ContextCompat.getColor(mContext, R.color.colorGroupDown));
      groupViewHolder.layoutItem.setPadding(80,10,80,10);
    }else if(idx ==1){ //明天
      groupViewHolder.tv_name.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextViewNormal));
      groupViewHolder.layoutItem.setBackgroundColor(
          ContextCompat.getColor(mContext, R.color.colorGroupDown));
      groupViewHolder.layoutItem.setPadding(80,10,80,10);
    }else{
      groupViewHolder.tv_name.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextViewNormal));
      groupViewHolder.layoutItem.setPadding(80,40,80,40);
      if(isExpanded){
        groupViewHolder.tv_name.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextViewNormal));
        groupViewHolder.layoutItem.setBackgroundColor(
            ContextCompat.getColor(mContext, R.color.colorGroupDown));
      }else{
        groupViewHolder.tv_name.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        groupViewHolder.layoutItem.setBackgroundColor(
            ContextCompat.getColor(mContext, R.color.colorGroupNor));
      }
    }
    // This runs after the style branch, so for an empty group the transparent background replaces
    // whichever colour was set above, and the 1 px height hides the header whatever its index.
    if(data.getNum()<=0){
       //为空时高度缩小
      mLayoutItemLP.height=1;
      groupViewHolder.layoutItem.setBackgroundColor(
          ContextCompat.getColor(mContext, R.color.colorTransparent));
    }else{
      // Non-empty groups must reset the height, because the shared params may still hold 1 from an
      // empty group bound earlier.
      mLayoutItemLP.height= ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    groupViewHolder.layoutItem.setLayoutParams(mLayoutItemLP);

    // Positions are stored as tags keyed by layout ids; a child position of -1 marks the view as a
    // group header rather than a clock row.
    convertView.setTag(R.layout.list_group_item, groupPosition);
    convertView.setTag(R.layout.list_item, -1);
    return convertView;
  }

  class GroupViewHolder {
    TextView tv_name;
    TextView tv_num;
    LinearLayout layoutItem;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    final ClockHolder clockHolder;

    // A new row gets its holder and its only click listener here; recycled rows reuse both.
    if (convertView == null) {
      clockHolder = new ClockHolder();
      convertView = inflater.inflate(R.layout.list_item, null);
      clockHolder.item_tv_title = convertView.findViewById(R.id.item_tv_title);
      clockHolder.item_tv_day = convertView.findViewById(R.id.item_tv_day);
      clockHolder.item_tv_time = convertView.findViewById(R.id.item_tv_time);
      clockHolder.item_tv_remain = convertView.findViewById(R.id.item_tv_remain);
      clockHolder.item_switch_isrun = convertView.findViewById(R.id.switch_isrun);
      clockHolder.item_layout_isrun = convertView.findViewById(R.id.layout_isrun);

      //定义点击事件
      clockHolder.item_layout_isrun.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Reads clockHolder.ID at click time, and the bind below updates that ID on every reuse,
          // so a recycled row acts on the clock it currently shows; the clock is reloaded from the
          // database access rather than taken from childData.
          BaseClock item = MainActivity.m_dbAcc.GetClockByID(clockHolder.ID);
          int state = item.mClock.run_state;
          // Toggles between 1 and 0; any state other than 1 becomes 1. The switch and colours
          // below treat 0 as running.
          if (state == 1) {  //若状态未启动，则启动
            state = 0;
          } else { //若状态为已启动，则停止。
            state = 1;
          }
          item.SetRunState(state);
          // The next time is recalculated and the alarm reset after the new state is set, then the
          // remaining time is read so it reflects the new schedule.
          item.CalNextTime();
          item.resetAlarm();
          clockHolder.item_tv_remain.setText(item.GetRemainTimeHtml());

          int ctextColor;
          if (item.mClock.run_state == 0) {
            ctextColor = ContextCompat.getColor(mContext, R.color.colorTextViewNormal);
          } else {
            ctextColor = ContextCompat.getColor(mContext, R.color.colorTextViewDisabled);
          }
          clockHolder.item_tv_time.setTextColor(ctextColor);
          clockHolder.item_tv_day.setTextColor(ctextColor);
          clockHolder.item_tv_title.setTextColor(ctextColor);
          clockHolder.item_tv_remain.setTextColor(ctextColor);

          clockHolder.item_tv_title.setText(baseFun.String2Html(item.getStrForShow()));
          // Only this row's views are repainted here.
          clockHolder.item_switch_isrun.setChecked(item.mClock.run_state == 0);
        }
      });
      convertView.setTag(clockHolder);
    } else {
      clockHolder = (ClockHolder) convertView.getTag();
    }

    int ctextColor;
    // This bind runs for both new and recycled rows, so each field the click handler sets is also
    // set here from the list's clock.
    BaseClock item = childData.get(groupPosition).get(childPosition);
    clockHolder.ID = item.mClock.ID;
    clockHolder.item_tv_time.setText(item.GetToTime());
    clockHolder.item_tv_day.setText(item.GetDaysNum());
    //加类别前面的图标
    if (item.mClock.clock_type == 1) {//闹钟
      clockHolder.item_tv_title.setCompoundDrawables(
          mdrawAlarm, null, null, null);
    } else if (item.mClock.clock_type == 3) {//生日
      clockHolder.item_tv_title.setCompoundDrawables(
          mdrawBirth, null, null, null);
    } else if (item.mClock.clock_type == 5) {//倒数
      clockHolder.item_tv_title.setCompoundDrawables(
          mdrawCD, null, null, null);
    }
    clockHolder.item_tv_title.setText(baseFun.String2Html(item.getStrForShow()));
    clockHolder.item_switch_isrun.setChecked(item.mClock.run_state == 0);
    clockHolder.item_tv_remain.setText(item.GetRemainTimeHtml());

    // run_state 0 draws the row in the normal colour with the switch checked; any other value uses
    // the disabled colour.
    if (item.mClock.run_state == 0) {
      ctextColor = ContextCompat.getColor(mContext, R.color.colorTextViewNormal);
    } else {
      ctextColor = ContextCompat.getColor(mContext, R.color.colorTextViewDisabled);
    }
    clockHolder.item_tv_time.setTextColor(ctextColor);
    clockHolder.item_tv_day.setTextColor(ctextColor);
    clockHolder.item_tv_title.setTextColor(ctextColor);
    clockHolder.item_tv_remain.setTextColor(ctextColor);

    convertView.setTag(R.layout.list_group_item, groupPosition);
    // Same keyed tags as the group header, with the real child position instead of -1.
    convertView.setTag(R.layout.list_item, childPosition);
    return convertView;
  }

  //控制列表项是否能够被选择
  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
  }

  @Override
  public void onGroupCollapsed(int groupPosition) {
  }

  @Override
  public void onGroupExpanded(int groupPosition) {
  }

  @Override
  public long getCombinedChildId(long groupId, long childId) {
    return 0;
  }

  @Override
  public long getCombinedGroupId(long groupId) {
    return 0;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

}
