// 小米游戏中心 SDK 的替身（stand-in）：没有真实的登录与计费服务，只供本模块编译和运行。
package com.xiaomi.gamecenter.sdk.pay;

public interface QueryOrderCallback {
    void queryResult(String tradeStatus);

    void onError(int errorCode);
}
