/*
 * Holds one DeviceUtilsExtensionContext in a static field, returning whatever setContext last
 * stored.
 */
package com.velvaren.ane.deviceutils.utils;

import com.velvaren.ane.deviceutils.DeviceUtilsExtensionContext;

public class AIR {

    private static DeviceUtilsExtensionContext mContext;

    public static DeviceUtilsExtensionContext getContext() {
        return mContext;
    }

    public static void setContext(DeviceUtilsExtensionContext context) {
        mContext = context;
    }
}
