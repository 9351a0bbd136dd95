/*
 * Contract for errors: a numeric code, a message, and extra detail text.
 */
package com.lanmelix.common;

public interface MxBaseError {

    int getCode();

    String getMessage();

    String getErrorData();
}
