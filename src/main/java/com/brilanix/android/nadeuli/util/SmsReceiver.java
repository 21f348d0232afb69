/*
 * Receives SMS broadcasts and joins the bodies of every PDU in the "pdus" extra. If the joined
 * text starts with "위도:" and contains "경도:", it parses a latitude, a longitude and a trailing
 * message. When both coordinates are non-zero, it opens NMapViewer with these values and an sms
 * flag.
 */
package com.brilanix.android.nadeuli.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.brilanix.android.nadeuli.mapviewer.NMapViewer;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Bundle bundle = intent.getExtras();        //---get the SMS message passed in---
        // Starts empty so that each PDU body is appended in order.
        String str = ""; 

        if (bundle != null) {
            //---retrieve the SMS message received---
            Object[] pdus = (Object[]) bundle.get("pdus");
            
            if (pdus != null) {
	            // The parts of a message split across several PDUs are joined, and the text is
	            // matched once the last part is in.
	            for (int p = 0; p < pdus.length; p++) {
	            	SmsMessage msg = SmsMessage.createFromPdu((byte[])pdus[p]);
	                // A skipped PDU that is also the last one means the match check below never
	                // runs.
	                if (msg == null)
	                	continue;
	                
	                try {
	                	str += msg.getMessageBody();
	                }
	                catch (Exception e) {
	                	// On failure the joined text is dropped and nothing is parsed.
	                	str = null;
	                	break;
	                }

	                if (p == pdus.length - 1 && str.startsWith("위도:") && str.contains("경도:")) {
	                	// 위도: 11.111111 경도: 22.222222 [내용] 이렇게 온다고 가정...
	                	int locStart = str.indexOf(":");
	                	int locEnd = str.indexOf("경도:");
	                	double lat = 0.0;
	                	double lon = 0.0;
	                	
	                	if (locStart > 0 && locEnd > locStart + 1) {
	                		// Here latStr is " 11.1". The -1 drops the space before "경도:", and
	                		// parseDouble ignores the leading space.
	                		String latStr = str.substring(locStart + 1, locEnd - 1);	// 콜론 다음에 공백 있음...
	                		try {
	                			// A failed parse leaves 0, which blocks the launch further down.
	                			lat = Double.parseDouble(latStr);
	                		}
	                		catch (Exception e) {
	                		}
	                		
	                		// In the example, lonStart is 12 and "[내용]" is found at 18.
	                		int lonStart = str.indexOf(":", locEnd) + 1;
	                		locEnd = str.indexOf("[내용]", lonStart);
	                		if (locEnd < 0) {
	                			// Without the marker, 11 characters after the colon are assumed,
	                			// which fits " 22.222222".
	                			locEnd = lonStart + 11;	// 경도의 끝.
	                		}
	                		
	                		// 경도값 파싱...
	                		int lonEnd = Math.max(lonStart, Math.min(locEnd - 1, str.length()));
	                		String lonStr = str.substring(lonStart, lonEnd);
	                		try {
		                		lon = Double.parseDouble(lonStr);
	                		}
	                		catch (Exception e) {
	                		}
	                		
	                		// Message 파싱... // 메시지가 없다면 빈값으로...
	                		String mesg = "";
	                		// The message starts at the marker, so "[내용]" stays in it. When no
	                		// marker exists and the assumed end is past the text, the message
	                		// stays empty.
	                		if (locEnd > 0 && locEnd <= str.length())
	                			mesg = str.substring(locEnd);		
	                		
	                		// 성공 파싱해낸 경우, Map Activity 실행
	                		if (lat != 0 && lon != 0) {
	                			Intent i = new Intent(context, NMapViewer.class);
	                			i.putExtra("sms", true);
	                			i.putExtra("lat", lat);
	                			i.putExtra("lon", lon);
	                			i.putExtra("mesg", mesg);
	                			// NEW_TASK is required to start an activity from a receiver
	                			// context. SINGLE_TOP reuses the viewer when it is already on top.
	                			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                			context.startActivity(i);
	                		}
	                	}

	                }
	            }
            }  
        }                         
    }
}
