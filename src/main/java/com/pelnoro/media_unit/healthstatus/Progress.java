/*
 * Keeps a minimum, a maximum and a current value that starts at the minimum; getProgressValue
 * returns 0 whatever they hold.
 */
package com.pelnoro.media_unit.healthstatus;

class Progress {
    private final int minValue;
    private final int maxValue;

    private int value;

    public Progress(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.value = minValue;
    }

    public float getProgressValue() {
        return 0.0f;
    }

}
