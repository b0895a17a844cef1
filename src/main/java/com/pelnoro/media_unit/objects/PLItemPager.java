package com.pelnoro.media_unit.objects;

/**
 * Элемент перелистывания страниц.
 */
public class PLItemPager extends PLItemWeb
{

}
