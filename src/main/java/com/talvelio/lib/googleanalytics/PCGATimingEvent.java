/*
 * Measures one elapsed interval for a timing hit. startTimer records the wall-clock start,
 * stopTimer stores the elapsed milliseconds, and the count methods convert that stored value to
 * whole units. The counts read only the stored value, so stopTimer must run before them.
 */
package com.talvelio.lib.googleanalytics;

import android.text.format.DateUtils;

public class PCGATimingEvent {
	private PCGATrackerType	mTrackerType;
	private String			mCategory;
	private String			mVariable;
	private long			mStartTimestamp;
	private long			mValue;
	private boolean 		mTicking;
	
	public PCGATimingEvent(PCGATrackerType trackerType, String category, String variable) {
		mTrackerType = trackerType;
		mCategory = category;
		mVariable = variable;
	}
	
	public PCGATrackerType getTrackerType() {
		return mTrackerType;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	public String getVariable() {
		return mVariable;
	}
	
	public long getStartTimestamp() {
		return mStartTimestamp;
	}
	
	public long startTimer() {
		mTicking = true;
		return (mStartTimestamp = System.currentTimeMillis());
	}
	
	/**
	 * Only the first stop after a start records a value. Later calls, or a call with no start,
	 * return the stored value, which is 0 if the timer was never stopped.
	 */
	public long stopTimer() {
		if (!mTicking) {
			return mValue;
		}
		mTicking = false;
		mValue = System.currentTimeMillis() - mStartTimestamp;
		return mValue;
	}
	
	/**
	 * Integer division truncates: 90,500 ms gives 90 seconds, 1 minute and 0 hours.
	 */
	public long getSecondsCount() {
		return (mValue / DateUtils.SECOND_IN_MILLIS);
	}
	
	public long getMinutesCount() {
		return (mValue / DateUtils.MINUTE_IN_MILLIS);
	}
	
	public long getHoursCount() {
		return (mValue / DateUtils.HOUR_IN_MILLIS);
	}
	
	public long getDaysCount() {
		return (mValue / DateUtils.DAY_IN_MILLIS);
	}
}
