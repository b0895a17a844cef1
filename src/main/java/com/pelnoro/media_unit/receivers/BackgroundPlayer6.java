/*
 * Adds nothing to BackgroundPlayer; same action handling under its own class name.
 */
package com.pelnoro.media_unit.receivers;

public class BackgroundPlayer6 extends BackgroundPlayer {
}
