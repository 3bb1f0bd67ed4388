/*
 * Listens for broadcasts that carry an int array of MCU data. For frames whose fourth element is
 * 0xF0, it stores a "brake" flag in the "mediainfo" shared preferences: false when the fifth
 * element is 0, true otherwise.
 */
package com.lormevex.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("video receiver", "onReceive");
		int[] temp = intent.getIntArrayExtra("McuReadData"); // MCU数据
		// The length check ensures index 4 exists before temp[3] and temp[4] are read; frames of
		// any other type are ignored.
		if (temp != null && temp.length > 4) {
			switch (temp[3]) {
			
			case 0xF0:
				int isWarn = temp[4];
				if (isWarn == 0) {
					SharedPreferences savers = context.getSharedPreferences("mediainfo",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = savers.edit();
					editor.putBoolean("brake", false);
					editor.commit();
					System.out.println("vvvvvvvvvvvvvvvvvv false");
				} else {
					SharedPreferences savers = context.getSharedPreferences("mediainfo",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = savers.edit();
					editor.putBoolean("brake", true);
					editor.commit();
					System.out.println("vvvvvvvvvvvvvvvvvv true");
				}
				break;
			default:
				break;
			}
		}
	}

}
