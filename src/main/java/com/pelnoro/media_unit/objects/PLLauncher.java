package com.pelnoro.media_unit.objects;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.enums.PLSystemIntentConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.ContextEx;

import java.util.Calendar;

/**
 * Класс, периодически запускающий главную Activity через AlarmManager.
 */
public class PLLauncher
{
    //region Приватные поля

    /**
     * Код запроса для PendingIntent главной Activity.
     */
    private static final int ACTIVITY_ID = 127;

    /**
     * Ссылка на объект в одном экземпляре
     */
    private static PLLauncher instance;

    //endregion

    //region Приватные методы

    /**
     * Возвращает новый PendingIntent для старта нашей Activity.
     *
     * @return Указатель на созданный PendingIntent.
     */
    protected PendingIntent getPendingIntent()
    {
        // ACTIVITY_ID and this intent identify the PendingIntent, so stop() cancels the alarm set
        // by start() only while both stay unchanged.
        final Intent intent = new Intent(PLSystemIntentConstants.MEDIA_UNIT.getCode());

        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setComponent(new ComponentName(ContextEx.getInstance().getPackageName(), ActivityMain.class.getName()));

        // From Android 12 (API 31) a PendingIntent must declare its mutability explicitly. Older
        // versions take 0.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;

        return PendingIntent.getActivity(ContextEx.getInstance(), ACTIVITY_ID, intent, flags);
    }

    //endregion

    //region Методы

    /**
     * Запускает наш Launcher.
     */
    public void start()
    {
        final Calendar cal = Calendar.getInstance();

        // The first launch fires five minutes from now, not immediately.
        cal.setTimeInMillis(System.currentTimeMillis());

        final AlarmManager alarmManager = (AlarmManager) ContextEx.getInstance().getSystemService(Context.ALARM_SERVICE);

        int flag = AlarmManager.RTC_WAKEUP;

        // пять минут
        final long inexactRepeatingTimeInMillis = 5 * 60 * 1000;

        // Inexact repeating lets the system batch the alarm, so launches come roughly every five
        // minutes, not exactly. RTC_WAKEUP wakes the device for them.
        alarmManager.setInexactRepeating(flag, cal.getTimeInMillis() + inexactRepeatingTimeInMillis, inexactRepeatingTimeInMillis, getPendingIntent());
    }

    /**
     * Останавливает наш Launcher.
     */
    public void stop()
    {
        final AlarmManager alarmManager = (AlarmManager) ContextEx.getInstance().getSystemService(Context.ALARM_SERVICE);

        // Cancelling matches on an equal PendingIntent, so this stops the alarm without keeping
        // the one passed to start().
        alarmManager.cancel(getPendingIntent());
    }

    /**
     * Останавливает наш Launcher.
     */
    public static void pause()
    {
        // Does nothing until getInstance has created the launcher, which only onStartup does on
        // generic Android units.
        if (instance != null)
            instance.stop();
    }

    /**
     * Стартует наш Launcher.
     */
    public static void resume()
    {
        if (instance != null)
            instance.start();
    }

    //endregion

    //region Статические методы

    /**
     * Возвращает указатель на Launcher.
     * @return  Текущее значение PLLauncher.
     */
    protected static PLLauncher getInstance()
    {
        // Lazy creation, with no synchronization.
        if (instance == null)
            instance = new PLLauncher();

        return instance;
    }

    /**
     * При старте запускает Launcher на обычных Android-устройствах.
     */
    public static void onStartup()
    {
        if (UnitTypeConstants.isGenericAndroid(UnitTypeConstants.getUnitType()))
            getInstance().start();
    }

    /**
     * Проверяет, создан ли Launcher
     */
    public static boolean isRunning()
    {
        // True once the instance exists, even after stop() has cancelled the alarm.
        return instance != null;
    }

    //endregion
}
