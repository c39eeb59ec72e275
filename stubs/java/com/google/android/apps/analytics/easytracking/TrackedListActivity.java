/* Stand-in for the Google Analytics EasyTracker TrackedListActivity: a plain ListActivity that tracks nothing. */
package com.google.android.apps.analytics.easytracking;

import android.app.ListActivity;

public class TrackedListActivity extends ListActivity
{
}
