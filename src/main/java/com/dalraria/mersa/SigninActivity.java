/*
 * Runs a two-step phone verification screen. The user enters an 11-character mobile number, which
 * is posted to the server along with Main.password_code. An "ok" reply swaps the first panel for a
 * code-entry panel and starts a 120-second countdown before a resend is allowed. An SMS arriving
 * as a local "message" broadcast fills the code field, and a 4-character code is posted for
 * checking. A successful check saves the number in Main and in shared preferences and closes the
 * screen. The handler, runnable and send_again_counter form a shared once-a-second timer that the
 * tasks and buttons start or cancel.
 */
package com.dalraria.mersa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SigninActivity extends Activity{

	private Handler handler=new Handler();
	/**
	 * Set to null in onDestroy; both tasks check it in onPostExecute so that a reply arriving
	 * after destruction does not touch the views.
	 */
	private Context context=this;
	private Activity activity=this;
	private String mobile;
	private int send_again_counter=0;
	/**
	 * Each tick decrements send_again_counter and shows the remaining time in place of the resend
	 * button. Starting from 120, the first tick shows 119, and 120 ticks later the counter reaches
	 * 0. At 0 the button reappears and the early return skips postDelayed, which is the only thing
	 * that stops the loop.
	 */
	private Runnable runnable=new Runnable() {

		@Override
		public void run() {
			if(handler!=null){
				if(send_again_counter>0){
					send_again_counter--;

					((TextView)findViewById(R.id.txt_send_again)).setText(getString(R.string.signin7)+" "+Routins.converNumberIntoTime(send_again_counter));
					findViewById(R.id.btn_send_again).setVisibility(View.GONE);
					findViewById(R.id.txt_send_again).setVisibility(View.VISIBLE);

				}else if(send_again_counter==0){
					findViewById(R.id.btn_send_again).setVisibility(View.VISIBLE);
					findViewById(R.id.txt_send_again).setVisibility(View.GONE);
					return;
				}
				handler.postDelayed(this, 1*1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin_activity);
		mobile=getIntent().getStringExtra("mobile");
		if(mobile!=null){
			((EditText)findViewById(R.id.edittext_mobile)).setText(mobile);
		}
		findViewById(R.id.progress).setVisibility(View.GONE);
		findViewById(R.id.lin_signin2).setVisibility(View.GONE);

		Routins.applyTypeface(Routins.getParentView(findViewById(R.id.img_back)), Routins.getTypeface(this));
		// Must stay paired with the unregister in onDestroy, or the receiver would outlive the
		// activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(message_receiver, new IntentFilter("message"));		
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(message_receiver);
		// Cancels any pending countdown tick so that it does not run findViewById on a destroyed
		// activity.
		handler.removeCallbacks(runnable);
		context=null;
		super.onDestroy();
	}

	private final BroadcastReceiver message_receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message=intent.getStringExtra("message");

			if(message.equals("new_sms")){
				String received_sms=intent.getStringExtra("sms");
				// Messages shorter than four characters are ignored. Longer ones contribute only
				// their first four characters, which matches the exact length btn_check requires.
				if(received_sms.length()>=4){
					((EditText)findViewById(R.id.edittext_code)).setText(received_sms.substring(0, 4));
				}
			}
		}
	};

	public void onClick(View view) {
		if(view.getId()==R.id.img_back){
			onBackPressed();
		}else if(view.getId()==R.id.btn_send){
			Routins.hideKeypad(context, view);
			mobile=((EditText)findViewById(R.id.edittext_mobile)).getText().toString();
			// Any other length is ignored without feedback, so no request is sent.
			if(mobile.length()==11){
				SetMobileTask task=new SetMobileTask();
				task.execute(0);
			}
		}else if(view.getId()==R.id.btn_check){
			Routins.hideKeypad(context, view);
			String code=((EditText)findViewById(R.id.edittext_code)).getText().toString();
			if(code.length()==4){
				CheckSMSTask task=new CheckSMSTask();
				task.execute(code);
			}
		}else if(view.getId()==R.id.btn_send_again){
			Routins.hideKeypad(context, view);
			// Stops the countdown and returns to number entry, prefilled with the last number that
			// was sent.
			handler.removeCallbacks(runnable);
			findViewById(R.id.lin_signin1).setVisibility(View.VISIBLE);
			findViewById(R.id.lin_signin2).setVisibility(View.GONE);
			((EditText)findViewById(R.id.edittext_mobile)).setText(mobile);
		}
	}

	private class SetMobileTask extends AsyncTask<Integer, Integer, String>{

		@Override
		protected String doInBackground(Integer... params) {
			List<NameValuePair> parameters=new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("mobile", mobile));
			parameters.add(new BasicNameValuePair("password_code", Main.password_code));
			parameters.add(new BasicNameValuePair("action", "set_mobile"));

			return Routins.sendData(parameters);
		}

		@Override
		protected void onPreExecute() {
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// Context is null once onDestroy has run, so the result is dropped.
			if(context==null){
				return;
			}
			findViewById(R.id.progress).setVisibility(View.GONE);
			if(result!=null && result.equals("ok")){
				findViewById(R.id.lin_signin1).setVisibility(View.GONE);
				findViewById(R.id.lin_signin2).setVisibility(View.VISIBLE);

				findViewById(R.id.btn_send_again).setVisibility(View.GONE);
				findViewById(R.id.txt_send_again).setVisibility(View.VISIBLE);

				// Gives 120 one-second ticks. Removing callbacks before posting keeps a repeated
				// send from running two loops, which would decrement twice a second.
				send_again_counter=120;
				((EditText)findViewById(R.id.edittext_code)).setText("");
				handler.removeCallbacks(runnable);
				handler.post(runnable);
			}		
		}		
	}	

	private class CheckSMSTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String...params) {
			List<NameValuePair> parameters=new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("sms_code", params[0]));
			parameters.add(new BasicNameValuePair("action", "check_received_sms"));
			parameters.add(new BasicNameValuePair("password_code", Main.password_code));

			return Routins.sendData(parameters);
		}

		@Override
		protected void onPreExecute() {
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			if(context==null){
				return;
			}
			findViewById(R.id.progress).setVisibility(View.GONE);
			if(result!=null){
				// Any reply other than these two only hides the progress view and leaves the code
				// panel as it is.
				if(result.equals("invalid.sms_code")){
					((EditText)findViewById(R.id.edittext_code)).setText("");
					Main.showToast(activity, getString(R.string.signin8));
				}
				if(result.equals("ok")){
					Main.mobile=mobile;
					SharedPreferences.Editor ed=getSharedPreferences(Main.SETTINGS, MODE_PRIVATE).edit();
					ed.putString(Main.MOBILE, Main.mobile);
					// commit writes synchronously, so the number is on disk before finish() runs.
					ed.commit();

					handler.removeCallbacks(runnable);	
					Main.showToast(activity, getString(R.string.signin9));
					finish();
				}			
			}		
		}		
	}
}
