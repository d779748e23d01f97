/*
 * Feeds a list of alarm background choices laid out two to a row, each row an alarmbgItem with a
 * left and a right slot. getView inflates item_alarmbg once per new row view, caches its views in
 * an alarmBgHolder and wires preview, select and delete clicks that look the row up through
 * holder.index at click time. The chosen background's name and text color live in the
 * "sp_mjaclock" preferences under "warm_bg" and "warm_text_color", mirrored in mStrNowSel, which
 * getView compares with each slot name to draw the selection mark. Deleting a custom slot removes
 * its file, then blanks the slot or drops the row, and redraws.
 */
package com.valnerex.www.mjaclock.clockAlarmBg;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.fun.fileFun;
import com.valnerex.www.mjaclock.tools.screenUtils;

import java.util.List;

public class alarmBgSetAdpter extends BaseAdapter
{
    /**
     * Rows shown by the list. Each item's index must equal its position in this list, because
     * every click listener fetches its row with mData.get(holder.index). Deletion edits this list
     * in place, so it is the same list object the caller passed in.
     */
    public List<alarmbgItem> mData = null;
    private Context mContext = null;
    private LayoutInflater inflater = null;
    /**
     * Name of the currently chosen background, kept equal to the "warm_bg" preference by every
     * write below; an empty slot's name "" never matches it because selecting an empty slot is
     * refused.
     */
    public String mStrNowSel = "";
    /**
     * A field initializer runs before the constructor body, so the constructor can already read
     * the saved selection from it.
     */
    private SharedPreferences sp = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
    private int mItemHeight = 0;

