/*
 * Two-value scheme type whose get treats only "https", in any case, as HTTPS.
 */
package com.pelnoro.shared.objects;

public enum HttpScheme {
  HTTP,
  HTTPS;

  public static HttpScheme get(String value) {
    if ("https".equalsIgnoreCase(value))
      return HTTPS;
    return HTTP;
  }
}
