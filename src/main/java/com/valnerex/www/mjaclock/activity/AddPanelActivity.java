/*
 * A panel of shortcut buttons for adding reminders. Each button passes a key as the "fast" extra
 * to one of four editors (clock, birthday, countdown or quick countdown), launched with
 * FLAG_ACTIVITY_CLEAR_TOP. The panel stores itself in the static instance so that
 * AddCountDownQKActivity can finish it after an insert, and onDestroy clears it. The remaining
 * buttons open the discovery screen or the car-limit screen, or close the panel.
 */
package com.valnerex.www.mjaclock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valnerex.www.mjaclock.AppContext;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.carLimit.CarLimitActivity;
import com.valnerex.www.mjaclock.discovery.discoveryActivity;
import com.valnerex.www.mjaclock.fun.baseFun;

public class AddPanelActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The most recently created panel, or null once it is destroyed; anyone reading it must check
     * for null first.
     */
    public static AddPanelActivity instance;

    private TextView mtv_add_recommand = null;
    private Button mBtnAddCustom = null;
    private Button mbtn_cancel = null;
    private Button mbtnWackup = null;
    private Button mbtnsleep = null;
    private Button mbtnDrink = null;
    private Button mbtnMedicine = null;
    private Button mbtnCreditCard = null;

    private Button mbtnAddBirthCustom = null;
    private Button mbtnAddBirthFather = null;
    private Button mbtnAddBirthMother = null;

    private Button mbtnAddCDCustom = null;
    private Button mbtnAddCD5Min = null;
    private Button mbtnAddCD10Min = null;
    private Button mbtnAddCD15Min = null;
    private Button mbtnAddCD20Min = null;
    private Button mbtnAddCD30Min = null;
    private Button mbtnAddCD60Min = null;

    private Button mbtnAddCD120Min = null;
    private Button mbtnAddCD180Min = null;
    private Button mbtnAddCD8hour = null;
    private Button mbtnAddCDNoodles = null;
    private Button mbtnAddCDMask = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        baseFun.setTitlebarColor(this,false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_panel);
        // Set in onCreate, so the newest panel replaces any earlier reference.
        instance=this;//在数据库插入后finish掉

        initButtons();

    }

    @Override
    protected void onDestroy() {
        // Cleared only while it still names this panel, so a newer panel stays in place.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * Every clickable view is bound to this activity's listener; an id handled in onClick but not
     * registered here would never trigger its branch.
     */
    public void initButtons() {
        mtv_add_recommand = (TextView) this.findViewById(R.id.tv_add_recommand);
        mtv_add_recommand.setOnClickListener(this);

        mBtnAddCustom = (Button) this.findViewById(R.id.btnAddCustom);
        mBtnAddCustom.setOnClickListener(this);

        mbtnWackup = (Button) this.findViewById(R.id.btnWackup);
        mbtnWackup.setOnClickListener(this);

        mbtnsleep = (Button) this.findViewById(R.id.btnsleep);
        mbtnsleep.setOnClickListener(this);

        mbtnDrink = (Button) this.findViewById(R.id.btnDrink);
        mbtnDrink.setOnClickListener(this);

        mbtnMedicine = (Button) this.findViewById(R.id.btnMedicine);
        mbtnMedicine.setOnClickListener(this);

        mbtnCreditCard = (Button) this.findViewById(R.id.btnCreditCard);
        mbtnCreditCard.setOnClickListener(this);

        mbtn_cancel = (Button) this.findViewById(R.id.btn_cancel);
        mbtn_cancel.setOnClickListener(this);

        mbtnAddBirthCustom = (Button) this.findViewById(R.id.btnAddBirthCustom);
        mbtnAddBirthCustom.setOnClickListener(this);

        mbtnAddBirthMother = (Button) this.findViewById(R.id.btnAddBirthMother);
        mbtnAddBirthMother.setOnClickListener(this);

        mbtnAddBirthFather = (Button) this.findViewById(R.id.btnAddBirthFather);
        mbtnAddBirthFather.setOnClickListener(this);

        mbtnAddCDCustom = (Button) this.findViewById(R.id.btnAddCDCustom);
        mbtnAddCDCustom.setOnClickListener(this);

        mbtnAddCD5Min = (Button) this.findViewById(R.id.btnAddCD5Min);
        mbtnAddCD5Min.setOnClickListener(this);

        mbtnAddCD10Min = (Button) this.findViewById(R.id.btnAddCD10Min);
        mbtnAddCD10Min.setOnClickListener(this);

        mbtnAddCD15Min = (Button) this.findViewById(R.id.btnAddCD15Min);
        mbtnAddCD15Min.setOnClickListener(this);

        mbtnAddCD20Min = (Button) this.findViewById(R.id.btnAddCD20Min);
        mbtnAddCD20Min.setOnClickListener(this);

        mbtnAddCD30Min = (Button) this.findViewById(R.id.btnAddCD30Min);
        mbtnAddCD30Min.setOnClickListener(this);

        mbtnAddCD60Min= (Button) this.findViewById(R.id.btnAddCD60Min);
        mbtnAddCD60Min.setOnClickListener(this);

        mbtnAddCD120Min=(Button) this.findViewById(R.id.btnAddCD120Min);
        mbtnAddCD120Min.setOnClickListener(this);

        mbtnAddCD180Min=(Button) this.findViewById(R.id.btnAddCD180Min);
        mbtnAddCD180Min.setOnClickListener(this);

        mbtnAddCD8hour=(Button) this.findViewById(R.id.btnAddCD8hour);
        mbtnAddCD8hour.setOnClickListener(this);

        mbtnAddCDNoodles=(Button) this.findViewById(R.id.btnAddCDNoodles);
        mbtnAddCDNoodles.setOnClickListener(this);

        mbtnAddCDMask=(Button) this.findViewById(R.id.btnAddCDMask);
        mbtnAddCDMask.setOnClickListener(this);

        // The car-limit button is not kept in a field, because nothing else here refers to it.
        findViewById(R.id.btn_car_limit).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_recommand:
                //需要回到发现界面

                Intent intent = new Intent(AppContext.getContext(), discoveryActivity.class);
                // If discoveryActivity is already in the task, CLEAR_TOP closes the activities
                // above it, this panel included.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.btnAddCustom:
                Open("custom");
                break;
            case R.id.btnWackup:
                Open("wackup");
                break;
            case R.id.btnsleep:
                Open("sleep");
                break;
            case R.id.btnDrink:
                Open("drink");
                break;
            case R.id.btnMedicine:
                Open("medicine");
                break;
            case R.id.btnCreditCard:
                Open("creditcard");
                break;
            case R.id.btnAddBirthCustom:
                OpenBirth("custom");
                break;
            case R.id.btnAddBirthMother:
                OpenBirth("mother");
                break;
            case R.id.btnAddBirthFather:
                OpenBirth("father");
                break;
            case R.id.btnAddCDCustom:
                OpenCD("custom");
                break;
            // These keys must match the strings that InitFast in AddCountDownQKActivity switches
            // on; an unmatched key falls to its -1 branch and leaves the duration unset.
            case R.id.btnAddCD5Min:
                OpenCdQk("5min");
                break;
            case R.id.btnAddCD10Min:
                OpenCdQk("10min");
                break;
            case R.id.btnAddCD15Min:
                OpenCdQk("15min");
                break;
            case R.id.btnAddCD20Min:
                OpenCdQk("20min");
                break;
            case R.id.btnAddCD30Min:
                OpenCdQk("30min");
                break;
            case R.id.btnAddCD60Min:
                OpenCdQk("60min");
                break;
            case R.id.btnAddCD120Min:
                OpenCdQk("120min");
                break;
            case R.id.btnAddCD180Min:
                OpenCdQk("180min");
                break;
            case R.id.btnAddCD8hour:
                OpenCdQk("8hour");
                break;
            case R.id.btnAddCDNoodles:
                OpenCdQk("noodles");
                break;
            case R.id.btnAddCDMask:
                OpenCdQk("mask");
                break;
            // The car-limit screen is opened with no flags and no extra.
            case R.id.btn_car_limit:
                Intent i=new Intent();
                i.setClass(this, CarLimitActivity.class);
                startActivity(i);
                break;
            case R.id.btn_cancel:
                // Finishing leads to onDestroy, which clears instance.
                finish();
                break;
            default:
                break;

        }
    }

    /**
     * The four helpers differ only in the target class. The application context only supplies the
     * package for the component; the launch itself runs from this activity, so no new-task flag is
     * needed.
     */
    private void Open(String fast) {
        Intent intent = new Intent(AppContext.getContext(), AddClockActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fast", fast);
        startActivity(intent);
    }

    private void OpenBirth(String fast) {
        Intent intent = new Intent(AppContext.getContext(), AddBirthdayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fast", fast);
        startActivity(intent);
    }

    private void OpenCD(String fast) {
        Intent intent = new Intent(AppContext.getContext(), AddCountDownActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fast", fast);
        startActivity(intent);
    }
    /**
     * For example "noodles" becomes index 9 in InitFast, which gives 5*60 = 300 seconds and a
     * preset title.
     */
    private void OpenCdQk(String fast) {
        Intent intent = new Intent(AppContext.getContext(), AddCountDownQKActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fast", fast);
        startActivity(intent);
    }


}
