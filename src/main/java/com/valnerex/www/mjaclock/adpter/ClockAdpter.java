/*
 * Binds a list of BaseClock objects to list rows that show a title with a type icon, a day count,
 * a time, the remaining time and a run switch. Rows are recycled through ClockHolder objects
 * stored as view tags. Each holder keeps the ID of the clock its row shows, so the row's click
 * handler can fetch that clock through MainActivity.m_dbAcc. The handler toggles the clock's run
 * state, recomputes its next time, resets its alarm and then refreshes the list. Binding a row can
 * itself change data, because it advances a passed repeating clock's next trigger time.
 */
package com.valnerex.www.mjaclock.adpter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.baseFun;

import java.util.HashMap;
import java.util.List;

public class ClockAdpter extends BaseAdapter {

    /**
     * Replaced only through SetDate, which does not call notifyDataSetChanged. getCount and
     * getItem read it directly, so it must be non-null before the list asks for rows.
     */
    public List<BaseClock> mData = null;
    private Context mContext = null;
    private LayoutInflater inflater=null;

    /**
     * Loaded once in the constructor and shared by every row. Their bounds are set there because
     * setCompoundDrawables draws a drawable only at bounds it already has.
     */
    Drawable mdrawAlarm,mdrawBirth,mdrawCD;

    public boolean m_bShowNormal=true;
    @Override
    public long getItemId(int position) {
        // A row's ID is simply its position, not the clock's database ID; that one is kept in
        // ClockHolder.ID.
        return position;
    }
    public ClockAdpter(Context p_Context, List list) {
        this.mContext = p_Context;
        inflater = LayoutInflater.from(mContext); // 初始化 LayoutInflater 对象
        // Keeps the caller's list reference as mData.
        SetDate(list);

        mdrawAlarm = ContextCompat.getDrawable(mContext, R.drawable.ctype_alarm);
        mdrawAlarm.setBounds(0, 0, mdrawAlarm.getMinimumWidth(), mdrawAlarm.getMinimumHeight());

        mdrawBirth = ContextCompat.getDrawable(mContext, R.drawable.ctype_birthday);
        mdrawBirth.setBounds(0, 0, mdrawBirth.getMinimumWidth(), mdrawBirth.getMinimumHeight());

        mdrawCD = ContextCompat.getDrawable(mContext, R.drawable.ctype_countdown);
        mdrawCD.setBounds(0, 0, mdrawCD.getMinimumWidth(), mdrawCD.getMinimumHeight());

    }

    public void SetDate(List data) {
        this.mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ClockHolder holder;
        if (convertView == null)
        {
            holder = new ClockHolder();
            // Inflated with no parent, and built only when no recycled view is offered; recycled
            // views reuse the holder stored in their tag.
            convertView = inflater.inflate(R.layout.list_item, null);
            holder.item_tv_title = (TextView) convertView.findViewById(R.id.item_tv_title);
            holder.item_tv_day = (TextView) convertView.findViewById(R.id.item_tv_day);
            holder.item_tv_time = (TextView) convertView.findViewById(R.id.item_tv_time);
            holder.item_tv_remain=(TextView) convertView.findViewById(R.id.item_tv_remain);
            holder.item_switch_isrun= (Switch) convertView.findViewById(R.id.switch_isrun);
            holder.item_layout_isrun=(LinearLayout)convertView.findViewById(R.id.layout_isrun);
            // Attached once per inflated row. It reads holder.ID at click time, so a recycled row
            // acts on whichever clock it shows now.
            holder.item_layout_isrun.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clock is looked up by ID in the database access's list (the objects
                    // findAll hands out). Its run_state flips between 1 and 0, then the next time
                    // and the alarm are recomputed.
                    BaseClock bc= MainActivity.m_dbAcc.GetClockByID(holder.ID);
                    // run_state 1 becomes 0, and any other value becomes 1. For example, a clock
                    // at 0 toggles to 1, and then CalNextTime and resetAlarm run on the new state.
                    bc.SetRunState(bc.mClock.run_state==1?0:1);
                    bc.CalNextTime();
                    bc.resetAlarm();

                    notifyDataSetChanged();
                    // The switch is checked exactly when run_state is 0, so toggling a clock from
                    // 1 to 0 turns the switch on.
                    holder.item_switch_isrun.setChecked(bc.mClock.run_state == 0 ? true : false);
                }
            });
            convertView.setTag(holder);
        }
        else
        {
            holder = (ClockHolder)convertView.getTag();
        }

        BaseClock bc= null;
        bc = (BaseClock)getItem(position);
        // Set on every bind, whether the view is new or recycled, so the click handler always
        // targets this position's clock.
        holder.ID=bc.mClock.ID;
        // Binding can change data: a repeating clock (round_type not 0) with run_state 0 or 1 whose
        // time has passed and is not delayed gets its next time recalculated before it is shown.
        if((bc.mClock.run_state==0 || bc.mClock.run_state==1) && bc.mClock.round_type!=0)
        {
            if (!bc.CheckIsDelay() && bc.CheckIsPassed()) {
                bc.CalNextTime();
                //查找并修改闹钟的下一次触发时间
            }
        }
        holder.item_tv_time.setText(bc.GetToTime());
        holder.item_tv_day.setText(bc.GetDaysNum());
        // Only clock_type 1, 3 and 5 get an icon here: alarm, birthday and countdown, in that
        // order. Other types set no drawable in this method.
        if(bc.mClock.clock_type==1) {
            holder.item_tv_title.setCompoundDrawables(mdrawAlarm, null, null,null);
        }
        else if(bc.mClock.clock_type==3) {
            holder.item_tv_title.setCompoundDrawables(mdrawBirth, null, null,null);
        }
        else if(bc.mClock.clock_type==5) {
            holder.item_tv_title.setCompoundDrawables(mdrawCD, null, null,null);
        }

        holder.item_tv_title.setText(baseFun.String2Html(bc.getStrForShow()));

        // The same rule as in the click handler: checked means run_state 0.
        holder.item_switch_isrun.setChecked(bc.mClock.run_state==0? true:false);

        // A delayed clock gets the delayed label placed in front of its remaining time; other
        // clocks show the remaining time alone.
        if (bc.CheckIsDelay()) {
            holder.item_tv_remain.setText("已延时，" + bc.GetRemainTime());
        } else {
            holder.item_tv_remain.setText(bc.GetRemainTime());
        }
        return convertView;
    }

    /**
     * @return 能删除的条数
     */
    public int GetCanDelNum() {
        // Every item in the list counts as deletable, so this is just the list size.
        return mData.size();
    }

    public boolean CheckIsAllSeleced() {
        // True whenever the list is non-empty and false for an empty list.
        return GetCanDelNum() != 0;
    }

    public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
    }
}
