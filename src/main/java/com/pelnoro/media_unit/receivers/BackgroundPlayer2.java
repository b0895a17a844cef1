/*
 * Adds nothing to BackgroundPlayer; same action handling under a separate class name.
 */
package com.pelnoro.media_unit.receivers;

public class BackgroundPlayer2 extends BackgroundPlayer {
}
