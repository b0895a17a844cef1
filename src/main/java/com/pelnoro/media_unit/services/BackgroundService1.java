/*
 * Subclass of BackgroundService that adds nothing and inherits everything.
 */
package com.pelnoro.media_unit.services;

public class BackgroundService1 extends BackgroundService {
}
