/*
 * Adds nothing to BackgroundPlayer; handles the same actions under its own class name.
 */
package com.pelnoro.media_unit.receivers;

public class BackgroundPlayer1 extends BackgroundPlayer {
}
