package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.io.File;
import java.util.Locale;

/**
 * Звуковой ресурс
 */
public class PLItemSound extends PLItemBase
{
    //region Конструкторы

    /**
     * Конструктор со входными данными.
     * @param data данные формата JSON
     */
    public PLItemSound(JSONObjectEx data)
    {
        super(data);
        // Set after super, so it replaces any type the base constructor assigned.
        type = PLItemTypeConstants.SOUND;
    }

    //endregion

    //region Переопределенные методы

    /**
     * Возвращает путь к mp3-файлу ресурса в папке файлов.
     */
    @Override
    public File getBaseFile()
    {
        String sPathTemplate = "%s/%s.mp3";
        // Builds "<files folder>/<objectID>.mp3". Locale.ENGLISH keeps formatting independent of
        // the device locale.
        String sFilePath = String.format(Locale.ENGLISH, sPathTemplate, PLStorage.getFolderForFiles().getAbsolutePath(), objectID);

        return new File(sFilePath);
    }

    //endregion

    //region Личные методы

    /**
     * Проверяет, включена ли поддержка звука в ресурсах приложения.
     * @return истина, если поддержка звука включена
     */
    private static boolean isSupported()
    {
        return ApplicationEx.getInstance().getApplicationContext().getResources().getBoolean(R.bool.FeatureSound);
    }

    //endregion
}
