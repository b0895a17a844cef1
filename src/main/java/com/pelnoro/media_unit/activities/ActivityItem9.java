package com.pelnoro.media_unit.activities;

/**
 * Same behavior as ActivityItem, with the same shared static fields.
 */
public class ActivityItem9 extends ActivityItem {
}
