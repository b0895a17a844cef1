/*
 * Inherits BackgroundPlayer's dispatch unchanged, under its own class name.
 */
package com.pelnoro.media_unit.receivers;

public class BackgroundPlayer3 extends BackgroundPlayer {
}
