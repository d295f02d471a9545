/*
 * Shows a full-screen calendar and returns the first date the user moves to as the activity
 * result, then closes.
 */
package com.sm.trackit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CalendarView;

public class MyCalendar extends Activity {
	private int mYear;
	private int mMonth;
	private int mDay;
	
	private CalendarView.OnDateChangeListener mDateSetListener = new CalendarView.OnDateChangeListener() {
		@Override
		public void onSelectedDayChange(CalendarView view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// CalendarView months start at 0, so 1 is added. The text is month/day/year with no
			// zero padding and ends with a space.
			String selectedDate = (mMonth + 1) + "/" + mDay + "/" + mYear + " ";
			
     		Bundle conData = new Bundle();
	        conData.putString("dateSelected", selectedDate);	 
	        Intent conNint = new Intent();
	        conNint.putExtras(conData);
	        // The caller receives the date in the extras under the key dateSelected.
	        setResult(RESULT_OK, conNint);
	        finish();
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    	    
	    CalendarView mCal = new CalendarView(this);
	    mCal.setOnDateChangeListener(mDateSetListener);
	    this.setContentView(mCal);
	}

}
