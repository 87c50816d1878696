/*
 * Wraps a cursor with an optional divider at index extraRow that has no cursor row, so getCount
 * adds one and later positions shift back.
 */
package daltevel;

import android.database.Cursor;

public class MonthCursor {
	private Cursor cursor;
	private int extraRow;
	
	public MonthCursor(Cursor cursor, int extraRow) 
	{
		this.cursor = cursor;
		this.extraRow = extraRow;		
	}
	
	public int getExtraRow()
	{
		return extraRow;
	}
	
	public Cursor getCursor()
	{
		return cursor;
	}
	
	public int getCount() {
		if(hasExtraRow())
			return cursor.getCount() + 1;
		else
			return cursor.getCount();
	}
	
	public boolean hasExtraRow()
	{
		return extraRow >= 0;
	}
	
	/**
	 * With extraRow 20, pos 21 reads cursor row 20, and pos 20 leaves the cursor where it was.
	 */
	public void moveTo(int pos) {
		if(hasExtraRow()) {
			if(pos < extraRow)
				cursor.moveToPosition(pos);
			else
				if(pos > extraRow)
					cursor.moveToPosition(pos -1);
		} else 
			cursor.moveToPosition(pos);
	}	
}
