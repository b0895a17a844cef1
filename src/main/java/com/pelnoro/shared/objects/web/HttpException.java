/*
 * Checked exception carrying only a message, with no cause attached.
 */
package com.pelnoro.shared.objects.web;

public class HttpException extends Exception {

    public HttpException(String strError) {
        super(strError);
    }
}
