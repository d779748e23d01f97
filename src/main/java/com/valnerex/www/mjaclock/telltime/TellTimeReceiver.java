/*
 * Handles alarm broadcasts from telltimeFun by arming the next alarm of the same id, then starting
 * telltimeService with that id.
 */
package com.valnerex.www.mjaclock.telltime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TellTimeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Id 1 arms the next half or whole hour, id 2 arms one hour ahead. Any other id, including
        // a missing extra read as 0, is ignored and no service starts.
        int id = intent.getIntExtra("id",0);
        switch (id){
            case 1:
                telltimeFun.setNext(context);
                break;
            case 2:
                telltimeFun.setNextSync(context);
                break;
            default:return;
        }
        // The next alarm is armed before the service starts, so the chain continues whatever the
        // service does.
        Intent serviceIntent = new Intent(context, telltimeService.class);
        serviceIntent.putExtra("bprocess",true);
        serviceIntent.putExtra("id",id);
        context.startService(serviceIntent);



    }


}
