/*
 * Supplies the month grid's cells to an adapter view: each DayInfo in the list becomes an inflated
 * cell whose text is the day and whose colour marks whether the day belongs to the month shown.
 * The list is kept as passed in, not copied, so edits to it show once the grid redraws.
 */
package calender.scar.soosang.sjh;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braronia.sang.sjh.scar.R;

import java.util.ArrayList;

/**
 * Fills the 6 x 7 month grid. Each cell is a seventh of the grid's width and a sixth of its
 * height, so all 42 cells are laid out at once. Days outside the month are greyed.
 */
public class CalendarAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private int mLayout;
	private ArrayList<DayInfo> mDayList;
	/**
	 * Width in pixels from which both sides of every cell are computed.
	 */
	private int mWidth;

	public CalendarAdapter(Context context, int layout, ArrayList<DayInfo> dayList, int width) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayout = layout;
		mDayList = dayList;
		mWidth = width;
	}

	@Override
	public int getCount() {
		return mDayList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, since cells have no other identity.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DayInfo day = mDayList.get(position);

		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
			// Layout params are set only when a cell is first inflated; a recycled view keeps the
			// ones it has. Both sides come from the width: a width of 700 gives cells 100 wide and
			// 116 high, by integer division.
			convertView.setLayoutParams(new AbsListView.LayoutParams(mWidth / 7, mWidth / 6));
		}

		TextView tvDay = (TextView) convertView.findViewById(R.id.day_cell_tv_day);
		tvDay.setText(day.getDay());
		// Days outside the month are grey; days inside it are black.
		tvDay.setTextColor(day.isInMonth() ? Color.BLACK : Color.GRAY);
		return convertView;
	}
}
