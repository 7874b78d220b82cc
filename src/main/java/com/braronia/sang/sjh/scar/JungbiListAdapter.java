/*
 * Lists JungbiItems with the distance each one has left, a good or bad icon, and dialogs to edit,
 * reset or delete an item, writing each change to SQLite through SCarDatabaseHelper. The current
 * total distance is scar_distance in the last row of table_scar. An item has its cycle minus
 * (total minus its own distance) left. Every change updates arSrc and the database, then calls
 * notifyDataSetChanged so that getView rebuilds the rows from the new values.
 */
package com.braronia.sang.sjh.scar;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

class JungbiListAdapter extends BaseAdapter
{
	LayoutInflater Inflater;
	/**
	 * The caller's own list object; the adapter edits and removes its items in place.
	 */
	ArrayList<JungbiItem> arSrc;
	int layout;
	Context maincon;
	ViewGroup mRt;
	SCarDatabaseHelper mhelper;
	
	public JungbiListAdapter(Context context, int alayout, ArrayList<JungbiItem> aarSrc, ViewGroup rt, SCarDatabaseHelper helper)
	{
		maincon = context;
		Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		arSrc = aarSrc;
		layout = alayout;
		mRt = rt;
		mhelper = helper;
	}

	@Override
	public int getCount()
	{
		return arSrc.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the item's name, not the JungbiItem itself.
		return arSrc.get(position).mjungbi_col;
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the list position, not jungbi_id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused, so every text, icon and listener below is set again to keep
		// nothing from the row's previous item.
		if(convertView == null)
			convertView = Inflater.inflate(layout, parent, false);
		
		TextView tv_jungbi_col = (TextView)convertView.findViewById(R.id.tv_jungbi_col);
		tv_jungbi_col.setText(arSrc.get(position).mjungbi_col);
		
		TextView tv_jungbi_cycle = (TextView)convertView.findViewById(R.id.tv_jungbi_cycle);
		int jc = arSrc.get(position).mjungbi_cycle;
		int jdis = arSrc.get(position).mjungbi_distance;
		// The current total is read again each time a row is bound, so rows reflect changes made
		// by other screens.
		SQLiteDatabase dbR = mhelper.getReadableDatabase();
		Cursor cr = dbR.rawQuery("select * from table_scar",null);
		// With no table_scar row, jr stays the whole cycle, as the text shows.
		int jr = jc;
		if(cr.moveToLast())
		{
			// jr first holds the distance used since the item's own distance, then the distance
			// left: with total 15000, distance 10000 and cycle 5000, used is 5000 and left is 0,
			// and a total of 16000 gives -1000, which shows the overdue text.
			jr = cr.getInt(cr.getColumnIndex("scar_distance"))-jdis;
			jr = jc-jr;
			if(jr < 0)
				tv_jungbi_cycle.setText("정비시기 초과");
			else
				tv_jungbi_cycle.setText(jr + "km 남음 / " + jc + "km");
		}
		else
			tv_jungbi_cycle.setText(jc+"km " + " 남음 / " + jc + "km");
		cr.close();
		dbR.close();
		
		// The remaining share of the cycle in whole percent, truncated: 1200 of 5000 gives 24. A
		// zero cycle does not throw: float division yields infinity or NaN, which the cast turns
		// into an extreme int or 0.
		int per = (int)(((float)jr/jc)*100);
		Prefs prefs = new Prefs(maincon);
		int limitPer = prefs.getJungbiRemainPercentage();
		ImageView goodorbad = (ImageView)convertView.findViewById(R.id.goodorbad);
		// Only a share strictly below the preference limit shows the bad icon; a share equal to
		// the limit shows the good one.
		if(per < limitPer)
		{
			goodorbad.setImageResource(R.drawable.jungbi_bad);
		}
		else
		{
			goodorbad.setImageResource(R.drawable.jungbi_good);
		}
		
		ImageView change = (ImageView)convertView.findViewById(R.id.change);
		change.setTag(jc);
		change.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LayoutInflater inflater = (LayoutInflater)maincon.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.custom_dialog_11, mRt);
				
