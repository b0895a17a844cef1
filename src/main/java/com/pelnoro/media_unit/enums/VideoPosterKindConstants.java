/*
 * Declares three constants, FIRST, LAST and ANY, with no fields or behaviour.
 */
package com.pelnoro.media_unit.enums;

public enum VideoPosterKindConstants {
    FIRST,
    LAST,
    ANY
}
