/*
 * A composite picker with hour (0–23), minute and second (0–59) NumberPickers, plus a day picker
 * whose row and range are set up by showDay. It converts a total second count into the pickers'
 * values and back again. It also reads and writes the time as a zero-padded "HH:mm:ss" string. All
 * pickers share one styling: focus is blocked, the divider is transparent and the text uses
 * colorGregorian.
 */
package com.valnerex.www.mjaclock.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.ctrlFun;

import java.util.List;

public class selectTimeView extends LinearLayout {
    NumberPicker numberPickerHour;
    NumberPicker nnumberPickerMin;
    NumberPicker nnumberPickerSecond;
    LinearLayout mlayout_day = null;
    NumberPicker numberPickerDay;
    Context mContext = null;

    public selectTimeView(Context context) {
        super(context);
        initInternal(context);
    }

    public selectTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInternal(context);
    }

    public selectTimeView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        initInternal(context);
    }

    private void initInternal(Context context) {
        mContext = context;
        View childView = inflate(context, R.layout.view_select_time, this);
        numberPickerHour = (NumberPicker) childView.findViewById(R.id.numberPickerHour);
        nnumberPickerMin = (NumberPicker) childView.findViewById(R.id.numberPickerMin);
        nnumberPickerSecond = (NumberPicker) childView.findViewById(R.id.numberPickerSecond);

        numberPickerHour.setMaxValue(23);
        numberPickerHour.setMinValue(0);
        numberPickerHour.setValue(0);

        nnumberPickerMin.setMaxValue(59);
        nnumberPickerMin.setMinValue(0);
        nnumberPickerMin.setValue(0);

        nnumberPickerSecond.setMaxValue(59);
        nnumberPickerSecond.setMinValue(0);
        nnumberPickerSecond.setValue(0);

        // Blocking descendant focus stops the picker's inner text field from taking focus, so taps
        // only scroll the values.
        numberPickerHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        nnumberPickerMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        nnumberPickerSecond.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Hides the dividers by painting them in colorTransparent.
        ctrlFun.setNumberPickerDividerColor(numberPickerHour, ContextCompat.getColor(mContext, R.color.colorTransparent));
        ctrlFun.setNumberPickerDividerColor(nnumberPickerMin, ContextCompat.getColor(mContext, R.color.colorTransparent));
        ctrlFun.setNumberPickerDividerColor(nnumberPickerSecond, ContextCompat.getColor(mContext, R.color.colorTransparent));

        ctrlFun.setNumberPickerTextColor(numberPickerHour, ContextCompat.getColor(mContext, R.color.colorGregorian), 30);
        ctrlFun.setNumberPickerTextColor(nnumberPickerMin, ContextCompat.getColor(mContext, R.color.colorGregorian), 30);
        ctrlFun.setNumberPickerTextColor(nnumberPickerSecond, ContextCompat.getColor(mContext, R.color.colorGregorian), 30);

        // Looked up from this rather than childView; they are the same tree, because inflate
        // returns this.
        mlayout_day = (LinearLayout) this.findViewById(R.id.layout_day);
        numberPickerDay = (NumberPicker) this.findViewById(R.id.numberPickerDay);
        numberPickerDay.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ctrlFun.setNumberPickerDividerColor(numberPickerDay, ContextCompat.getColor(mContext, R.color.colorTransparent));
    }

    /**
     * The day picker's range, 0 to maxDay, is only set here. Its value resets to 0, and its text
     * colour is applied after the range is in place.
     */
    public void showDay(int maxDay) {
        mlayout_day.setVisibility(VISIBLE);
        numberPickerDay.setMaxValue(maxDay);
        numberPickerDay.setMinValue(0);
        numberPickerDay.setValue(0);
        ctrlFun.setNumberPickerTextColor(numberPickerDay, ContextCompat.getColor(mContext, R.color.colorGregorian), 30);
    }

    /**
     * Splits the count by successive division and remainder. For example, 90061 s gives day 1,
     * leaving 3661, which gives hour 1, leaving 61, which gives minute 1 and second 1.
     */
    public void init(long totalSecond) {
        long day = totalSecond / (24 * 3600);
        totalSecond = totalSecond % (24 * 3600);

        long hour = totalSecond / 3600;
        totalSecond = totalSecond % 3600;

        long min = totalSecond / 60;
        totalSecond = totalSecond % 60;

        long second = totalSecond;

        numberPickerDay.setValue((int) day);
        numberPickerHour.setValue((int) hour);
        nnumberPickerMin.setValue((int) min);
        nnumberPickerSecond.setValue((int) second);
    }

    /**
     * The inverse of init(long), so 1 d 1 h 1 m 1 s returns 90061. The day picker's value is
     * included even when its row is not shown.
     */
    public long getTotalSec() {
        return numberPickerDay.getValue() * 24 * 3600 +
                numberPickerHour.getValue() * 3600 +
                nnumberPickerMin.getValue() * 60 +
                nnumberPickerSecond.getValue();
    }

    public void init(String time) {
        // Appends ":" so the last field is terminated too, then reads the first three parts as
        // hour, minute and second. A part that is not a number makes parseInt throw
        // NumberFormatException.
        List<String> l = baseFun.decodeCString(time + ":", ':');
        numberPickerHour.setValue(Integer.parseInt(l.get(0)));
        nnumberPickerMin.setValue(Integer.parseInt(l.get(1)));
        nnumberPickerSecond.setValue(Integer.parseInt(l.get(2)));
    }

    public String getTime() {
        // Zero-padded, so 7, 5 and 3 give "07:05:03", the same shape that init(String) reads and
        // that sorts correctly as text.
        return String.format("%02d:%02d:%02d",
                numberPickerHour.getValue(),
                nnumberPickerMin.getValue(),
                nnumberPickerSecond.getValue());
    }
}
