package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.io.File;
import java.util.Locale;

/**
 * Тип ресурса "Быстрая заметка"
 */
public class PLItemQuickNote extends PLItemWeb
{
    //region Приватные поля

    private final String TAG = "PLItemQuickNote";

    //endregion

    //region Конструкторы

    /**
     * Конструктор.
     * @param data {@link JSONObjectEx} данные для десериализации.
     */
    public PLItemQuickNote(JSONObjectEx data)
    {
        super(data);
    }

    //endregion

    //region Переопределенные методы

    /**
     * Возвращает объект типа {@link File}, который является полным путем к файлу конкретной страницы "Быстрой заметки"
     * @return объект типа {@link File}
     */
    @Override
    public File getBaseFile()
    {
        // The page lives in the FILES storage folder under the name built by getBaseFileName.
        File file = PLStorage.getFile(PLStorageFolderConstants.FILES, getBaseFileName());

        return file;
    }

    /**
     * Возвращает имя кеш файла
     * @return {@link String} имя кеш файла
     */
    public String getBaseFileName()
    {
        // Locale.ENGLISH keeps %d in ASCII digits on any device locale. For example, id 5,
        // objectID "a" and fileID "b" give "5_a_b.html".
        return String.format(Locale.ENGLISH, "%d_%s_%s.html", id, objectID, fileID);
    }

    //endregion
}
