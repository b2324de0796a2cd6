package com.evnolin.android.SMSListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

public class SmsIntentReceiver extends BroadcastReceiver {
	private static final String TAG = SmsIntentReceiver.class.getSimpleName();
	private Context context;

	// Messages will be starting with this:
	private static final String _4DK_SMS_MESSAGE_HEADER = "4DKSCamp";

	// Delimiter used to separate message commands:
	private static final String _4DK_SMS_DELIMITER = "\\::";

	private SmsMessage[] getMessagesFromIntent(Intent intent) {
		SmsMessage retMsgs[] = null;
		Bundle bdl = intent.getExtras();
		try {
			Object pdus[] = (Object[]) bdl.get("pdus");
			retMsgs = new SmsMessage[pdus.length];
			for (int n = 0; n < pdus.length; n++) {
				byte[] byteData = (byte[]) pdus[n];
				retMsgs[n] = SmsMessage.createFromPdu(byteData);
			}
		} catch (Exception e) {
			Log.e("GetMessages", "fail", e);
		}
		return retMsgs;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		Log.i("MessageListener", "onReceive");
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			SmsMessage[] msg = getMessagesFromIntent(intent);
			for (int i = 0; i < msg.length; i++) {
				String message = msg[i].getDisplayMessageBody();
				if (message != null && message.length() > 0) {
					// Process the message:
					Log.i("MessageListener", message);
					Log.i("MessageListener",
							"displayOriginatingAddress: "
									+ msg[i].getDisplayOriginatingAddress());
					Log.i("MessageListener",
							"originatingAddress: "
									+ msg[i].getOriginatingAddress());
					Log.i("MessageListener",
							"serviceCenterAddress: "
									+ msg[i].getServiceCenterAddress());
					Log.i("MessageListener", "toString: " + msg[i].toString());
					// Make sure this message has the correct prefix:
					if (message.startsWith(_4DK_SMS_MESSAGE_HEADER)) {
						processMessage(message);
					}
				}
			}
		}
	}

	private void processMessage(String message) {
		String url = "";
		String text = "";
		
		// RegEx to separate the multiple commands (this is double delimeted to allow text with single delimiter):
		String delimiter = _4DK_SMS_DELIMITER;
		String[] messageComponents = message.split(delimiter);
		int msgComponentsLen = messageComponents.length;
		for (int i = 0; i < msgComponentsLen; i++) {
			System.out.println(messageComponents[i]);
			Log.i(TAG, messageComponents[i]);
			// See if this is the play command:
			if (messageComponents[i].toLowerCase().equals("play") && i + 1 < msgComponentsLen) {
				url = messageComponents[i+1];
			// See if this is the text command:
			} else if (messageComponents[i].toLowerCase().equals("text") && i + 1 < msgComponentsLen) {
				text = messageComponents[i+1];
			}
		}
		
		Log.i(TAG, "url: " + url + " text:" + text);
		
		// If we found a play URL:
		if (!url.equals("")) {
			try {
				MediaPlayer mp = new MediaPlayer();
				mp.setLooping(false);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				// Prepared apart from the main thread, so a slow host holds up no broadcast.
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				mp.setDataSource(url);
				mp.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Log.i(TAG, "text: " + text);
		
		if (text.length() > 0) {
			Log.e("SMSDIALOG", "SHOW DIALOG");
			Intent smsDialog = new Intent (context,SmsActivity.class);
			smsDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			smsDialog.putExtra("content", text);
			context.startActivity(smsDialog);

		}
	}
}
