/*
 * Abstract base for a channel SDK module. Subclasses implement the init, pay, exit and JSON hooks,
 * and the base turns pay and exit outcomes into actions. payResult first tells the module through
 * onPayResult, then, unless stopped, sends the game a /c/payResult message with a code and a text.
 * exitGameResult ends the game Activity on confirm.
 */
package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import cn.norrovia.utils.ULTool;

public abstract class ULModuleBaseSdk {

    public static final int PAY_PRIORITY_CHANNEL = 10;
    public static final int EXIT_PRIORITY_CHANNEL = 10;

    public enum payState {paySuccess, payCancel, payFailed}

    public enum exitState {exitConfirm}

    public enum sortLoopLevel {}

    // 模块的支付、退出优先级
    public static class ULPriority {
        private int payPriority;
        private int exitPriority;

        public void setPayPriority(int priority) {
            payPriority = priority;
        }

        public void setExitPriority(int priority) {
            exitPriority = priority;
        }
    }

    protected final ULPriority ulPriority = new ULPriority();

    public abstract void onInitModule();

    public abstract void onOpenPay(JsonValue parms);

    public abstract void onExitGame(JsonValue parms);

    public abstract String getChannelPayInfoObjKey();

    public abstract String onJsonRpcCall(String method);

    public abstract String onJsonAPI(String parms);

    public abstract sortLoopLevel getSortLevel();

    public abstract JsonObject onResultChannelInfo(JsonObject callBack);

    public abstract void onDisposeModule();

    public abstract void onPayResult(payState state);

    public abstract void onExitGameResult(exitState state);

    public abstract void onOpenMoreGame(JsonValue moreInfo);

    // 配置中的计费点信息，没有时为 null
    public JsonObject getPayInfoObj(String key) {
        // Reads the merged config that NorroViaManager.init loaded; a member that is missing or is
        // not an object also gives null.
        return ULTool.GetJsonValObject(ULTool.getMergeJsonConfig(), key, null);
    }

    // 支付结果：通知模块，除非 isStopDispatch 再以 /c/payResult 通知游戏
    public void payResult(payState state, JsonObject payParams, boolean isStopDispatch) {
        onPayResult(state);
        if (isStopDispatch)
            return;
        JsonObject params = new JsonObject();
        // paySuccess maps to 1 and payCancel to 0; anything else, payFailed included, maps to -1.
        switch (state) {
            case paySuccess:
                params.add("code", 1);
                params.add("msg", "支付成功");
                break;
            case payCancel:
                params.add("code", 0);
                params.add("msg", "支付取消");
                break;
            default:
                params.add("code", -1);
                params.add("msg", "支付失败");
                break;
        }
        // payId and userData are sent back as text so the game can match the reply to its request.
        // A null payParams or a missing key gives an empty string, and a numeric payId becomes its
        // digits.
        params.add("payId", ULTool.GetJsonVal(payParams, "payId", ""));
        params.add("userData", ULTool.GetJsonVal(payParams, "userData", ""));
        NorroViaManager.JsonRpcCall("/c/payResult", params);
    }

    // 退出结果：确定退出时结束游戏 Activity
    public void exitGameResult(exitState state, JsonValue parms) {
        onExitGameResult(state);
        if (state == exitState.exitConfirm) {
            // getGameActivity returns null until NorroViaManager.init has run.
            NorroViaManager.getGameActivity().finish();
        }
    }
}
