/*
 * Empty class with no fields or methods, so its instances carry no state.
 */
package com.pelnoro.shared.objects;

public class Null
{
}
