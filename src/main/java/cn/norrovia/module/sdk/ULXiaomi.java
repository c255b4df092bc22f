/*
 * Connects the game to the Xiaomi game center SDK for login, payment and exit. Dispatcher events
 * start a payment or, on "eventSetVersion", a permission request and then a login. A payment needs
 * a logged-in uid: without one it sets isPayBlocked, logs in, and resumes from the login callback.
 * Each payment is cached under its order number until the SDK reports success or cancel. After a
 * later login with no payment waiting, cached orders are queried again and paid ones are reported.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseSdk;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.CPResourceUtil;
import cn.norrovia.utils.ULSharedInfo;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.pay.QueryOrderCallback;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;

/**
 * Static fields carry the uid, the pending payment and the blocked flag between the payment
 * callback, the login callback and the dialog handlers.
 */
public class ULXiaomi extends ULModuleBaseSdk implements ULILifeCycle {

    private static final String TAG = "ULXiaomi";
    /**
     * Sentinel for "no uid yet"; a payment only goes ahead once userUid differs from it.
     */
    private static final String NotLoginError = "";
    /**
     * Set when a payment had to wait for a login; it also lets that login skip the daily login
     * limit.
     */
    private static boolean isPayBlocked = false;
    /**
     * Replaced with the Xiaomi uid only in the login success branch, and sent as the CP user info
     * on each order.
     */
    private static String userUid = NotLoginError;
    /**
     * Shared-preferences file mapping each cpOrderNumber to the JSON of its payment request.
     */
    private final static String PAY_SHARED_NAME = "payCacheInfo";
    /**
     * Preferences file that keeps the first login time of the current day and the count of logins
     * on that day.
     */
    private final static String LOGIN_SHARED_NAME = "login_limit";
    private final static String LAST_DAY_FIRST_LOGIN_TIME = "last_day_first_login_time"; // 当前天的第一次登入时间
    private final static String LOGIN_COUNT_KEY = "login_count"; // 记录登入次数
    /**
     * Read in onInitModule. A value of 0 blocks logins, a negative value means no limit, and a
     * positive value caps logins per day.
     */
    private static int loginMaxCount = -1;
    /**
     * Copied from the request's "isStopDispatch" and passed to every payResult call for that
     * payment.
     */
    private boolean isStopDispatch;
    /**
     * Request of the payment in progress, or of the one waiting for login; the pay callback sets
     * it back to null when it ends.
     */
    private static JsonObject mPayParams = null;

    @Override
    public void onInitModule() {
        ULLog.i(TAG, "onInitModule");
        // Both the pay priority and the exit priority are set to the channel values, so payment
        // and exit go through this module's SDK calls.
        ulPriority.setPayPriority(PAY_PRIORITY_CHANNEL);
        ulPriority.setExitPriority(EXIT_PRIORITY_CHANNEL);

        // Registers the listeners here, so payments and the first login can only start after the
        // module is initialised.
        addListener();

        // 每日登录次数限制：0 不登录；小于0 不限制；大于0 为每天最多登录次数
        loginMaxCount = ULTool.getMergeJsonConfigInt("i_sdk_xiaomi_login_max_count", -1);
    }

