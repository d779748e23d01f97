/*
 * Feeds a list of telltimeitem to a grid. Each cell is the item_telltime layout, whose one
 * TextView shows the slot's time, coloured colorTellSel when announced and colorTellNor otherwise.
 * The adapter keeps the caller's list itself, so flipping an item's bIsOpen and calling
 * notifyDataSetChanged recolours that cell.
 */
package com.valnerex.www.mjaclock.telltime;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;

import java.util.List;

/**
 * Grid of the half-hour slots: each cell shows the time, coloured by whether it is announced.
 */
public class temltimeAdpter extends BaseAdapter {
    private List<telltimeitem> mData = null;
    private Context mContext = null;
    private LayoutInflater inflater = null;

    public temltimeAdpter(Context context, List<telltimeitem> data) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        mData = data;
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
        // The position doubles as the id, since items carry no key of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        telltimeHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_telltime, parent, false);
            holder = new telltimeHolder();
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            // The holder is kept as the view's tag so that a recycled cell skips findViewById.
            convertView.setTag(holder);
        } else {
            holder = (telltimeHolder) convertView.getTag();
        }
        telltimeitem item = mData.get(position);
        holder.time.setText(item.time);
        // The colour is set on every bind, not only on inflate, because a recycled cell may still
        // carry another slot's colour.
        holder.time.setTextColor(ContextCompat.getColor(mContext,
                item.bIsOpen ? R.color.colorTellSel : R.color.colorTellNor));
        return convertView;
    }
}
