/*
 * Shared fixture. Before each test, it hands a fresh Activity to the framework and resets the SDK
 * answers: sign-in succeeds, pay fails with -18003, and the order is unpaid. The recording lists
 * are cleared, while the module and its listeners persist. Tests send events as the game would and
 * read the last recorded value.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.os.Looper;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULSharedInfo;

import com.eclipsesource.json.JsonObject;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

// 像游戏一样接入模块：Activity 交给框架，模块只启动一次（分发器和 ULXiaomi 的状态都是静态的），游戏监听 SDK 的消息
@RunWith(RobolectricTestRunner.class)
public abstract class XiaomiTestBase {

    static ULXiaomi module;
    static final List<Object> rpcCalls = new ArrayList<>();
    static final List<Object> payCallBacks = new ArrayList<>();
    static final List<Object> accountTasks = new ArrayList<>();
    Activity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Re-runs init so that exitGameResult and other getGameActivity callers act on this test's
        // Activity.
        NorroViaManager.init(activity);
        MiCommplatform.getInstance().setLoginCode(0);
        MiCommplatform.getInstance().setPayCode(-18003);
        MiCommplatform.getInstance().setOrderStatus("WAIT_BUYER_PAY");
        // Registering on every test would add another listener to the singleton dispatcher each
        // time, so every event would be recorded once more per extra registration.
        if (module == null) {
            module = new ULXiaomi();
            module.onInitModule();
            listen("eventJsonRpcCall", rpcCalls);
            listen("eventOpenXiaomiPayCallBack", payCallBacks);
            listen("eventULAccountTask", accountTasks);
        }
        rpcCalls.clear();
        payCallBacks.clear();
        accountTasks.clear();
    }

    static void listen(String type, final List<Object> received) {
        ULEventDispatcher.getInstance().addEventListener(type, 0, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                received.add(event.data);
            }
        });
    }

    static void dispatch(String type, Object data) {
        ULEventDispatcher.getInstance().dispatchEventWith(type, data);
        idle();
    }

    // 运行主线程上 post 的任务
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pay(String payId) {
        dispatch("eventShowChannelPay", new JsonObject().add("payId", payId).add("userData", "u"));
    }

    /**
     * Expected text of the message that ULModuleBaseSdk.payResult sends for pay("1"); the keys
     * follow the order in which payResult adds them.
     */
    static String payResult(int code, String msg) {
        return "{\"method\":\"/c/payResult\",\"params\":{\"code\":" + code + ",\"msg\":\"" + msg
                + "\",\"payId\":\"1\",\"userData\":\"u\"}}";
    }

    static Object last(List<Object> received) {
        // Returns null when nothing was recorded, so an assert shows a null value instead of
        // failing on an index.
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    Map<String, ?> payCache() {
        return ULSharedInfo.getInstance().getAll(activity, "payCacheInfo");
    }
}
