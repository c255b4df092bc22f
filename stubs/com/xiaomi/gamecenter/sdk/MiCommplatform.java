// 小米游戏中心 SDK 的替身（stand-in）：没有真实的登录与计费服务，只供本模块编译和运行。
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.pay.QueryOrderCallback;

public class MiCommplatform {

    private static final MiCommplatform instance = new MiCommplatform();

    // 替身的回答：登录成功、未支付；只有测试自己的调用能改
    private int loginCode = 0;
    private int payCode = -18003;
    private String orderStatus = "WAIT_BUYER_PAY";

    public static MiCommplatform getInstance() {
        return instance;
    }

    public void setLoginCode(int code) {
        loginCode = code;
    }

    public void setPayCode(int code) {
        payCode = code;
    }

    public void setOrderStatus(String status) {
        orderStatus = status;
    }

    // 没有设备可请求权限
    public void requestPermission(Activity activity) {
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        // Calls back at once with the set code and, only for code 0, a fixed account; the real SDK
        // returns the signed-in player's account.
        listener.finishLoginProcess(loginCode, loginCode == 0 ? new MiAccountInfo("local_uid", "local") : null);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        listener.finishPayProcess(payCode);
    }

    public void queryOrderStatus(String cpOrderId, QueryOrderCallback callback) {
        callback.queryResult(orderStatus);
    }

    // SDK 的退出对话框：玩家点确定
    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(10001);
    }
}
