/*
 * Decides once whether web views may be stacked: false on generic Android and PPHD units, true on
 * all others, with the answer cached for later calls.
 */
package com.pelnoro.media_unit.utils;

import com.pelnoro.media_unit.enums.UnitTypeConstants;

public class UnitUtils {
    /**
     * Null means not yet computed; a Boolean is used so "false" can be cached too.
     */
    private static Boolean _isWebViewsStackable = null;

    public static boolean isWebViewsStackable() {
        if (_isWebViewsStackable != null)
            return _isWebViewsStackable;
        final UnitTypeConstants unitType = UnitTypeConstants.getUnitType();
        if (UnitTypeConstants.isGenericAndroid(unitType) || (unitType == UnitTypeConstants.PPHD)) {
            _isWebViewsStackable = false;
            return false;
        }
        _isWebViewsStackable = true;
        return true;
    }
}
