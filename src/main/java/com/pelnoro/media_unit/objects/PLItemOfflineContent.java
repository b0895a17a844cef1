package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Объект связан с offline преобразованием контента
 */
public class PLItemOfflineContent
{
    //region Поля

    /**
     * Содержимое
     */
    public String payload;

    /**
     * Контрольная сумма
     */
    public String checksum;

    /**
     * Тип
     */
    public String type;

    /**
     * Длина содержимого
     */
    public int length;

    //endregion

    //region Свойства

    /**
     * Возвращает размер для десериализованного элемента
     * @return    Размер.
     */
    public static int getSize(PLItemOfflineContent item)
    {
        // A null item counts as size 0, so callers can sum sizes without checking for null first.
        return item != null ? item.length : 0;
    }

    //endregion

    //region Методы

    /**
     * Переводит текущий предмет на строку.
     * @return  Строковое значение текущего объекта.
     */
    @Override
    public String toString()
    {
        // Returns "" instead of throwing when serialization fails. A null payload, checksum or
        // type drops that key from the output, because JSONObject.put removes the key for a null
        // value.
        try
        {
            final JSONObject object = new JSONObject();

            object.put("payload",   payload);
            object.put("checksum",  checksum);
            object.put("type",      type);
            object.put("length",    length);

            return object.toString();

        }
        catch (JSONException e)
        {
            e.printStackTrace();

            return "";
        }
    }

    //endregion

    //region Статические методы

    /**
     * Создает PLItemOfflineContent из JSON :: ресурса
     * @param sJson {@link String} JSON данные
     * @return {@link PLItemOfflineContent}
     */
    public PLItemOfflineContent createFromString(String sJson)
    {
        return createFromJson(JSONObjectEx.parse(sJson));
    }

    /**
     * Создает PLItemOfflineContent из JSON :: ресурса
     * @param targetFile {@link File} файл с JSON данными ресурса
     * @return {@link PLItemOfflineContent}
     */
    public static PLItemOfflineContent createFromFile(File targetFile)
    {
        // Returns null for a missing file, so callers cannot tell it apart from unreadable JSON.
        if (!FileEx.exists(targetFile))
            return null;

        return createFromJson(JSONObjectEx.parse(targetFile));
    }

    /**
     * Создает PLItemOfflineContent из JSON объекта
     * @param jsonObject {@link JSONObject} JSON данные ресурса
     * @return {@link PLItemOfflineContent}
     */
    public static PLItemOfflineContent createFromJson(JSONObject jsonObject)
    {
        JSONObjectEx jsonObjectEx = JSONObjectEx.parse(jsonObject);

        return createFromJson(jsonObjectEx);
    }

    /**
     * Создает PLItemOfflineContent из JSON :: ресурса
     * @param jsonObject {@link JSONObjectEx} JSON данные ресурса
     * @return {@link PLItemOfflineContent}
     */
    public static PLItemOfflineContent createFromJson(JSONObjectEx jsonObject)
    {
        // Returns null for null input or a JSONException. Missing keys fall back to defaults:
        // payload and checksum null, length 0, type "text/html".
        if (jsonObject != null)
        {
            try
            {
                final PLItemOfflineContent offline = new PLItemOfflineContent();

                offline.payload = jsonObject.getString("payload", null);

                offline.checksum = jsonObject.getString("checksum", null);

                offline.length = jsonObject.getInt("length", 0);

                offline.type = jsonObject.getString("type", "text/html");

                return offline;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Возвращает пути файлов для сохранения offline контента для всех ресурсов ответа
     * @param data {@link PLResponse} данные ответа
     *
     * @return {@link List<File>} список файлов offline контента
     */
    public static List<File> getTargetsForData(PLResponse data)
    {
        // One entry per item, in the order getAllItems returns them.
        List<File> items = new ArrayList<>();

        for (PLItemBase item : data.getAllItems())
            items.add(item.getFileForOfflineContent());

        return items;
    }

    //endregion
}
