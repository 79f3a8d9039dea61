/*
 * Holds one analytics event: tracker type, category, action and label. They are set only in the
 * constructor and read by PCGoogleAnalyticsInterface.sendEvent(PCGAEvent).
 */
package com.talvelio.lib.googleanalytics;

public class PCGAEvent {
	private PCGATrackerType	mTrackerType;
	private String			mCategory;
	private String			mAction;
	private String			mLabel;
	
	public PCGAEvent(PCGATrackerType trackerType, String category, String action, String label) {
		mTrackerType = trackerType;
		mCategory = category;
		mAction = action;
		mLabel = label;
	}
	
	public PCGATrackerType getTrackerType() {
		return mTrackerType;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	public String getAction() {
		return mAction;
	}
	
	public String getLabel() {
		return mLabel;
	}
}
