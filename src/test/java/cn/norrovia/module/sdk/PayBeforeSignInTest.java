/*
 * A pay request before any sign-in makes the module sign in first. With login code -102, the pay
 * fails and the callback event carries the login failure. With both codes at 0, the retry signs in
 * and pays, giving exactly two pay results.
 */
package cn.norrovia.module.sdk;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

// 自己的 JVM：还没有登录过
public class PayBeforeSignInTest extends XiaomiTestBase {

    @Test
    public void payingBeforeSignInSignsInFirst() {
        MiCommplatform.getInstance().setLoginCode(-102);
        pay("1");
        assertEquals(payResult(-1, "支付失败"), last(rpcCalls));
        assertEquals("登陆失败", last(payCallBacks));

        MiCommplatform.getInstance().setLoginCode(0);
        MiCommplatform.getInstance().setPayCode(0);
        pay("1");
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
        assertEquals(payResult(1, "支付成功"), last(rpcCalls));
        assertEquals(2, rpcCalls.size());
    }
}
