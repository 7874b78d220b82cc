/*
 * Plain holder pairing a code and a description with a numeric background-colour selector.
 */
package com.braronia.sang.sjh.scar;

class MyItem {

	String mCode;
	String mDescription;
	int mBgColor;

	MyItem(String code, String description, int bgColor) {
		mCode = code;
		mDescription = description;
		mBgColor = bgColor;
	}
}
