package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.JSONObjectEx;

/**
 * Удаленный web-ресурс
 */
public class PLItemRemoteWeb extends PLItemImage
{
    /**
     * Основной конструктор класса
     *
     * @param data данные формата JSON
     */
    public PLItemRemoteWeb(JSONObjectEx data)
    {
        // Adds no fields or overrides; all behaviour comes from PLItemImage.
        super(data);
    }
}
