/*
 * Holds app-wide constants: an app ID string, an authorization request code, a log tag and the
 * non-final static flag D.
 */
package com.braronia.sang.sjh.scar;

public class C {
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final int FACEBOOK_AUTH_CODE = 32665;
	
  public static final String LOG_TAG = "OBDII_SCar";
  public static boolean D = true;
}
