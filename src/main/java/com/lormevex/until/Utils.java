/*
 * Holds shared key strings and a timer interval, plus two helpers. One turns a millisecond count
 * into an "HH:MM:SS" string. The other checks whether a service with a given class name is among
 * the running services that the system reports.
 */
package com.lormevex.until;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Utils {


	/** USB 路径*/
	public static String usb = "usb";

	/** SD 路径*/
	public static String sd = "sd";

	/** ARCO USB 路径*/
	public static String arco_usb = "arco_usb";

	/** ARCO SD 路径*/
	public static String arco_sd = "arco_sd";

	/** SDCARD 路径*/
	public static String sdcard = "sdcard";

	/** 导航SD 路径*/
	public static String navi_sd = "navi_sd";

	/**
	 * 本地化路径
	 * */
	public static String usbPath = "usbPath";

	public static String sdPath = "sdPath";

	public static String usbTime = "usbTime";

	public static String sdTime = "sdTime";

	/** 定时器时间间隔*/
	public static long timerTime = 1*10*1000;

 
	/**
	 * 将毫秒数转换为时分秒字符串
	 * 
	 * @return 时间
	 */
	public static String getTime(long time) {
		// 转换为时分秒
		return formatLongToTimeStr(Long.valueOf(time), null);
		}

	/**
	 * Whole seconds come from integer division by 1000, so any sub-second part is dropped. Each
	 * field is zero-padded to two digits, while hours above 99 keep all their digits. Example:
	 * 3725000 ms gives 3725 s, then 62 min 5 s, then 1 h 2 min, so the result is "01:02:05".
	 */
	public static String formatLongToTimeStr(Long l, String format) {
			int hour = 0;
			int minute = 0;
			int second = 0;
			second = l.intValue() / 1000;

			if (second >= 60) {
				minute = second / 60; // 取整
				second = second % 60; // 取余
			}
			if (minute >= 60) {
				hour = minute / 60;
				minute = minute % 60;
			}
			String tuHour, tuMinute, tuSecond;
			// 显示时
			if (hour >= 10) {
				tuHour = String.valueOf(hour);
			} else {
				tuHour = "0" + hour;
			}
			// 显示分
			if (minute >= 10) {
				tuMinute = String.valueOf(minute);
			} else {
				tuMinute = "0" + minute;
			}
			// 显示秒
			if (second >= 10) {
				tuSecond = String.valueOf(second);
			} else {
				tuSecond = "0" + second;
			}
			return tuHour + ":" + tuMinute + ":" + tuSecond;
		}

	 /**
	 * 判断服务是否开启
	 * @param ctx
	 * @param serviceName 服务类名
	 * @return
	 */
	public static boolean isServiceRun(Context ctx,String serviceName) {
		// Only the first 30 running services returned by ActivityManager are scanned, and the name
		// must equal the service component's full class name exactly; a service not in that list
		// reads as not running.
		boolean isRun = false;
		ActivityManager activityManager = (ActivityManager)
				ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList
					 = activityManager.getRunningServices(30);
		for (ActivityManager.RunningServiceInfo si : serviceList) {
			if (si.service.getClassName().equals(serviceName)) {
				isRun = true;
				break;
			}
		}
		return isRun;
	}
}
