/*
 * Resolves a resource id from its type, passed as className, and entry name in the app package.
 * getIdentifier gives 0 when nothing matches.
 */
package com.dalvarex.gp.utils;

import android.content.Context;

/**
 * 按名称获取资源id
 */
public class MResource {

    public static int getIdByName(Context context, String className, String name) {
        return context.getResources().getIdentifier(name, className, context.getPackageName());
    }
}
