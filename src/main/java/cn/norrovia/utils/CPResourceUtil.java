/*
 * Resolves a string resource name to its id through getIdentifier; an unknown name gives 0.
 */
package cn.norrovia.utils;

import android.content.Context;

public class CPResourceUtil {

    // 按名字取应用包中的字符串资源 id
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
