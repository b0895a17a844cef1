/*
 * Parses a range such as "08:00-18:00" into optional start and end times and tests whether a time
 * falls inside it. A missing side leaves that bound open.
 */
package com.pelnoro.shared.objects;

import org.apache.commons.lang3.StringUtils;

public class TimeRangeComponents {
    public TimeComponents from;
    public TimeComponents to;

    public static TimeRangeComponents createFromString( String s ) {
        if ( StringUtils.isEmpty( s ) ) {
            return null;
        }

        if ( StringUtils.contains( s, "-" ) ) {
            // Empty tokens are kept, so "-18:00" gives an empty first part and a null `from`. Only
            // the first two parts are used.
            String[] parts = StringUtils.splitPreserveAllTokens( s, "-" );
            TimeComponents from = StringUtils.isEmpty( parts[ 0 ] ) ? null : TimeComponents.createFromString( parts[ 0 ] );
            TimeComponents to = StringUtils.isEmpty( parts[ 1 ] ) ? null : TimeComponents.createFromString( parts[ 1 ] );

            return new TimeRangeComponents( from, to );
        } else {
            return null;
        }
    }

    public TimeRangeComponents( TimeComponents from, TimeComponents to ) {
        this.to = to;
        this.from = from;
    }

    /**
     * Both bounds are inclusive: a time equal to `from` or `to` is contained. A null bound does
     * not restrict that side.
     */
    public boolean contains( TimeComponents timeComponents ) {
        if ( from != null && timeComponents.isBefore( from ) ) {
            return false;
        }

        if ( to != null && timeComponents.isAfter( to ) ) {
            return false;
        }

        return true;
    }
}
