/*
 * Handles two JPush broadcasts: a received custom message becomes a stored MessageModel row, and a
 * tapped notification relaunches MainActivity. Both paths read one extras JSON, parsed once up
 * front.
 */
package com.android.yuu1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.yuu1.database.DatabaseHelper;
import com.android.yuu1.model.MessageModel;
import com.android.yuu1.ui.MainActivity;

import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * JPush's broadcasts: a message is stored as a MessageModel (MyMessageActivity lists them); an
 * opened notification starts MainActivity, whose initJpush opens the target. The target's link type
 * and id are "type" and "id" in the push's extras JSON.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		JSONObject extras;
		// A missing or unparsable extras string falls back to an empty object, so the opt reads
		// below return their defaults instead of throwing.
		try {
			extras = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
		} catch (Exception e) {
			extras = new JSONObject();
		}
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			MessageModel model = new MessageModel();
			model.setTitle(intent.getStringExtra(JPushInterface.EXTRA_TITLE));
			model.setContent(intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
			model.setType(extras.optString("type"));
			model.setId(extras.optString("id"));
			DatabaseHelper.saveOrUpdate(model);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent main = new Intent(context, MainActivity.class);
			main.putExtra("is_jpush", true);
			// type goes to the launch intent as an int but is stored on the saved message as a
			// string.
			main.putExtra("type_jpush", extras.optInt("type"));
			main.putExtra("id", extras.optString("id"));
			// NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP drops
			// any screens above an existing MainActivity.
			main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(main);
		}
	}
}
