/*
 * Bean for one settings row, with private fields and getter/setter pairs: the switch state in
 * setting plus the two strings nameWake and textWake. There is no validation, so null strings are
 * stored as given.
 */
package com.ximalaya.subting.android.model.setting;

/**
 * 设置列表中的一行: 名称, 右侧文字, 开关状态
 */
public class SettingInfo {
	private boolean setting;
	private String nameWake;
	private String textWake;

	public boolean isSetting() {
		return setting;
	}

	public void setSetting(boolean setting) {
		this.setting = setting;
	}

	public String getNameWake() {
		return nameWake;
	}

	public void setNameWake(String nameWake) {
		this.nameWake = nameWake;
	}

	public String getTextWake() {
		return textWake;
	}

	public void setTextWake(String textWake) {
		this.textWake = textWake;
	}
}
