/*
 * Plain holder pairing a code and a description with a numeric background-colour selector.
 */
package com.braronia.sang.sjh.scar;

class MyItem_OLD {

	String mCode;
	String mDescription;
	int mBgColor;

	MyItem_OLD(String code, String description, int bgColor) {
		mCode = code;
		mDescription = description;
		mBgColor = bgColor;
	}
}
