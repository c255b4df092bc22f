/*
 * A runnable walkthrough with no assertions that plays the game side. It initialises the
 * framework, starts ULXiaomi and listens for two SDK events. It then sends start, pay,
 * channel-info and exit in turn and prints what comes back. Each step is followed by idling the
 * main looper, so tasks the module posted to the UI thread run before the next step.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.os.Looper;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

// 示例：做宿主（游戏）的那一部分，启动模块并走一遍登录、支付、渠道信息和退出。
// 运行：mvn test -Dtest=XiaomiExample
@RunWith(RobolectricTestRunner.class)
public class XiaomiExample {

    @Test
    public void run() {
        // Routes Android log output to stdout, so the framework's ULLog lines appear next to the
        // printed steps.
        ShadowLog.stream = System.out;

        System.out.println("1. 游戏 Activity 交给框架");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs before the module starts, so the config and getGameActivity are already set when
        // the module starts.
        NorroViaManager.init(activity);

        System.out.println("2. 创建并启动模块");
        ULXiaomi module = new ULXiaomi();
        module.onInitModule();

        System.out.println("3. 游戏监听 SDK 的消息");
        for (final String type : new String[]{"eventJsonRpcCall", "eventOpenXiaomiPayCallBack"}) {
            ULEventDispatcher.getInstance().addEventListener(type, 0, new ULEvent.EventCallBack() {
                @Override
                public void callEvent(ULEvent event) {
                    System.out.println("游戏收到 " + type + ": " + event.data);
                }
            });
        }

        System.out.println("4. 游戏启动（登录），再支付 payId 1");
        ULEventDispatcher.getInstance().dispatchEventWith("eventSetVersion", null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("登录结果: " + ShadowToast.getTextOfLatestToast());
        ULEventDispatcher.getInstance().dispatchEventWith("eventShowChannelPay",
                new JsonObject().add("payId", "1").add("userData", "example"));
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("5. 渠道信息");
        // Server info holding only pay point 2. onResultChannelInfo edits this object in place, so
        // printing it afterwards shows what the module added.
        JsonObject channelInfo = JsonObject.readFrom("{\"payInfo\":{\"2\":{\"price\":\"100\"}}}");
        module.onResultChannelInfo(channelInfo);
        System.out.println("渠道信息: " + channelInfo);

        System.out.println("6. 退出游戏");
        module.onExitGame(null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("游戏 Activity 正在结束: " + activity.isFinishing());
    }
}
