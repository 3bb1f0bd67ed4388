/*
 * Builds a fixed-length frame that selects a video source and broadcasts it as an int array,
 * tagged with the MCU write action, for a receiver to send over the serial port. Nothing is sent
 * when the context given at construction is null.
 */
package com.lormevex.device;

import android.content.Context;
import android.content.Intent;

public class SourceDevice {
	
	public final static String SERIAL_MCU_ACTION = "com.lormevex.device.McuWriteUart";	// MCU串口写广播指令
	public final static String SERIAL_MCU_DATA = "McuWriteData";		// 串口数据
	
	private Context m_context = null;		// 环境

	/**
	 * 构造
	 * @param context 环境
	 */
	public SourceDevice(Context context) {
		super();
		this.m_context = context;
	}
	
	/**
	 * 发送广播
	 * @param value 串口数据
	 */
	public void SendDataToBroadCast(int[] value) {
		if (m_context != null) {
			Intent mIntent = new Intent();
			mIntent.setAction(SERIAL_MCU_ACTION);
			mIntent.putExtra(SERIAL_MCU_DATA, value);
			m_context.sendBroadcast(mIntent);
		}
	}
	
	/**
	 * 进入视频通道
	 */
	public void EnterSource(int source) {
		int[] data = new int[7];

		// 设置数据
		data[0] = 90;
		data[1] = 165;
		data[2] = 4;
		data[3] = 6;
		// The source is written twice, and the last element is chosen so that elements 2 through 6
		// add to zero: for source 3 it is 0-4-6-3-3 = -16.
		data[4] = source;
		data[5] = source;

		// 末尾校验位
		data[6] = 0 - data[2] - data[3] - data[4] - data[5];

		for (int i = 0; i < data.length; i++) {
			System.out.println(data[i]);
		}

		// 广播发送串口数据
		this.SendDataToBroadCast(data);
	}

}
