/*
 * Drives ULXiaomi through the shared fixture: sign-in on eventSetVersion, each pay result code,
 * re-delivery of kept orders, the forced sign-in dialog, exit, channel pay points and dispatcher
 * order. Because module state carries over between methods, each test sets the SDK answers it
 * needs and checks only the last recorded event.
 */
package cn.norrovia.module.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULSharedInfo;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class XiaomiJobsTest extends XiaomiTestBase {

    @Test
    public void signsInWhenTheGameStartsAndKeepsTheUid() {
        dispatch("eventSetVersion", null);
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());

        // After a successful sign-in, a pay with the default pay code -18003 shows no sign-in
        // toast and reports failure.
        ShadowToast.reset();
        pay("1");
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(payResult(-1, "支付失败"), last(rpcCalls));
    }

    @Test
    public void eachPayResultSettlesOrKeepsTheOrder() {
        dispatch("eventSetVersion", null);

        MiCommplatform.getInstance().setPayCode(0);
        pay("1");
        assertEquals(payResult(1, "支付成功"), last(rpcCalls));
        // A successful pay settles the order, so the pay cache stays empty.
        assertTrue(payCache().isEmpty());

        // Code -18004 is reported as a cancel with code 0, and nothing is kept.
        MiCommplatform.getInstance().setPayCode(-18004);
        pay("1");
        assertEquals(payResult(0, "支付取消"), last(rpcCalls));
        assertTrue(payCache().isEmpty());

        // Code -18006 reports code 0 with a waiting message and keeps the order in payCacheInfo
        // under one key, with the payId in its JSON so the order can be re-delivered later.
        MiCommplatform.getInstance().setPayCode(-18006);
        pay("1");
        assertEquals(payResult(0, "支付中,请耐心等待"), last(rpcCalls));
        assertEquals(1, payCache().size());
        assertTrue(payCache().values().iterator().next().toString().contains("\"payId\":\"1\""));

        // Any other code, such as -18003, is a failure, and the callback event text carries the
        // code.
        MiCommplatform.getInstance().setPayCode(-18003);
        pay("1");
        assertEquals(payResult(-1, "支付失败"), last(rpcCalls));
        assertEquals("no reason:code=-18003", last(payCallBacks));

        MiCommplatform.getInstance().setPayCode(-1);
        // With isStopDispatch set, the callback event still comes, but no new /c/payResult reaches
        // the game: both the last call and the count of four are unchanged from the previous pay.
        dispatch("eventOpenXiaomiPay", new JsonObject().add("payId", "1").add("isStopDispatch", true));
        assertEquals("code=-1", last(payCallBacks));
        assertEquals(payResult(-1, "支付失败"), last(rpcCalls));
        assertEquals(4, rpcCalls.size());
    }

    @Test
    public void redeliversKeptOrdersOncePaid() {
        // Seeds two kept orders. On the next start, the one with an empty value is dropped and
        // order_1 is kept.
        ULSharedInfo.getInstance().putString(activity, "payCacheInfo", "order_1", "{\"payId\":\"1\",\"userData\":\"u\"}");
        ULSharedInfo.getInstance().putString(activity, "payCacheInfo", "order_2", "");

        dispatch("eventSetVersion", null);
        // While the order is still WAIT_BUYER_PAY, nothing is re-delivered and the order stays
        // kept.
        assertTrue(rpcCalls.isEmpty());
        assertEquals(Arrays.asList("order_1"), new ArrayList<>(payCache().keySet()));

        MiCommplatform.getInstance().setOrderStatus("TRADE_SUCCESS");
        dispatch("eventSetVersion", null);
        // Once the query says TRADE_SUCCESS, the game gets /c/prePayResult with the saved payId
        // and userData followed by code and msg, which explains the key order. An account task
        // event is raised, and the order is removed from the cache.
        assertEquals("{\"method\":\"/c/prePayResult\",\"params\":{\"userData\":\"u\",\"payId\":\"1\",\"code\":1,\"msg\":\"补发成功\"}}",
                last(rpcCalls));
        assertArrayEquals(new String[]{"2", "ULXiaomi", "", "6.0", "success"}, (String[]) last(accountTasks));
        assertTrue(payCache().isEmpty());
    }

    @Test
    public void forceSignInDialogSignsInAgainOrExits() {
        // Login code -12 counts as a cancel: a toast is shown, then a non-cancelable dialog asks
        // the player to sign in.
        MiCommplatform.getInstance().setLoginCode(-12);
        dispatch("eventSetVersion", null);
        assertEquals("登陆取消", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("需要登录小米账号才能继续游戏", shadowOf(dialog).getMessage());

        MiCommplatform.getInstance().setLoginCode(0);
        // Confirm signs in again, this time with the successful code, and the Activity keeps
        // running.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        MiCommplatform.getInstance().setLoginCode(-102);
        // After a failed sign-in (-102), the dialog's cancel button finishes the game Activity.
        dispatch("eventSetVersion", null);
        assertEquals("登陆失败", ShadowToast.getTextOfLatestToast());
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noForceSignInDialogWhenTheSettingIsOff() {
        // With s_sdk_xiaomi_force_login set to "0", a failed sign-in only shows a toast, and no
        // dialog opens.
        ULTool.getMergeJsonConfig().set("s_sdk_xiaomi_force_login", "0");
        MiCommplatform.getInstance().setLoginCode(-102);
        dispatch("eventSetVersion", null);
        assertEquals("登陆失败", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void exitsOnTheSdkDialogsConfirm() {
        module.onExitGame(null);
        // Runs any work the module posted before checking isFinishing.
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelInfoKeepsServerPayPointsAndGainsLocalOnes() {
        JsonObject withPoint = JsonObject.readFrom("{\"payInfo\":{\"1\":{\"price\":\"100\"}}}");
        // When the server already has pay point 1, its values are kept, and only isThirdExit true
        // is added.
        module.onResultChannelInfo(withPoint);
        assertEquals("{\"payInfo\":{\"1\":{\"price\":\"100\"}},\"isThirdExit\":true}", withPoint.toString());

        String local = "\"1\":{\"price\":\"600\",\"payCode\":\"xm_pay_1\"}";
        JsonObject otherPoint = JsonObject.readFrom("{\"payInfo\":{\"2\":{}}}");
        // A server point with another id gets local point 1 appended after it. With no payInfo at
        // all, one is created holding only the local point.
        module.onResultChannelInfo(otherPoint);
        assertEquals("{\"payInfo\":{\"2\":{}," + local + "},\"isThirdExit\":true}", otherPoint.toString());

        JsonObject none = new JsonObject();
        module.onResultChannelInfo(none);
        assertEquals("{\"payInfo\":{" + local + "},\"isThirdExit\":true}", none.toString());
    }

    @Test
    public void dispatcherCallsHigherPriorityFirstUntilStopped() {
        final List<String> order = new ArrayList<>();
        // Priorities 0, 5, 0, -2 give the call order b, a, c. d never runs because the listener
        // that handles the pay sits between c and d and stops propagation. These listeners stay on
        // the singleton dispatcher for later tests in this JVM.
        for (final String[] listener : new String[][]{{"0", "a"}, {"5", "b"}, {"0", "c"}, {"-2", "d"}}) {
            ULEventDispatcher.getInstance().addEventListener("eventShowChannelPay", Integer.parseInt(listener[0]),
                    new ULEvent.EventCallBack() {
                        @Override
                        public void callEvent(ULEvent event) {
                            order.add(listener[1]);
                        }
                    });
        }
        pay("1");
        assertEquals(Arrays.asList("b", "a", "c"), order);
        assertEquals(payResult(-1, "支付失败"), last(rpcCalls));
    }

    /**
     * The click runs the dialog's listener, and idle then runs whatever it posted, such as the new
     * sign-in.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }
}
