package com.ximalaya.subting.android.model.sound;

/**
 * 用户录制上传的声音, processState 为 2 时已处理完成, 可以播放
 */
public class RecordingModel extends SoundModel {
	public int processState;
}
