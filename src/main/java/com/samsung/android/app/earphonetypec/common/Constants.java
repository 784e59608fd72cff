/*
 * Declares an empty class with no constants, fields or methods.
 */
package com.samsung.android.app.earphonetypec.common;

public class Constants {
}
