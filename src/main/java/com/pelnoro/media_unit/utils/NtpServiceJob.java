/*
 * Hands the job's time to the enabled NTP service, marking non-positive times unsuccessful.
 */
package com.pelnoro.media_unit.utils;

public class NtpServiceJob extends NTPJob
{
    @Override
    public void onReady()
    {
        super.onReady();

        if (!NTPService.isDisabled())
        {
            NTPService.getInstance().onDateTime(time, time > 0);
        }
    }

}
