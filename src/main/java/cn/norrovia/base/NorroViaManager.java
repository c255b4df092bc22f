/*
 * Keeps the game Activity in a static field and loads the bundled JSON config into ULTool at
 * start-up. JsonRpcCall wraps a method and its params into one JSON string and hands it to the
 * shared dispatcher, so the game needs only a listener on eventJsonRpcCall. Until init runs,
 * getGameActivity returns null and config reads see ULTool's empty default.
 */
package cn.norrovia.base;

import android.app.Activity;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class NorroViaManager {

    private static final String TAG = "NorroViaManager";
    private static final String CONFIG_FILE = "ul_config.json";
    private static Activity gameActivity;

    // 游戏 Activity 交给框架：保存它，读取配置 assets/ul_config.json
    public static void init(Activity activity) {
        gameActivity = activity;
        try (Reader reader = new InputStreamReader(activity.getAssets().open(CONFIG_FILE), StandardCharsets.UTF_8)) {
            // If opening or reading the asset fails, only a log line is written, and ULTool keeps
            // the config it already had.
            ULTool.setMergeJsonConfig(Json.parse(reader).asObject());
        } catch (IOException e) {
            ULLog.e(TAG, "读取配置失败:" + e);
        }
    }

    public static Activity getGameActivity() {
        return gameActivity;
    }

    // SDK 发给游戏的消息：{"method": method, "params": params}，以 eventJsonRpcCall 事件派发
    public static void JsonRpcCall(String method, JsonObject params) {
        JsonObject call = new JsonObject();
        call.add("method", method);
        call.add("params", params);
        ULLog.i(TAG, "JsonRpcCall:" + call);
        ULEventDispatcher.getInstance().dispatchEventWith("eventJsonRpcCall", call.toString());
    }
}
