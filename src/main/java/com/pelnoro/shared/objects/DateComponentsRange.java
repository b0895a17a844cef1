package com.pelnoro.shared.objects;

/**
 * A span between two DateComponents; a null end means open-ended.
 */
public class DateComponentsRange {
    public DateComponents startDate;
    public DateComponents endDate;

    public DateComponentsRange(DateComponents startDate, DateComponents endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * From now on, with no end.
     */
    public static DateComponentsRange future() {
        return new DateComponentsRange(DateComponents.now(), null);
    }
}
