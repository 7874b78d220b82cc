/*
 * Holds one menu entry's normal and pressed bitmaps, its size, angle and press flag, plus a bounds
 * rectangle that stays empty until setRectF replaces it.
 */
package com.braronia.sang.sjh.scar;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class MainMenuItem
{
	float angle;
	int width;
	int height;
	Bitmap bmp;
	Bitmap bmp_pressed;
	RectF rect;
	boolean isDown;
	
	public MainMenuItem(Bitmap bmp, Bitmap bmp_pressed, int width, int height, float angle)
	{
		this.bmp = bmp;
		this.bmp_pressed = bmp_pressed;
		this.width = width;
		this.height = height;
		this.angle = angle;
		this.rect = new RectF();
		this.isDown = false;
	}
	
    void setRectF(RectF rect)
    {
        this.rect = rect;
    }
}
