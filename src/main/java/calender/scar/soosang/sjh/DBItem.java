/*
 * A plain mutable record for one dated entry, holding a date, two int amounts, a double count, a
 * long drive value, a card flag and a juyuso string, all public.
 */
package calender.scar.soosang.sjh;

public class DBItem {

	public int year, month, day;
	public int money, danga;
	public double cnt;
	public long drive;
	public boolean isCard;
	public String juyuso;
	
	public DBItem() { }
	public DBItem(int y, int m, int d, int mn, int dg, double c, long dv, boolean isCard, String juyuso) {
		super();
		this.year = y;
		this.month = m;
		this.day = d;
		this.money = mn;
		this.danga = dg;
		this.cnt = c;
		this.drive = dv;
		this.isCard = isCard;
		this.juyuso = juyuso;
	}
}