    /**
     * Both pay events run the same onOpenPay. Each handler stops the event's propagation before
     * acting, and all three register with priority -1.
     */
    private void addListener() {
        ULEventDispatcher.getInstance().addEventListener("eventShowChannelPay",
                -1, new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        event.stopImmediatePropagation();
                        onOpenPay((JsonValue) event.data);
                    }
                });

        ULEventDispatcher.getInstance().addEventListener("eventOpenXiaomiPay",
                -1, new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        event.stopImmediatePropagation();
                        onOpenPay((JsonValue) event.data);
                    }
                });

        ULEventDispatcher.getInstance().addEventListener("eventSetVersion",
                -1, new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        // Permissions are requested before the first login, which then runs under
                        // the daily limit because no payment is blocked yet.
                        MiCommplatform.getInstance().requestPermission(NorroViaManager.getGameActivity());
                        login();
                    }
                });
    }

    @Override
    public void onOpenPay(final JsonValue parms) {
        // A null request is ignored. All other work is posted to the main looper, where the SDK
        // calls and the shared static state are handled.
        if (parms == null) return;

        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                // Stored before the login check, so a payment that has to wait for login can be
                // resumed later from mPayParams.
                mPayParams = parms.asObject();

                String payId = mPayParams.get("payId").asString();
                // Looks up the product under payId in the channel pay-info config. A missing entry
                // falls back to price "100" and payCode "000".
                JsonObject payInfoJson = ULTool.GetJsonValObject(getPayInfoObj(getChannelPayInfoObjKey()), payId, null);
                String price = ULTool.GetJsonVal(payInfoJson, "price", "100");

                // With no uid yet, the payment is parked: isPayBlocked is set and login() runs;
                // the login callback calls onOpenPay again with mPayParams.
                if (NotLoginError.equals(userUid)) {
                    isPayBlocked = true;
                    login();
                    return;
                }

                String billno = ULTool.GetJsonVal(payInfoJson, "payCode", "000");

                Random random = new Random();
                // Order number made of the current milliseconds, "_" and a random int, which may
                // be negative; it is also the cache key.
                String cpOrderNumber = System.currentTimeMillis() + "_" + random.nextInt();
                final MiBuyInfo mibuyinfo = new MiBuyInfo();
                mibuyinfo.setCpOrderId(cpOrderNumber);
                mibuyinfo.setCpUserInfo(userUid);
                mibuyinfo.setProductCode(billno); // 商品计费代码
                mibuyinfo.setCount(1);
                // The config price is in fen, and integer division turns it into whole yuan, so
                // "650" gives 6 and "100" gives 1.
                mibuyinfo.setAmount(Integer.parseInt(price) / 100); //计费单位为人民币元


                isStopDispatch = ULTool.GetJsonValBoolean(mPayParams, "isStopDispatch", false);
                // The request is cached before the SDK call, so an order still counts if the app
                // stops before the callback; queryOrderStatus reads the cache later.
                savePayCacheInfo(NorroViaManager.getGameActivity(), cpOrderNumber, mPayParams.toString());

                MiCommplatform.getInstance().miUniPay(NorroViaManager.getGameActivity(), mibuyinfo, new OnPayProcessListener() {

                    @Override
                    public void finishPayProcess(int code) {
                        ULLog.i(TAG, "code=" + code);
                        // The cache entry is removed only on success (0) and cancel (-18004).
                        // Pending and failed orders stay cached, so the next login can query them.
                        switch (code) {

                            case 0: // 支付成功
                                payResult(payState.paySuccess, mPayParams, isStopDispatch);
                                //移除支付缓存
                                removePayCacheInfo(NorroViaManager.getGameActivity(), cpOrderNumber);
                                break;
                            case -18004:    // 支付取消
                                payResult(payState.payCancel, mPayParams, isStopDispatch);
                                //移除支付缓存
                                removePayCacheInfo(NorroViaManager.getGameActivity(), cpOrderNumber);
                                break;
                            // Not reported through payResult: a "code 0, in progress" result goes
                            // straight to the /c/payResult RPC, with payId and userData from the
                            // request.
                            case -18006: { //支付中,请耐心等待
                                String payId = ULTool.GetJsonVal(mPayParams, "payId", "");
                                String userData = ULTool.GetJsonVal(mPayParams, "userData", "");
                                JsonObject params = new JsonObject();
                                params.add("code", 0);
                                params.add("msg", "支付中,请耐心等待");
                                params.add("payId", payId);
                                params.add("userData", userData);
                                NorroViaManager.JsonRpcCall("/c/payResult", params);
                                break;
                            }
                            // Failures report payFailed and also send eventOpenXiaomiPayCallBack
                            // with the code in the text. -18003 differs from the default only in
                            // that text.
                            case -18003:
                                payResult(payState.payFailed, mPayParams, isStopDispatch);
                                ULEventDispatcher.getInstance().dispatchEventWith("eventOpenXiaomiPayCallBack", "no reason:code=" + code);
                                break;
                            default:
                                payResult(payState.payFailed, mPayParams, isStopDispatch);
                                ULEventDispatcher.getInstance().dispatchEventWith("eventOpenXiaomiPayCallBack", "code=" + code);
                                break;

                        }

                        // Cleared after every outcome. Because of this, a later successful login
                        // with no payment waiting goes on to query cached orders.
                        mPayParams = null;
                    }
                });
            }
        });
    }

    /**
     * Logs in through the Xiaomi SDK. The daily limit applies only when no payment is waiting. The
     * callback stores the uid, resumes a parked payment, and for cancel, failure and unknown codes
     * may show the forced-login dialog.
     */
    private void login() {
        // 操作频率限制
        ULLog.i(TAG, "loginMaxCount=" + loginMaxCount);
        // A login for a parked payment skips the limit and the counter, so the payment is never
        // held back by the daily cap.
        if (!isPayBlocked) {
            if (loginMaxCount == 0)
                return;
            // Compares only the day of the year of the saved first-login time with today's.
            if (loginMaxCount > 0) {
                // 拿登入记录
                long lastDayFirstLoginTime = ULSharedInfo.getInstance().getLong(NorroViaManager.getGameActivity(), LOGIN_SHARED_NAME, LAST_DAY_FIRST_LOGIN_TIME, 0);
                int loginCount = ULSharedInfo.getInstance().getInt(NorroViaManager.getGameActivity(), LOGIN_SHARED_NAME, LOGIN_COUNT_KEY, 0);
                // 获取日历对象
                Calendar cal = Calendar.getInstance();
                // 获取今天是一年的第几天
                int nowDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
                // 获取记录的首次登录时间是一年的第几天
                Calendar lastDayCal = Calendar.getInstance();
                lastDayCal.setTimeInMillis(lastDayFirstLoginTime);
                int lastDayOfYear = lastDayCal.get(Calendar.DAY_OF_YEAR);

                // On a new day the first-login time is saved again and the count starts over. On
                // the same day with maxCount 3 and a saved count of 3, the method returns and no
                // login happens.
                if (lastDayOfYear != nowDayOfYear) {
                    ULSharedInfo.getInstance().putLong(NorroViaManager.getGameActivity(), LOGIN_SHARED_NAME, LAST_DAY_FIRST_LOGIN_TIME, cal.getTimeInMillis());
                    loginCount = 0;
                } else if (loginCount >= loginMaxCount) {
                    ULLog.i(TAG, String.format("登录次数已达限制:loginCount=%d,loginMaxCount=%d", loginCount, loginMaxCount));
                    return;
                }

                // max count limit
                loginCount += 1;
                ULLog.i(TAG, "登录次数loginCount=" + loginCount);
                // The count is raised and saved before the SDK call, so each attempt counts even
                // if the login then fails or is cancelled.
                ULSharedInfo.getInstance().putInt(NorroViaManager.getGameActivity(), LOGIN_SHARED_NAME, LOGIN_COUNT_KEY, loginCount);
            }
        }

        //连接游戏账号与小米账号登录
        ULTool.showToast(NorroViaManager.getGameActivity(), "登陆时间可能稍长，请耐心等待，不要做其他操作");
        MiCommplatform.getInstance().miLogin(NorroViaManager.getGameActivity(), new OnLoginProcessListener() {

            @Override
            public void finishLoginProcess(int result, MiAccountInfo mi_account_info) {
                ULLog.i(TAG, "finishLoginProcess:code=" + result);
                // Passes a focus-gained call to the game activity once the SDK's login UI has
                // finished.
                NorroViaManager.getGameActivity().onWindowFocusChanged(true);

                String msg = "登陆成功";

                // msg starts as the success text and is changed by each non-zero branch. The check
                // at the end uses that text to tell success and in-progress from failure.
                switch (result) {

                    case -12:
                        msg = "登陆取消";
                        showForceLoginMsg(NorroViaManager.getGameActivity());
                        break;
                    case -102:
                        msg = "登陆失败";
                        showForceLoginMsg(NorroViaManager.getGameActivity());
                        break;
                    case -18006:
                        msg = "正在登陆";
                        break;
                    case 0:
                        //登陆成功
                        ULLog.i(TAG, "nikeName:" + mi_account_info.getNikename());
                        userUid = mi_account_info.getUid();
                        // The flag is cleared before onOpenPay is called, so that call's uid check
                        // can no longer park the payment again. onOpenPay only posts its work, so
                        // mPayParams is still non-null at the next check and cached orders are not
                        // queried here.
                        if (isPayBlocked) {
                            isPayBlocked = false;
                            onOpenPay(mPayParams);
                        }
                        // 没有待处理的支付时，查询缓存中未完成的订单
                        if (mPayParams == null) {
                            queryOrderStatus();
                        }
                        break;
                    default:
                        msg = "登陆失败";
                        showForceLoginMsg(NorroViaManager.getGameActivity());
                        break;
                }

                ULTool.showToast(NorroViaManager.getGameActivity(), msg);

                // A parked payment is failed only on a real failure or cancel. On "in progress"
                // (-18006) isPayBlocked stays set, so a later successful login still resumes the
                // payment.
                if (isPayBlocked && !msg.equals("登陆成功")) {
                    if (!msg.equals("正在登陆")) { // 登录失败时回调支付失败
                        isPayBlocked = false;
                        payResult(payState.payFailed, mPayParams, isStopDispatch);
                        ULEventDispatcher.getInstance().dispatchEventWith("eventOpenXiaomiPayCallBack", "登陆失败");
                    }
                }
            }
        });
    }

    /**
     * Shows a dialog only when the config "s_sdk_xiaomi_force_login" equals "1", which is the
     * default. Strings come from resources looked up by name.
     */
    private void showForceLoginMsg(Activity activity) {
        String force_login = ULTool.getMergeJsonConfigString("s_sdk_xiaomi_force_login", "1");
        if (!force_login.equals("1"))
            return;

        String mTitle = activity.getString(CPResourceUtil.getStringId(activity, "ul_common_dialog_title"));
        String mMessage = activity.getString(CPResourceUtil.getStringId(activity, "ul_channel_force_login_message"));
        String mBtnConfirm = activity.getString(CPResourceUtil.getStringId(activity, "ul_btn_confirm"));
        String mBtnCancel = activity.getString(CPResourceUtil.getStringId(activity, "ul_btn_exit"));

        ULTool.showDialog(NorroViaManager.getGameActivity(),
                mTitle, mMessage,
                mBtnConfirm, mBtnCancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirm starts login() again, which still goes through the daily limit
                        // unless a payment is parked.
                        login();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The exit button reports a confirmed exit with no parameters.
                        exitGameResult(exitState.exitConfirm, null);
                    }
                });
    }

    /**
     * Shows the SDK's exit dialog on the main thread. Only code 10001 reports exitConfirm with the
     * original parameters; other codes only show the code in a toast.
     */
    @Override
    public void onExitGame(final JsonValue parms) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                MiCommplatform.getInstance().miAppExit(NorroViaManager.getGameActivity(), new OnExitListner() {
                    @Override
                    public void onExit(int code) {
                        ULTool.showToast(NorroViaManager.getGameActivity(), "code=" + code);
                        if (code == 10001) {
                            // 确定退出游戏
                            exitGameResult(exitState.exitConfirm, parms);
                        }
                    }
                });
            }
        });
    }

    /**
     * Goes through every cached order. Entries with no request JSON are dropped. For the others
     * the SDK is asked for the trade status, and only "TRADE_SUCCESS" leads to a report and
     * removal.
     */
    private void queryOrderStatus() {
        ULLog.i(TAG, "查询订单");
        Map<String, String> map = getAllPayCacheInfo(NorroViaManager.getGameActivity());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            final String cpOrderNumber = entry.getKey();
            final String payParamStr = entry.getValue();
            ULLog.i(TAG, "cpOrderNumber:" + cpOrderNumber);
            ULLog.i(TAG, "payParamStr:" + payParamStr);
            // Entries whose stored request is missing or blank cannot be reported, so they are
            // removed without asking the SDK.
            if (payParamStr == null || payParamStr.equals("")) {
                ULLog.i(TAG, cpOrderNumber + "订单已消失，清除");
                removePayCacheInfo(NorroViaManager.getGameActivity(), cpOrderNumber);
                continue;
            }
            // Each callback uses its own final copies of the key and the JSON. Statuses other than
            // success, and onError, leave the entry cached for the next query.
            MiCommplatform.getInstance().queryOrderStatus(cpOrderNumber, new QueryOrderCallback() {
                @Override
                public void queryResult(String tradeStatus) {
                    ULLog.i(TAG, "queryResult:" + tradeStatus);
                    int orderStatus;
                    switch (tradeStatus) {
                        case "TRADE_SUCCESS":
                            orderStatus = 0;
                            break;
                        case "WAIT_BUYER_PAY":
                            orderStatus = 1;
                            break;
                        case "TRADE_CLOSED":
                            orderStatus = 2;
                            break;
                        case "TRADE_FAIL":
                            orderStatus = 3;
                            break;
                        case "TRADE_TIMEOUT":
                            orderStatus = 4;
                            break;
                        case "REPEAT_PURCHASE":
                            orderStatus = 5;
                            break;
                        default:
                            orderStatus = -1;
                    }
                    // Only status 0 is acted on; codes 1 to 5 and -1 are computed but lead to no
                    // action.
                    if (orderStatus == 0) {
                        JsonObject json = JsonObject.readFrom(payParamStr);
                        //解析支付请求的参数
                        String payId = ULTool.GetJsonVal(json, "payId", "");
                        String userData = ULTool.GetJsonVal(json, "userData", "");

                        //解析从配置表中读到的金额，统一从分转换为元
                        String priceStr = ULTool.GetJsonVal(
                                ULTool.GetJsonValObject(getPayInfoObj(getChannelPayInfoObjKey()), payId, null),
                                "price",
                                "0");

                        // Float division keeps fractions, so a config price of "650" fen is
                        // reported as 6.5 yuan. A product missing from the config gives "0".
                        float price = Float.parseFloat(priceStr) / 100.0f;

                        JsonObject params = new JsonObject();
                        params.add("userData", userData);
                        params.add("payId", payId);
                        params.add("code", 1);
                        params.add("msg", "补发成功");
                        ULLog.i(TAG, "补发成功");
                        // Recovered orders go to /c/prePayResult with code 1, not through
                        // payResult as live payments do.
                        NorroViaManager.JsonRpcCall("/c/prePayResult", params);
                        // The first element "2" and the source name "ULXiaomi" go with the price
                        // and "success" in the account-task event.
                        ULEventDispatcher.getInstance().dispatchEventWith(
                                "eventULAccountTask",
                                ULTool.getStrArray(
                                        String.valueOf(2),
                                        "ULXiaomi",
                                        "",
                                        String.valueOf(price),
                                        "success"));
                        //补发成功清除充值缓存
                        removePayCacheInfo(NorroViaManager.getGameActivity(), cpOrderNumber);
                    }
                }

                @Override
                public void onError(int errorResult) {
                    ULLog.e(TAG, "onError:code=" + errorResult);
                }
            });
        }
    }

    // 支付缓存信息
    private void savePayCacheInfo(Activity act, final String key, final String value) {
        // The value written is the request JSON; a later write with the same order number
        // overwrites it.
        ULSharedInfo.getInstance().putString(act, PAY_SHARED_NAME, key, value);
    }

    private String getPayCacheInfo(Activity act, final String key) {
        return ULSharedInfo.getInstance().getString(act, PAY_SHARED_NAME, key, "");
    }

    private void removePayCacheInfo(Activity act, final String key) {
        ULSharedInfo.getInstance().remove(act, PAY_SHARED_NAME, key);
    }

    //获取缓存信息
    private Map<String, String> getAllPayCacheInfo(Activity act) {
        // Unchecked cast: the map returned by getAll is used as if it held only strings, which
        // holds as long as this file is the only writer, through savePayCacheInfo.
        return (Map<String, String>) ULSharedInfo.getInstance().getAll(act, PAY_SHARED_NAME);
    }

    @Override
    public String getChannelPayInfoObjKey() {
        // Config key under which the channel's products are kept, indexed by payId, each with
        // "price" in fen and "payCode".
        return "o_sdk_pay_xiaomi_pay_info";
    }

    @Override
    public String onJsonRpcCall(String method) {
        return null;
    }

    @Override
    public String onJsonAPI(String parms) {
        return null;
    }

    @Override
    public sortLoopLevel getSortLevel() {
        return null;
    }

    /**
     * Works on the callback object in place: the RPC's payInfo is merged with the local config, or
     * the local config alone is used when the RPC has none. isThirdExit is always set to true.
     */
    @Override
    public JsonObject onResultChannelInfo(JsonObject callBack) {
        JsonObject rpcPayInfo = ULTool.GetJsonValObject(callBack, "payInfo", null);
        if (rpcPayInfo != null) {
            rpcPayInfo = ULTool.mergeJson(rpcPayInfo, getPayInfoObj(getChannelPayInfoObjKey()), false);
            callBack.set("payInfo", rpcPayInfo);
        } else {
            if (getPayInfoObj(getChannelPayInfoObjKey()) != null) {
                callBack.set("payInfo", getPayInfoObj(getChannelPayInfoObjKey()));
            }
        }

        // 使用第三方退出
        callBack.set("isThirdExit", true);

        return null;
    }

    /**
     * None of the lifecycle hooks do any work; login starts from the event and payment from the
     * pay events.
     */
    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onAttachedToWindow() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Only logs; the listeners registered in addListener are not removed here.
     */
    @Override
    public void onDisposeModule() {
        ULLog.e(TAG, "onDisposeModule");
    }

    /**
     * Results are reported through payResult and exitGameResult inside this class, so these hooks
     * are left empty.
     */
    @Override
    public void onPayResult(payState state) {
    }

    @Override
    public void onExitGameResult(ULModuleBaseSdk.exitState state) {
    }

    @Override
    public void onOpenMoreGame(JsonValue moreInfo) {
    }
}
