/*
 * Binds the rows of the discovery list, each holding one wide entry or two side-by-side entries. A
 * view is inflated once per recycled cell, and its click listeners are attached then. They read
 * the row index from the holder at click time, so a recycled cell acts on the row it currently
 * shows. Tapping a tile opens discoveryDetailActivity with the row index and which tile was
 * tapped. Tapping a tile's button inserts that entry into the database if it is not there yet.
 * Tile height, background image and button state are set on every bind.
 */
package com.valnerex.www.mjaclock.discovery;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnerex.www.mjaclock.AppContext;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.tools.T;

import java.util.List;

public class discoveryAdpter extends BaseAdapter {


    /**
     * Rows to show; this is the caller's list, so changes to it appear after notifyDataSetChanged.
     */
    public List<discoveryItems> mData =null;
    private Context mContext = null;
    private LayoutInflater inflater = null;
    public boolean m_bShowNormal = true;

    /**
     * Placeholder background; each tile gets a copy made from its constant state.
     */
    Drawable mDrawbleDef = null;

    /**
     * Only its height is used, as a carrier for the tile height chosen in getView.
     */
    LinearLayout.LayoutParams mLayoutItemLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    public discoveryAdpter(Context mContext, List list) {
        this.mContext = mContext;
        this.inflater = LayoutInflater.from(mContext);
        this.SetDate(list);
        mDrawbleDef = ContextCompat.getDrawable(mContext,R.drawable.select_gradien_bs);
        mDrawbleDef.setBounds(0, 0, mDrawbleDef.getMinimumWidth(), mDrawbleDef.getMinimumHeight());
    }

    public void SetDate(List list) {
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


        discoveryHolder holder;

        if(convertView==null){
            holder  = new discoveryHolder();
            // The listeners capture this holder rather than position, since position would be
            // stale once the view is recycled.
            final discoveryHolder clickHolder = holder;
            convertView = inflater.inflate(R.layout.item_discovery,null);

            holder.layout1 =(LinearLayout) convertView.findViewById(R.id.layout1);
            holder.layout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AppContext.getContext(),discoveryDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // first_or_two tells the detail screen which entry of the row to open: 1 for
                    // itemOne, 2 for itemTwo.
                    intent.putExtra("index",clickHolder.index);
                    intent.putExtra("first_or_two",1);
                    mContext.startActivity(intent);
                }
            });
            holder.tv_clicknum1 =(TextView) convertView.findViewById(R.id.tv_clicknum1);
            holder.tv_title1 =(TextView) convertView.findViewById(R.id.tv_title1);
            holder.imgBtn1 =(ImageButton) convertView.findViewById(R.id.imgBtn1);
            holder.imgBtn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Adds only an entry that is not stored yet; on success the button switches to
                    // the check icon at once, without waiting for a rebind.
                    if(!mData.get(clickHolder.index).itemOne.CheckIsExsit()){

                        if(mData.get(clickHolder.index).itemOne.InsertToDb())
                        {
                            clickHolder.imgBtn1.setImageResource(R.drawable.gou_white);
                            clickHolder.imgBtn1.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorDiscoverBtnOk));
                            T.showText(mContext,"添加成功");
                        }
                        else{
                            T.showText(mContext,"添加失败");
                        }
                    }

                }
            });
            holder.layout2 =(LinearLayout) convertView.findViewById(R.id.layout2);
            holder.layout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The second tile is hidden when the row has no second entry; this check keeps
                    // a tap from opening a detail screen with no entry.
                    if(mData.get(clickHolder.index).itemTwo!=null) {
                        Intent intent = new Intent(AppContext.getContext(), discoveryDetailActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("index",clickHolder.index);
                        intent.putExtra("first_or_two",2);
                        mContext.startActivity(intent);
                    }
                }
            });
            holder.tv_clicknum2 =(TextView) convertView.findViewById(R.id.tv_clicknum2);
            holder.tv_title2 =(TextView) convertView.findViewById(R.id.tv_title2);
            holder.imgBtn2 =(ImageButton) convertView.findViewById(R.id.imgBtn2);
            holder.imgBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    if(mData.get(clickHolder.index).itemTwo!=null && !mData.get(clickHolder.index).itemTwo.CheckIsExsit()){
                        if(mData.get(clickHolder.index).itemTwo.InsertToDb())
                        {
                            clickHolder.imgBtn2.setImageResource(R.drawable.gou_white);
                            clickHolder.imgBtn2.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorDiscoverBtnOk));
                            T.showText(mContext,"添加成功");
                        }
                        else{
                            T.showText(mContext,"添加失败");
                        }
                    }
                }
            });
            convertView.setTag(holder);
        }
        else{
            holder = (discoveryHolder)convertView.getTag();
        }


        discoveryItems item = mData.get(position);
        // Refreshes the index the listeners read, since this view may now show a different row.
        holder.index = item.index;

        // Reset both backgrounds first so a recycled view does not keep the previous row's image
        // when the current item has none yet. Each tile gets a drawable of its own.
        holder.layout1.setBackground(mDrawbleDef.getConstantState().newDrawable());
        holder.layout2.setBackground(mDrawbleDef.getConstantState().newDrawable());

        holder.tv_clicknum1.setText(String.format("%d",item.itemOne.clickNum));
        holder.tv_title1.setText(item.itemOne.strTitle);

        // A single-entry row uses a 300 px height and the large image, while a two-entry row uses
        // 400 px and each entry's small image. An image replaces the placeholder only once
        // downloadImgs has loaded it.
        if(item.itemTwo==null)
        {
            mLayoutItemLP.height=300;
            holder.layout2.setVisibility(View.GONE);
            if(item.itemOne.bdImgBig!=null)
            {
                holder.layout1.setBackground(item.itemOne.bdImgBig);
            }
        }
        else{
            holder.layout2.setVisibility(View.VISIBLE);
            holder.tv_clicknum2.setText(String.format("%d",item.itemTwo.clickNum));
            holder.tv_title2.setText(item.itemTwo.strTitle);

            mLayoutItemLP.height=400;
            if(item.itemOne.bdImg!=null)
            {
                holder.layout1.setBackground(item.itemOne.bdImg);
            }
            if(item.itemTwo.bdImg!=null)
            {
                holder.layout2.setBackground(item.itemTwo.bdImg);
            }
        }
        // The tiles take the row's height.
        holder.layout1.getLayoutParams().height = mLayoutItemLP.height;
        holder.layout2.getLayoutParams().height = mLayoutItemLP.height;
        holder.layout1.requestLayout();
        holder.layout2.requestLayout();

        // Button state is reset on each bind so a recycled view shows the check or add icon for
        // its current entries.
        if(item.itemOne.CheckIsExsit()){
            holder.imgBtn1.setImageResource(R.drawable.gou_white);
            holder.imgBtn1.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorDiscoverBtnOk));
        }
        else{
            holder.imgBtn1.setImageResource(R.drawable.add_white);
            holder.imgBtn1.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorDiscoverBtnNor));
        }
        if(item.itemTwo!=null) {
            if (item.itemTwo.CheckIsExsit()) {
                holder.imgBtn2.setImageResource(R.drawable.gou_white);
                holder.imgBtn2.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorDiscoverBtnOk));
            } else {
                holder.imgBtn2.setImageResource(R.drawable.add_white);
                holder.imgBtn2.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorDiscoverBtnNor));
            }
        }

        return convertView;
    }
}
