/*
 * Feeds a ListView with CarItem rows. The list given to the constructor or to SetDate is held by
 * reference. getView turns each entry into a plate-and-rule line and a today/tomorrow status line
 * from CarItem.CheckLimit. The guid helpers walk that same list in order and stop at the first
 * my_guid match, so they always see whatever SetDate last installed.
 */
package com.valnerex.www.mjaclock.carLimit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.fun.base;
import com.valnerex.www.mjaclock.fun.baseFun;

import java.util.List;

public class CarAdpter extends BaseAdapter {
    private Context ctx;// 运行上下文
    private List<CarItem> dataList = null;// 信息集合
    private LayoutInflater inflater;// 视图容器
    private String m_cur_guid = null;

    public CarAdpter(Context context, List<CarItem> list) {
        ctx = context;
        // 创建视图容器并设置上下文
        inflater = LayoutInflater.from(context);
        SetDate(list);
    }

    // 设置信息集合
    @SuppressWarnings("unchecked")
    public void SetDate(List list) {
        // The previous list is emptied in place before the new one is adopted, so any other holder
        // of that old list sees it empty; the same list passed again is kept as it is. The new list
        // is kept by reference.
        if (dataList != null && dataList != list && dataList.size() > 0)
            dataList.clear();
        dataList = (List<CarItem>) list;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }
    /**
     * Returns the index of the first item whose my_guid equals guid. A null or empty list and a
     * failed search also give 1, so a result of 1 alone does not prove a match at index 1.
     */
    public int getPositionByGuid(String guid)
    {
        if(dataList==null){
            return 1;
        }
        if(dataList.size()==0){
            return 1;
        }
        for(int i=0;i<dataList.size();i++)
        {
            if(guid.equals(dataList.get(i).my_guid))
            {
                return i;
            }
        }
        return 1;
    }
    /**
     * Returns the license_plate_number of the first item with this guid. It returns an empty
     * string for a null or empty list or when nothing matches.
     */
    public String getGroupNameByGuid(String guid){
        if(dataList==null){
            return "";
        }
        if(dataList.size()==0){
            return "";
        }
        for(int i=0;i<dataList.size();i++)
        {
            if(guid.equals(dataList.get(i).my_guid))
            {
                return dataList.get(i).license_plate_number;
            }
        }
        return "" ;
    }
    /**
     * Changes the plate text only on the in-memory item and writes nothing to the database.
     * Returns false when the list is null or no item matches.
     */
    public boolean setGroupNameByGuid(String guid, String groupName) {
        if (dataList == null)
            return false;
        for (int i = 0; i < dataList.size(); i++) {
            if (guid.equals(dataList.get(i).my_guid)) {
                dataList.get(i).license_plate_number = groupName;
                return true;
            }
        }
        return false;
    }
    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift whenever SetDate installs a different
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A row is inflated only when there is no view to recycle. The ViewHolder constructor
        // stores itself in the view's tag, which the else branch reads back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.itemcar, null);
            viewHolder = new ViewHolder(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CarItem carItem = dataList.get(position);

        String carNo = carItem.license_plate_number;
        String strCarItem="";
        // warn_type 0 names the restricted weekdays through baseFun.weeksToName. Any other type
        // indexes base.arrDanShuang with warn_dan_shuang, so that value has to stay inside the
        // array.
        if(carItem.warn_type==0){
            strCarItem = carNo+"，"+baseFun.weeksToName(carItem.warn_weekdays)+"限行";
        }else{
            strCarItem = carNo+"，"+base.arrDanShuang[carItem.warn_dan_shuang];
        }
        viewHolder.tv_car_no.setText(strCarItem);
        // CheckLimit tests today first, so a car restricted on both days shows today's text (1),
        // not tomorrow's (2).
        int limit_flag = carItem.CheckLimit();
        if(limit_flag==0)
            viewHolder.tv_limit.setText("今明不限行");
        else if(limit_flag==1)
            viewHolder.tv_limit.setText("今日限行");
        else if(limit_flag==2)
            viewHolder.tv_limit.setText("明日限行");

        return convertView;
    }

    class ViewHolder {

        TextView tv_car_no;
        TextView tv_limit;
        public ViewHolder(View view) {
            tv_car_no=(TextView)view.findViewById(R.id.tv_car_no);
            tv_limit=(TextView)view.findViewById(R.id.tv_limit);
            view.setTag(this);
        }
    }


    public String getM_cur_guid() {
        return m_cur_guid;
    }

    public void setM_cur_guid(String m_cur_guid) {
        this.m_cur_guid = m_cur_guid;
    }
}
