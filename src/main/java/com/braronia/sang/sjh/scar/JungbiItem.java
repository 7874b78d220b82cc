/*
 * A mutable record of one table_jungbi row: its _id, a date, money, a name, a cycle in km and the
 * distance the cycle is counted from.
 */
package com.braronia.sang.sjh.scar;

class JungbiItem
{
	int jungbi_id;
	int year;
	int month;
	int day;
	int money;
	String mjungbi_col;
	int mjungbi_cycle;
	int mjungbi_distance;

	JungbiItem(int _id, int year, int month, int day, int money, String jungbi_col, int jungbi_cycle, int jungbi_distance)
	{
		this.jungbi_id = _id;
		this.year = year;
		this.month = month;
		this.day = day;
		this.money = money;
		mjungbi_col = jungbi_col;
		mjungbi_cycle = jungbi_cycle;
		mjungbi_distance = jungbi_distance;
	}
}
