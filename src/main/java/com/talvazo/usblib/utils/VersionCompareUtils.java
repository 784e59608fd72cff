package com.talvazo.usblib.utils;

/**
 * Has no members, so it offers nothing for callers to use.
 */
public class VersionCompareUtils {
}
