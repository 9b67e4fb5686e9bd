/*
 * Exercises sign-in. The screen opens only while no mobile is stored, and a malformed mobile or a
 * short code sends nothing. A wrong code clears the field and shows a toast, and a countdown
 * controls when a resend is allowed. The right code stores the mobile and closes the screen. The
 * last test feeds a received SMS through the real receiver to fill the code field.
 */
package com.dalraria.mersa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SigninActivityTest extends AppTest
{
	private static final String MOBILE = "09121234567";

	private static String text(SigninActivity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private static void type(SigninActivity activity, int field, String text, int button)
	{
		((EditText)activity.findViewById(field)).setText(text);
		activity.findViewById(button).performClick();
		settle();
	}

	private static String toast()
	{
		// The app's toasts use their own view, so the text is read from its txt_toast child.
		return ((TextView)ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast)).getText().toString();
	}

	@Test
	public void signInOpensOnlyWithoutAStoredMobile()
	{
		HomeActivity home = start(HomeActivity.class);
		home.findViewById(R.id.st1).performClick();
		started(SigninActivity.class);
		home.findViewById(R.id.img_basket).performClick();
		started(SigninActivity.class);
		// Once a mobile is set, neither button starts anything.
		Main.mobile = MOBILE;
		home.findViewById(R.id.st1).performClick();
		home.findViewById(R.id.img_basket).performClick();
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void signInSendsTheMobileAndChecksTheSmsCode() throws Exception
	{
		startSite();
		start(HomeActivity.class);
		SigninActivity activity = start(SigninActivity.class);
		int sent = site.requests.size();
		// The mobile without its first digit is refused before any request is made.
		type(activity, R.id.edittext_mobile, MOBILE.substring(1), R.id.btn_send);
		assertEquals(sent, site.requests.size());
		type(activity, R.id.edittext_mobile, MOBILE, R.id.btn_send);
		assertEquals(View.GONE, activity.findViewById(R.id.lin_signin1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lin_signin2).getVisibility());
		// The countdown shows 1:59 right after sending and drops one second for each 1000 ms of
		// clock.
		assertEquals(activity.getString(R.string.signin7) + " 1:59", text(activity, R.id.txt_send_again));
		advance(1000);
		assertEquals(activity.getString(R.string.signin7) + " 1:58", text(activity, R.id.txt_send_again));

		sent = site.requests.size();
		// A three-digit code is refused on the device, with no request.
		type(activity, R.id.edittext_code, "123", R.id.btn_check);
		assertEquals(sent, site.requests.size());
		// Picks a code that is sure to differ from the one the server sent to this mobile.
		String wrong = site.sms.get(MOBILE).equals("0000") ? "1111" : "0000";
		type(activity, R.id.edittext_code, wrong, R.id.btn_check);
		assertEquals("", text(activity, R.id.edittext_code));
		assertEquals(activity.getString(R.string.signin8), toast());

		// Robolectric's frames move the clock on a little, so the count is stepped to its end.
		for (int i = 0; i < 125 && activity.findViewById(R.id.btn_send_again).getVisibility() != View.VISIBLE; i++)
			advance(1000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_send_again).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.txt_send_again).getVisibility());
		// Send again returns to the first step and keeps the mobile that was typed.
		activity.findViewById(R.id.btn_send_again).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lin_signin1).getVisibility());
		assertEquals(MOBILE, text(activity, R.id.edittext_mobile));

		type(activity, R.id.edittext_mobile, MOBILE, R.id.btn_send);
		// The code the server recorded for this mobile is the right one.
		type(activity, R.id.edittext_code, site.sms.get(MOBILE), R.id.btn_check);
		assertEquals(MOBILE, Main.mobile);
		assertEquals(MOBILE, activity.getSharedPreferences("settings", 0).getString("mobile", ""));
		assertEquals(activity.getString(R.string.signin9), toast());
		assertTrue(activity.isFinishing());
	}

	/** An SMS-DELIVER PDU (3GPP TS 23.040) from 1234 whose text is in UCS-2. */
	private static byte[] deliver(String text)
	{
		// Each character becomes two big-endian bytes, so the length byte written next counts
		// bytes, not characters.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.writeBytes(new byte[] {0x00, 0x04, 0x04, (byte)0x81, 0x21, 0x43, 0x00, 0x08, 0x62, 0x21, 0x41, 0x21, 0x00, 0x00, 0x00});
		// write keeps only the low eight bits, so a body of 256 bytes or more would wrap.
		pdu.write(body.length);
		pdu.writeBytes(body);
		return pdu.toByteArray();
	}

	@Test
	public void incomingSmsFillsTheCode()
	{
		SigninActivity activity = start(SigninActivity.class);
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		// getMessagesFromIntent rebuilds the message from the pdus and format extras.
		sms.putExtra("pdus", new Object[] {deliver("4821 is your Mersa code")});
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		settle();
		// Only the leading number reaches the field, so the code is picked out of the message
		// text.
		assertEquals("4821", text(activity, R.id.edittext_code));
	}
}
