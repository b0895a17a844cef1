package com.pelnoro.shared.objects;

/**
 * Holds the actual object displayed
 *
 * @param <O> the generic type for the object
 */
public interface IObjectView<O> {
  /**
   * Gets the object
   *
   * @return the object viewed
   */
  O getObject();

  /**
   * Sets the specified object that is displayed
   *
   * @param object the object to view
   */
  void setObject(O object);
}
