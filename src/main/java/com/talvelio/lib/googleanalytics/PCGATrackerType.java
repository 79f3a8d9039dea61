/*
 * Chooses which cached tracker a hit goes to; only APP_TRACKER gets automatic activity tracking.
 */
package com.talvelio.lib.googleanalytics;

public enum PCGATrackerType {
	APP_TRACKER,
	GLOBAL_TRACKER,
	ECOMMERCE_TRACKER
}
