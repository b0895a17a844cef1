package com.pelnoro.media_unit.activities;

/**
 * Adds nothing to ActivityItem and shares all of its static state.
 */
public class ActivityItem8 extends ActivityItem {
}
