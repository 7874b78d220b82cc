/*
 * Wraps the default shared preferences for four values: jungbiRemainPercentage, the red and green
 * KPL values, and a test-inserted flag. Getters read the stored value and cache it in a field.
 * Setters only stage changes on a single shared editor, and nothing is persisted until save()
 * commits them.
 */
package com.braronia.sang.sjh.scar;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {
	private SharedPreferences _prefs = null;
	private SharedPreferences.Editor _editor = null;

	private float _redKPL = 0.0f;
	private float _greenKPL = 0.0f;
	private boolean isTestInserted = false;
	private int jungbiRemainPercentage = 10;
	
	public Prefs(Context context) {
		_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// One editor is created here and reused, so staged changes from every setter build up
		// until save().
		_editor = _prefs.edit();
	}

	public int getJungbiRemainPercentage() {
        if(_prefs != null){
        	// A missing key yields 10, the same value returned when no preferences object exists.
        	jungbiRemainPercentage = _prefs.getInt("jungbiRemainPercentage", 10);
            return jungbiRemainPercentage;
        }else{
        	return 10;
        }
    }
	
	public void setJungbiRemainPercentage(int jungbiRemainPercentage) {
        if(_editor != null){
        	_editor.putInt("jungbiRemainPercentage", jungbiRemainPercentage);
        }
    }
	
	public float getRedKPL() {
        if(_prefs != null){
        	// Defaults are 2.0 for red and 10.0 for green, whether the key is missing or
        	// preferences are absent.
        	_redKPL = _prefs.getFloat("red_kpl", 2.0f);
            return _redKPL;
        }else{
        	return 2.0f;
        }
    }

	public float getGreenKPL() {
        if(_prefs != null){
        	_greenKPL = _prefs.getFloat("green_kpl", 10.0f);
            return _greenKPL;
        }else{
        	return 10.0f;
        }
    }

	public void setRedKPL(float newRedKPL) {
        if(_editor != null){
        	_editor.putFloat("red_kpl", newRedKPL);
        }
    }

	public void setGreenKPL(float newGreenKPL) {
        if(_editor != null){
        	_editor.putFloat("green_kpl", newGreenKPL);
        }
    }

	public boolean isTestInserted() {
        if(_prefs != null){
        	isTestInserted = _prefs.getBoolean("isTestInserted", false);
            return isTestInserted;
        }else{
        	return false;
        }
    }

	public void setTestInserted(boolean _isTestInserted) {
        if(_editor != null){
        	_editor.putBoolean("isTestInserted", _isTestInserted);
        }
    }
	
	public void save() {
        if(_editor != null){
			// commit() writes all staged values to storage synchronously.
			_editor.commit();
        }
    }
}
