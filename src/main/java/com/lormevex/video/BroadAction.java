/*
 * Collects the intent action strings for storage insert and removal events and for music playback
 * commands: pause, play, list update, playing a chosen list entry, and buffering state.
 */
package com.lormevex.video;

public class BroadAction {

	/**	U盘插入*/
	public static final String USB_IN = "com.lormevex.action.usb.insert";

	/**	sdcard卡插入*/
	public static final String SDCARD_IN = "com.lormevex.action.sdcard.insert";

	/**	U盘拔出*/
	public static final String USB_OUT = "com.lormevex.action.usb.out";

	/**	sdcard卡拔出*/
	public static final String SDCARD_OUT = "com.lormevex.action.sdcard.out";

	/**	暂停播放*/
	public static final String MUSIC_PAUSE = "com.lormevex.music.pause";

	/**	开始播放*/
	public static final String MUSIC_PLAY = "com.lormevex.music.play";

	/**	更新播放列表*/
	public static final String MUSIC_UPDATELIST = "com.lormevex.music.updateList";

	/**	播放指定列表的歌曲*/
	public static final String MUSIC_PLAYNEXT = "com.lormevex.music.palyMusic";
	/**	缓冲状态*/
	public static final String MUSIC_LOADING = "com.lormevex.music.loading";


	
	
}
