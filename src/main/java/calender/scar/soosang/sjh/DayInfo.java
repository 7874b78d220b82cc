/*
 * Plain holder for one grid cell, filled through the setters and read by CalendarAdapter; until
 * set, day is null and inMonth is false.
 */
package calender.scar.soosang.sjh;

/**
 * One calendar cell: the day number as text, and whether it belongs to the month shown.
 */
public class DayInfo {

	private String day;
	private boolean inMonth;

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public boolean isInMonth() {
		return inMonth;
	}

	public void setInMonth(boolean inMonth) {
		this.inMonth = inMonth;
	}
}
