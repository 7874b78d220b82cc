/*
 * Adapts a list of MyItem records into list rows. Each row shows the code with a category label
 * taken from its first letter, the description below it, and a translucent background picked by
 * the item's colour number.
 */
package com.braronia.sang.sjh.scar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class MyListAdapter_OLD extends BaseAdapter {

	Context maincon;
	LayoutInflater Inflater;
	ArrayList<MyItem> mItems;
	int layout;

	public MyListAdapter_OLD(Context context, int _layout, ArrayList<MyItem> it) {
		maincon = context;
		Inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = it;
		layout = _layout;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// The item handed out is the code string, not the MyItem itself.
		return mItems.get(position).mCode;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyItem mi = mItems.get(position);

		// A recycled row is reused as is; only a null one is inflated from the layout.
		if (convertView == null) {
			convertView = Inflater.inflate(layout, parent, false);
		}

		// P gives powertrain, B body, C chassis and U network; any other first letter leaves the
		// label null, so the row reads like "X123 - null".
		String pbcu = null;
		if (mi.mCode.startsWith("P"))
			pbcu = "파워트레인";
		if (mi.mCode.startsWith("B"))
			pbcu = "차체";
		if (mi.mCode.startsWith("C"))
			pbcu = "샤시";
		if (mi.mCode.startsWith("U"))
			pbcu = "네트워크";

		TextView tview1 = (TextView) convertView.findViewById(R.id.tview1);
		TextView tview2 = (TextView) convertView.findViewById(R.id.tview2);
		tview1.setText(mi.mCode + " - " + pbcu);
		tview2.setText(mi.mDescription);

		// Values 0, 1 and 2 give red, yellow and green at alpha 64 of 255; any other value leaves
		// the view's current background untouched.
		switch (mi.mBgColor) {
		case 0:
			convertView.setBackgroundColor(Color.argb(64, 255, 0, 0));
			break;
		case 1:
			convertView.setBackgroundColor(Color.argb(64, 255, 255, 0));
			break;
		case 2:
			convertView.setBackgroundColor(Color.argb(64, 0, 255, 0));
			break;
		}
		return convertView;
	}
}
