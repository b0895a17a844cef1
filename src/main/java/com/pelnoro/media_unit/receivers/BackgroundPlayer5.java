/*
 * Inherits BackgroundPlayer's dispatch unchanged, under a separate class name.
 */
package com.pelnoro.media_unit.receivers;

public class BackgroundPlayer5 extends BackgroundPlayer {
}
