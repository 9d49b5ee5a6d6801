/*
 * Watches incoming SMS for a six-digit code from one fixed sender and hands it to a PinActivity.
 * Only the first message in the broadcast is read. Non-digits are stripped from its body, and a
 * match goes to listener.showStatus, which also stops the ordered broadcast from reaching later
 * receivers.
 */
package app.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public final class SmsReceiver extends BroadcastReceiver 
{
	public PinActivity listener;

	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction()))
		{  
	        Bundle bundle = intent.getExtras();  
	        if (bundle != null) 
	        {  
	            Object[] pdusObjs = (Object[])bundle.get("pdus");
	            SmsMessage[] messages = new SmsMessage[pdusObjs.length];	            
	            for (int i = 0; i < pdusObjs.length; i++) 
	            {  
	                messages[i] = SmsMessage.createFromPdu((byte[]) pdusObjs[i]);  
	            }
	            
	            if (messages.length >= 0) 
	            {
	                String senderPhoneNumber = messages[0].getOriginatingAddress();
	                String messageBody = messages[0].getMessageBody();
	                if (senderPhoneNumber.compareTo("+15555550100") == 0)
	                {
	                	// keep only the digits of the message body
	                	String msg = messageBody.replaceAll("\\D+","");
	                	// Example: a body of "Code 123-456" becomes "123456", six digits, so it is
	                	// delivered; with no listener set nothing happens.
	                	if (msg.length() == 6 && listener != null)
	            		{  
	            			listener.showStatus(msg);
	        				abortBroadcast();
	            		}
	                }
	            }
	        }  
		}
	}
}
