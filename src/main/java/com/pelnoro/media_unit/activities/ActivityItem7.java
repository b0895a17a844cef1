package com.pelnoro.media_unit.activities;

/**
 * Adds nothing; it shares ActivityItem's static instance, visibility and timeout.
 */
public class ActivityItem7 extends ActivityItem {
}
