package com.apps.foundry.tempo;

import com.google.android.maps.MapActivity;

/**
 * Base of the tracked screens that show a map.
 */
public abstract class TrackedMapActivity extends MapActivity {
}
