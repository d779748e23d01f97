/*
 * Handles alarm broadcasts and routes them to PlayAlarmActivity. Broadcasts that are stale, that
 * PlayAlarmActivity.check_need_ignore rejects, or that have no action are dropped first. Then
 * alarm_strong escalates the ringing screen, alarm_now opens it, shows the notification and
 * schedules the next occurrence, and alarm_notify_cancelled invalidates a clock whose times have
 * all passed. The static PlayAlarmActivity.instance is read to tell whether a ringing screen is
 * already open.
 */
package com.valnerex.www.mjaclock.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.activity.PlayAlarmActivity;
import com.valnerex.www.mjaclock.db.DbAccess;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.alarmFun;
import com.valnerex.www.mjaclock.fun.timeFun;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Created on first use by a branch that needs the database.
	 */
	DbAccess dbAcc = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		// A missing alarmtime extra reads as 0, so the age becomes nowtime/1000 seconds and the
		// broadcast is dropped whenever that exceeds 43200.
		long alarmtime = intent.getLongExtra("alarmtime", 0);
		long nowtime = timeFun.getNowTimeMillis();
		long diffsecond = (nowtime - alarmtime) / 1000;
		// ignore alarms more than 12 hours old
		if (diffsecond > 43200) {
			return;
		}

		if (PlayAlarmActivity.check_need_ignore())
			return;

		int id = intent.getIntExtra("id", 0);
		String action = intent.getAction();
		if (action == null)
			return;

		if (action.equals("alarm_strong")) {
			if (null != PlayAlarmActivity.instance) {
				// A strong alarm for a clock other than the one on screen is ignored.
				if (PlayAlarmActivity.instance.mClock.mClock.ID != id)
					return;
				_showActivity(context, id, true);
				PlayAlarmActivity.instance.PlayStrong();
				return;
			} else {
				_showActivity(context, id, true);
			}

		} else if (action.equals("alarm_now")) {
			if (MainActivity.mainActivity == null) {
				MainActivity.showNotifictionIcon(context);
			}

			boolean fullscreen_mode = alarmFun.checkIsFullScreen();

			// This branch runs only outside full-screen mode, so the fullscreen_mode passed below
			// is always false.
			if (!fullscreen_mode) {
				if (dbAcc == null) {
					dbAcc = new DbAccess(context);
				}
				// 闹钟提醒
				BaseClock mClock = dbAcc.GetOne(id);
				if (null != PlayAlarmActivity.instance) {
					NotificationManager manager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					// Cancels the notification of the clock already on screen, using its ID as the
					// notification id, before the screen is reloaded with the new clock.
					if (PlayAlarmActivity.instance.mClock != null)
						manager.cancel((int) PlayAlarmActivity.instance.mClock.mClock.ID);

					_showActivity(context, id, false);
					PlayAlarmActivity.instance.reload(id);
				} else {
					_showActivity(context, id, false);
				}

				alarmFun.showAlarmNotifictionIcon(context, mClock,
						fullscreen_mode);
				alarmFun.setNext(mClock);
			}

		} else if (action.equals("alarm_notify_cancelled")) {
			if (dbAcc == null) {
				dbAcc = new DbAccess(context);
			}
			BaseClock mClock = dbAcc.GetOne(id);
			if (null != mClock) {
				if (mClock.CheckIsAllPassed()) {
					mClock.SetInvalidate(true);
				}
			}

		}

	}

	/**
	 * The action set here tells PlayAlarmActivity which mode to start in. FLAG_ACTIVITY_NEW_TASK
	 * is required to start an activity from a receiver's non-activity context.
	 */
	private void _showActivity(Context context, int id, boolean playstrong) {
		Intent i = new Intent(context, PlayAlarmActivity.class);
		if (playstrong)
			i.setAction("alarm_strong");
		else
			i.setAction("alarm_now");
		i.putExtra("id", id);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
