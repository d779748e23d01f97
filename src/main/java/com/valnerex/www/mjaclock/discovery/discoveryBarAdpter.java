/*
 * Adapts the group tabs for the horizontal grid. It colors the tab whose groupid equals curType
 * with the primary color and the others with the normal text color. discoveryActivity sets curType
 * and then notifies this adapter so the labels recolor.
 */
package com.valnerex.www.mjaclock.discovery;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;

import java.util.List;

public class discoveryBarAdpter extends BaseAdapter {


    // -1 表示推荐分组
    public int curType = -1;


    public List<barItem> mData =null;
    private Context mContext = null;
    private LayoutInflater inflater = null;
    public boolean m_bShowNormal = true;

    public discoveryBarAdpter(Context mContext, List list) {
        this.mContext = mContext;
        this.inflater = LayoutInflater.from(mContext);
        this.SetDate(list);
    }

    /**
     * Clears the list held before, if it has items, then keeps a reference to the given list.
     */
    public void SetDate(List list) {
        if(mData!=null &&mData.size()>0){
            mData.clear();
        }
        mData = list;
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
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        barHolder holder;
        if(convertView==null){
            holder  = new barHolder();
            convertView = inflater.inflate(R.layout.item_discovery_bar,null);
            holder.tv_groupname = (TextView) convertView.findViewById(R.id.tv_groupname);
            convertView.setTag(holder);
        }
        else{
            holder = (barHolder)convertView.getTag();
        }

        barItem item = mData.get(position);
        holder.tv_groupname.setText(item.groupname);

        // Checked on every bind, since a recycled cell may have shown the selected tab before.
        if(curType==item.groupid)
        {
            holder.tv_groupname.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        }
        else{
            holder.tv_groupname.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextViewNormal));
        }

        return convertView;
    }
}
