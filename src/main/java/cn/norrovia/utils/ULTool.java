/*
 * Static helpers around minimal-json and the UI thread. The typed readers fall back to a default
 * when the object is null, the key is missing or the value has another type. The file also holds
 * one shared config object that is set at start-up and read by modules, a JSON merge, and toast
 * and dialog calls run on the Activity's UI thread.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class ULTool {

    /**
     * Starts as an empty object, so reads made before NorroViaManager.init return their defaults
     * instead of failing.
     */
    private static JsonObject mergeJsonConfig = new JsonObject();

    // 对象为 null 或没有该键时为 null
    private static JsonValue member(JsonObject json, String key) {
        return json == null ? null : json.get(key);
    }

    // 成员的文本（数字取其数字），对象为 null 或没有该键时为 def
    public static String GetJsonVal(JsonObject json, String key, String def) {
        JsonValue value = member(json, key);
        if (value == null)
            return def;
        // A non-string value is returned as its JSON text: 5 gives "5", true gives "true", and an
        // object gives its serialised form.
        return value.isString() ? value.asString() : value.toString();
    }

    public static JsonObject GetJsonValObject(JsonObject json, String key, JsonObject def) {
        JsonValue value = member(json, key);
        return value != null && value.isObject() ? value.asObject() : def;
    }

    public static boolean GetJsonValBoolean(JsonObject json, String key, boolean def) {
        JsonValue value = member(json, key);
        return value != null && value.isBoolean() ? value.asBoolean() : def;
    }

    // NorroViaManager.init 读入的配置
    public static void setMergeJsonConfig(JsonObject config) {
        mergeJsonConfig = config;
    }

    public static JsonObject getMergeJsonConfig() {
        return mergeJsonConfig;
    }

    public static int getMergeJsonConfigInt(String key, int def) {
        JsonValue value = member(mergeJsonConfig, key);
        // Only a JSON number counts: a string "3" under the key gives def.
        return value != null && value.isNumber() ? value.asInt() : def;
    }

    public static String getMergeJsonConfigString(String key, String def) {
        return GetJsonVal(mergeJsonConfig, key, def);
    }

    // 把 source 的成员并入 target；cover 为 false 时保留 target 已有的成员
    public static JsonObject mergeJson(JsonObject target, JsonObject source, boolean cover) {
        if (source == null)
            return target;
        for (JsonObject.Member member : source) {
            // With target {a:1} and source {a:2,b:3}, the result is {a:2,b:3} with cover and
            // {a:1,b:3} without it. target itself is changed and returned.
            if (cover || target.get(member.getName()) == null) {
                target.set(member.getName(), member.getValue());
            }
        }
        return target;
    }

    public static String[] getStrArray(String... strings) {
        return strings;
    }

    public static void showToast(final Activity activity, final String msg) {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise, so SDK callbacks on other threads can call this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 不可取消的对话框：必须点两个按钮之一
    public static void showDialog(final Activity activity, final String title, final String message,
                                  final String confirmText, final String cancelText,
                                  final DialogInterface.OnClickListener onConfirm,
                                  final DialogInterface.OnClickListener onCancel) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(confirmText, onConfirm)
                        .setNegativeButton(cancelText, onCancel)
                        .setCancelable(false)
                        .show();
            }
        });
    }
}
