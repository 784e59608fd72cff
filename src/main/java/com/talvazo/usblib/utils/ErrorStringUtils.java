/*
 * Declares a public class that has no fields or methods.
 */
package com.talvazo.usblib.utils;

public class ErrorStringUtils {
}
