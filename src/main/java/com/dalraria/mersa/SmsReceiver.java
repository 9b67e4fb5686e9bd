/*
 * Joins the bodies of every part of a received, possibly multipart, SMS into one string. It then
 * rebroadcasts that string inside the app through LocalBroadcastManager, under action "message"
 * and tagged "new_sms", so only receivers in this process get it.
 */
package com.dalraria.mersa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

/**
 * Hands the text of an incoming SMS to SigninActivity, which fills the code field from it.
 */
public class SmsReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		StringBuilder text = new StringBuilder();
		for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent))
			text.append(message.getMessageBody());

		Intent local = new Intent("message");
		local.putExtra("message", "new_sms");
		local.putExtra("sms", text.toString());
		LocalBroadcastManager.getInstance(context).sendBroadcast(local);
	}
}
