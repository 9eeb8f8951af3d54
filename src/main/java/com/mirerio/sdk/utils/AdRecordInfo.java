/*
 * Serializable bean holding one ad's display settings: appearance type, refresh time and type,
 * style size, close-button style, native flag and a string parameter map. Its getters and setters
 * store and return values with no validation or defaults beyond Java's zero, false and null.
 */
package com.mirerio.sdk.utils;

import java.io.Serializable;
import java.util.HashMap;

public class AdRecordInfo implements Serializable {

	/**
	 * A fixed version id keeps stored instances readable across builds as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int appearType;
	private long refreshTime;
	private int styleWidth;
	private int styleHeight; 
	private int styleCloseBtn;
	private int refreshType;
	private boolean isNativeAd;
	/**
	 * Declared as HashMap, which is Serializable, so the whole object can be serialized. The
	 * setter keeps the caller's map itself, so later changes to that map show through.
	 */
	private HashMap<String, String> paramsHash;

	public int getAppearType() {
		return appearType;
	}

	public void setAppearType(int appearType) {
		this.appearType = appearType;
	}

	public long getRefreshTime() {
		return refreshTime;
	}

	public void setRefreshTime(long refreshTime) {
		this.refreshTime = refreshTime;
	}

	public int getStyleWidth() {
		return styleWidth;
	}

	public void setStyleWidth(int styleWidth) {
		this.styleWidth = styleWidth;
	}

	public int getStyleHeight() {
		return styleHeight;
	}

	public void setStyleHeight(int styleHeight) {
		this.styleHeight = styleHeight;
	}

	public int getStyleCloseBtn() {
		return styleCloseBtn;
	}

	public void setStyleCloseBtn(int styleCloseBtn) {
		this.styleCloseBtn = styleCloseBtn;
	}

	public int getRefreshType() {
		return refreshType;
	}

	public void setRefreshType(int refreshType) {
		this.refreshType = refreshType;
	}
	
	public boolean isNativeAd() {
		return isNativeAd;
	}

	/**
	 * Named in bean style for the boolean isNativeAd property.
	 */
	public void setNativeAd(boolean isNativeAd) {
		this.isNativeAd = isNativeAd;
	}

	public HashMap<String, String> getParamsHash() {
		return paramsHash;
	}

	public void setParamsHash(HashMap<String, String> paramsHash) {
		this.paramsHash = paramsHash;
	}

}
