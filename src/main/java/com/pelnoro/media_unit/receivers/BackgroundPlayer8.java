/*
 * Adds nothing to BackgroundPlayer; handles the same actions under a separate class name.
 */
package com.pelnoro.media_unit.receivers;

public class BackgroundPlayer8 extends BackgroundPlayer {
}