    public alarmBgSetAdpter(Context context, List list)
    {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        // With nothing saved yet, the bundled default "def_0" counts as selected.
        mStrNowSel = sp.getString("warm_bg", "def_0");
        SetDate(list);
    }
    /**
     * Only stores the list reference and does not call notifyDataSetChanged, so a caller replacing
     * the data after the list is shown must trigger the redraw itself.
     */
    public void SetDate(List data)
    {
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

    /**
     * Looks up the row's views once per inflated view. It must run before initSelectHolder, which
     * attaches listeners to layoutLeft and layoutRight found here.
     */
    private void InitHolder(final alarmBgHolder holder, View convertView)
    {
        holder.layoutLeft = (LinearLayout)convertView.findViewById(R.id.layout_left);
        holder.layoutRight = (LinearLayout)convertView.findViewById(R.id.layout_right);

        holder.left_time_tip = (TextView)convertView.findViewById(R.id.left_time_tip);
        holder.left_time = (TextView)convertView.findViewById(R.id.left_time);
        holder.left_content = (TextView)convertView.findViewById(R.id.left_content);
        holder.left_title = (TextView)convertView.findViewById(R.id.left_title);
        holder.layoutLeftSel = (LinearLayout)convertView.findViewById(R.id.layout_sel_left);
        holder.layoutRightSel = (LinearLayout)convertView.findViewById(R.id.layout_sel_right);
        holder.right_time_tip = (TextView)convertView.findViewById(R.id.right_time_tip);
        holder.right_time = (TextView)convertView.findViewById(R.id.right_time);
        holder.right_content = (TextView)convertView.findViewById(R.id.right_content);
        holder.right_title = (TextView)convertView.findViewById(R.id.right_title);
    }

    /**
     * The listeners read holder.index when clicked rather than capturing a position, so a recycled
     * row view opens the item it currently shows. Each passes that slot's name and text color to
     * preViewAlarm, which loads the image by name.
     */
    private void initPreviewHolder(final alarmBgHolder holder, View convertView)
    {
        holder.alarm_left_zw = (LinearLayout)convertView.findViewById(R.id.alarm_left_zw);
        holder.alarm_right_zw = (LinearLayout)convertView.findViewById(R.id.alarm_right_zw);
        holder.previewLeft = (Button)convertView.findViewById(R.id.previewLeft);
        holder.previewRight = (Button)convertView.findViewById(R.id.previewRight);
        holder.previewLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final alarmbgItem item = mData.get(holder.index);
                Intent intent = new Intent();
                intent.setClass(mContext, preViewAlarm.class);
                intent.putExtra("name", item.strNameLeft);
                intent.putExtra("textColor", item.textColorLeft);
                mContext.startActivity(intent);
            }
        });
        holder.previewRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final alarmbgItem item = mData.get(holder.index);
                Intent intent = new Intent();
                intent.setClass(mContext, preViewAlarm.class);
                intent.putExtra("name", item.strNameRight);
                intent.putExtra("textColor", item.textColorRight);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Clicking a slot makes it the chosen background.
     */
    private void initSelectHolder(final alarmBgHolder holder, View convertView)
    {
        holder.layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final alarmbgItem item = mData.get(holder.index);
                // A slot blanked by deletion has the name "" and cannot be selected.
                if(item.strNameLeft.equals("")) return;
                // Reselecting the current choice writes nothing. Otherwise name and color are
                // committed together, synchronously, and the redraw moves the mark: choosing a
                // right slot named "custom_x" stores warm_bg="custom_x" and
                // warm_text_color=item.textColorRight.
                if(!mStrNowSel.equals(item.strNameLeft)) {
                    mStrNowSel = item.strNameLeft;
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("warm_bg", mStrNowSel);
                    ed.putInt("warm_text_color", item.textColorLeft);
                    ed.commit();
                    notifyDataSetChanged();
                }
            }
        });

        holder.layoutRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final alarmbgItem item = mData.get(holder.index);
                if(item.strNameRight.equals("")) return;
                if(!mStrNowSel.equals(item.strNameRight)) {
                    mStrNowSel = item.strNameRight;
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("warm_bg", mStrNowSel);
                    ed.putInt("warm_text_color", item.textColorRight);
                    ed.commit();
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Wires the delete buttons, which act only after the user confirms in a dialog.
     */
    private void initDelHolder(final alarmBgHolder holder, View convertView)
    {
        holder.left_bottom = (LinearLayout)convertView.findViewById(R.id.left_bottom);
        holder.right_bottom = (LinearLayout)convertView.findViewById(R.id.right_bottom);
        holder.delete_left = (Button)convertView.findViewById(R.id.delete_left);
        holder.delete_right = (Button)convertView.findViewById(R.id.delete_right);
        holder.delete_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final alarmbgItem item = mData.get(holder.index);
                // Only names containing "custom_" can be deleted; for any other slot the click
                // does nothing.
                if(item.strNameLeft.contains("custom_"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("删除自定义项？");
                    builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // The backing image file is removed before the row data is touched.
                            fileFun.DeleteFile(item.strImgLeftSrc);

                            // If the deleted slot was the chosen one, the choice falls back to
                            // "def_0" with the default alarm text color, so the preferences never
                            // point at the removed image.
                            if(item.strNameLeft.equals(mStrNowSel))
                            {
                                mStrNowSel = "def_0";
                                SharedPreferences.Editor ed = sp.edit();
                                ed.putString("warm_bg", mStrNowSel);
                                ed.putInt("warm_text_color", mContext.getResources().getColor(R.color.colorAlarmText));
                                ed.commit();
                            }

                            // When the other slot is already empty the whole row is dropped;
                            // otherwise only this slot is blanked. For a row holding custom_a and
                            // custom_b, deleting custom_a leaves custom_b with an empty left slot;
                            // deleting custom_b afterwards finds imgLeft null and removes the row.
                            if(item.imgRight == null) removeRow(holder.index);
                            else
                            {
                                item.imgLeft = null;
                                item.strNameLeft = "";
                                item.strImgLeftSrc = "";
                            }
                            notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // Same as the left delete, with the sides swapped: the row is dropped when the left slot
        // is already empty.
        holder.delete_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final alarmbgItem item = mData.get(holder.index);
                if(item.strNameRight.contains("custom_"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("删除自定义项？");
                    builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            fileFun.DeleteFile(item.strImgRightSrc);

                            if(item.strNameRight.equals(mStrNowSel))
                            {
                                mStrNowSel = "def_0";
                                SharedPreferences.Editor ed = sp.edit();
                                ed.putString("warm_bg", mStrNowSel);
                                ed.putInt("warm_text_color", mContext.getResources().getColor(R.color.colorAlarmText));
                                ed.commit();
                            }

                            if(item.imgLeft == null) removeRow(holder.index);
                            else
                            {
                                item.imgRight = null;
                                item.strNameRight = "";
                                item.strImgRightSrc = "";
                            }
                            notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    /**
     * Removes a row and renumbers the rows after it, so each index stays its row's position.
     */
    private void removeRow(int index)
    {
        mData.remove(index);
        // Removing index 1 from four rows moves the old rows 2 and 3 to positions 1 and 2, and
        // this loop sets their index fields to 1 and 2, so later clicks on them still find the
        // right item.
        for (int i = index; i < mData.size(); i++) mData.get(i).index = i;
    }

    private void initHeight(final alarmBgHolder holder)
    {
        if(holder.index == 0) {
            Point sz = screenUtils.getScreenSize(mContext);
            mItemHeight = holder.layoutLeft.getLayoutParams().width  * (sz.y / sz.x);
        }

        ViewGroup.LayoutParams layoutParamsl = holder.layoutLeft.getLayoutParams();
        layoutParamsl.height = mItemHeight;
        holder.layoutLeft.setLayoutParams(layoutParamsl);

        ViewGroup.LayoutParams layoutParamsr = holder.layoutRight.getLayoutParams();
        layoutParamsr.height = mItemHeight;
        holder.layoutRight.setLayoutParams(layoutParamsr);
    }

    /**
     * A new row view is inflated and wired once, with its holder kept in the view's tag; a
     * recycled view only gets its tagged holder back and is refilled below.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        alarmBgHolder holder = null;
        if(convertView == null) {
            holder = new alarmBgHolder();
            convertView = inflater.inflate(R.layout.item_alarmbg, null);
            InitHolder(holder , convertView);
            initPreviewHolder(holder , convertView);
            initSelectHolder(holder , convertView);
            initDelHolder(holder , convertView);
            convertView.setTag(holder);
        }
        else holder = (alarmBgHolder) convertView.getTag();

        alarmbgItem item = mData.get(position);
        // The listeners wired above read this index, so it must be refreshed on every bind,
        // including for recycled views.
        holder.index = item.index;

        // An empty slot shows no image, no selection mark and no bottom bar.
        if(item.imgLeft == null){
            holder.layoutLeftSel.setVisibility(View.GONE);
            holder.layoutLeft.setBackground(null);
            holder.left_bottom.setVisibility(View.GONE);
        }else{
            holder.layoutLeft.setVisibility(View.VISIBLE);
            holder.layoutLeft.setBackground(item.imgLeft);

            holder.left_bottom.setVisibility(View.VISIBLE);
            // The selected slot gets a tinted bottom bar and its mark, with alarm_left_zw hidden;
            // any other slot gets the reverse, which also clears a mark left over from a recycled
            // view.
            if(mStrNowSel.equals(item.strNameLeft)){
                holder.left_bottom.setBackgroundResource(R.color.colorBgSelTrans);
                holder.layoutLeftSel.setVisibility(View.VISIBLE);
                holder.alarm_left_zw.setVisibility(View.GONE);
            } else {
                holder.layoutLeftSel.setVisibility(View.GONE);
                holder.alarm_left_zw.setVisibility(View.VISIBLE);
                holder.left_bottom.setBackground(null);
            }

            // The delete button is shown only for custom slots, matching the check in its click
            // handler.
            if(item.strNameLeft.contains("custom_")) {
                holder.delete_left.setVisibility(View.VISIBLE);
            } else holder.delete_left.setVisibility(View.GONE);
        }

        if(item.imgRight == null){
            holder.layoutRightSel.setVisibility(View.GONE);
            holder.layoutRight.setBackground(null);
            holder.right_bottom.setVisibility(View.GONE);
        }else{
            holder.layoutRight.setVisibility(View.VISIBLE);
            holder.layoutRight.setBackground(item.imgRight);

            holder.right_bottom.setVisibility(View.VISIBLE);
            if(mStrNowSel.equals(item.strNameRight)){
                holder.right_bottom.setBackgroundResource(R.color.colorBgSelTrans);
                holder.layoutRightSel.setVisibility(View.VISIBLE);
                holder.alarm_right_zw.setVisibility(View.GONE);
            } else {
                holder.right_bottom.setBackground(null);
                holder.layoutRightSel.setVisibility(View.GONE);
                holder.alarm_right_zw.setVisibility(View.VISIBLE);
            }

            if(item.strNameRight.contains("custom_")) {
                holder.delete_right.setVisibility(View.VISIBLE);
            } else holder.delete_right.setVisibility(View.GONE);
        }

        // Text colors are applied to both slots on every bind, even to a slot with no image.
        holder.left_time_tip.setTextColor(item.textColorLeft);
        holder.left_time.setTextColor(item.textColorLeft);
        holder.left_content.setTextColor(item.textColorLeft);
        holder.left_title.setTextColor(item.textColorLeft);
        holder.right_time_tip.setTextColor(item.textColorRight);
        holder.right_time.setTextColor(item.textColorRight);
        holder.right_content.setTextColor(item.textColorRight);
        holder.right_title.setTextColor(item.textColorRight);
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // A row's id is simply its position.
        return position;
    }
}