				// 정비이름, 정비주기, 정비거리 꾸미기
				TextView jungbi_dialog_tv_name = (TextView) layout.findViewById(R.id.jungbi_dialog_tv_name);
				TextView jungbi_dialog_tv_cycle= (TextView) layout.findViewById(R.id.jungbi_dialog_tv_cycle);
				TextView jungbi_dialog_tv_distance= (TextView) layout.findViewById(R.id.jungbi_dialog_tv_distance);
				TextView jungbi_dialog_tv_money=(TextView) layout.findViewById(R.id.jungbi_dialog_tv_money);
				
				jungbi_dialog_tv_name.setPaintFlags(jungbi_dialog_tv_name.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
				jungbi_dialog_tv_cycle.setPaintFlags(jungbi_dialog_tv_cycle.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
				jungbi_dialog_tv_distance.setPaintFlags(jungbi_dialog_tv_distance.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
				jungbi_dialog_tv_money.setPaintFlags(jungbi_dialog_tv_money.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
				
				// 정비이름, 정비주기, 정비거리를 입력
				final EditText jungbi_dialog_et_name = (EditText) layout.findViewById(R.id.jungbi_dialog_et_name);
				final EditText jungbi_dialog_et_cycle = (EditText) layout.findViewById(R.id.jungbi_dialog_et_cycle);
				final EditText jungbi_dialog_et_distance = (EditText) layout.findViewById(R.id.jungbi_dialog_et_distance);
				final EditText jungbi_dialog_et_money = (EditText) layout.findViewById(R.id.jungbi_dialog_et_money);
				
				// The dialog is prefilled from the item at position as it stands when clicked.
				jungbi_dialog_et_name.setText(arSrc.get(position).mjungbi_col);
				jungbi_dialog_et_cycle.setText(arSrc.get(position).mjungbi_cycle+"");
				jungbi_dialog_et_distance.setText(arSrc.get(position).mjungbi_distance+"");
				jungbi_dialog_et_money.setText(arSrc.get(position).money+"");
				
				new AlertDialog.Builder(maincon)
					.setView(layout)
					.setPositiveButton("수정", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// parseInt throws on empty or non-numeric text: then the item and
								// the table are left as they were.
								int cycle, distance, money;
								try {
									cycle = Integer.parseInt(jungbi_dialog_et_cycle.getText().toString()); 
									distance = Integer.parseInt(jungbi_dialog_et_distance.getText().toString());
									money = Integer.parseInt(jungbi_dialog_et_money.getText().toString());
								} catch (NumberFormatException e) {
									Toast.makeText(maincon, "입력값이 잘못되었습니다.", Toast.LENGTH_SHORT).show();
									return;
								}
								arSrc.get(position).mjungbi_col = jungbi_dialog_et_name.getText().toString();
								arSrc.get(position).mjungbi_cycle = cycle;
								arSrc.get(position).mjungbi_distance = distance;
								arSrc.get(position).money = money;
								// The row is rebound, so the remaining distance and the icon are
								// recomputed from the edited values.
								notifyDataSetChanged();
								
								SQLiteDatabase dbj = mhelper.getWritableDatabase();
								// setTransactionSuccessful is reached only if the update succeeds,
								// so endTransaction commits it or else rolls it back.
								dbj.beginTransaction();
								try
								{
									// The bound values follow the placeholder order, and the row
									// is chosen by jungbi_id, not by list position.
									dbj.execSQL("update table_jungbi set jungbi_col=?, jungbi_cycle=?, jungbi_distance=?, jungbi_money=? where _id=?",
											new Object[] {
											arSrc.get(position).mjungbi_col,
											arSrc.get(position).mjungbi_cycle,
											arSrc.get(position).mjungbi_distance,
											arSrc.get(position).money,
											arSrc.get(position).jungbi_id});
									dbj.setTransactionSuccessful();
								}
								catch (Exception e)
								{
									Toast.makeText(maincon, "수정 도중 오류가 발생했습니다.", Toast.LENGTH_SHORT).show();
								}
								finally
								{
									dbj.endTransaction();
								}
								dbj.close();
							}
				})
				.setNeutralButton("거리초기화", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						SQLiteDatabase db = mhelper.getReadableDatabase();
						// With no table_scar row nothing changes, because there is no total to
						// reset to.
						Cursor c = db.rawQuery("select * from table_scar", null);
						
						// Sets the item's distance to the current total, so the full cycle is left
						// again.
						if(c.moveToLast())
						{
							int totDist = c.getInt(c.getColumnIndex("scar_distance"));
							arSrc.get(position).mjungbi_distance = totDist;
							notifyDataSetChanged();
							
							db.execSQL("update table_jungbi set jungbi_distance = "+totDist+" where _id=?",
									new Object[] {arSrc.get(position).jungbi_id});
						}
						c.close();
						db.close();
					}
				})
				.setNegativeButton("취소",  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closes the dialog without touching the item or the table.
						dialog.cancel();
					}
				}).show();
			}
		});
		
		convertView.setOnLongClickListener(new View.OnLongClickListener()
		{
			
			@Override
			public boolean onLongClick(View v)
			{
				new AlertDialog.Builder(maincon)
					.setTitle("알림")
					.setMessage("해당 항목을 삭제하시겠습니까?")
					.setPositiveButton("삭제", new DialogInterface.OnClickListener()
					{
							
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							SQLiteDatabase dbCon = mhelper.getWritableDatabase();
							dbCon.beginTransaction();
							try
							{
								// The delete and the recomputed total below share one transaction,
								// so both are committed or neither is.
								dbCon.execSQL("delete from table_jungbi where _id="+arSrc.get(position).jungbi_id);
								
								int juyuMaxDist = 0;
								int jungbiMaxDist = 0;
								// The total is rebuilt as the larger of the highest juyu_distance
								// and the highest remaining jungbi_distance, with an empty table
								// counting as 0: maxima of 12000 and 11500 give 12000.
								Cursor c1 = dbCon.rawQuery("select juyu_distance from table_juyu order by juyu_distance desc", null);
								Cursor c2 = dbCon.rawQuery("select jungbi_distance from table_jungbi order by jungbi_distance desc", null);
								if(c1.moveToFirst())
									juyuMaxDist = c1.getInt(c1.getColumnIndex("juyu_distance"));
								if(c2.moveToFirst())
									jungbiMaxDist = c2.getInt(c2.getColumnIndex("jungbi_distance"));
								
								int maxDist;
								if(juyuMaxDist >= jungbiMaxDist)
									maxDist = juyuMaxDist;
								else
									maxDist = jungbiMaxDist;
								c1.close();c2.close();
								
								Cursor cu = dbCon.rawQuery("select * from table_scar", null);
								// table_scar is upserted: every existing row is set to the new
								// total, or one row is inserted if the table is empty.
								if(cu.moveToFirst())
									dbCon.execSQL("update table_scar set scar_distance="+maxDist+" where 1=1");
								else
								{
									ContentValues cv0 = new ContentValues();
									cv0.put("scar_distance", maxDist);
									dbCon.insertOrThrow("table_scar", null, cv0);
								}
								
								cu.close();
								dbCon.setTransactionSuccessful();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							finally
							{
								dbCon.endTransaction();
							}
							dbCon.close();
							
							// position was captured when this row was bound; removing it shifts
							// later items up, and notifyDataSetChanged rebinds those rows so their
							// captured positions match again.
							arSrc.remove(position);
							notifyDataSetChanged();
						}
					})
					.setNegativeButton("취소", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					}).show();
				return false;
			}
		});
				
		return convertView;
	}
}
