/*
 * Extends the receiver BackgroundPlayer, not the service BackgroundPlayerA, and adds nothing.
 */
package com.pelnoro.media_unit.receivers;

public class BackgroundPlayerA2 extends BackgroundPlayer {
}
