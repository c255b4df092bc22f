/*
 * Checks the daily sign-in cap read from i_sdk_xiaomi_login_max_count. With 1, the first game
 * start signs in and shows a toast, and the second shows nothing. With 0, no sign-in toast
 * appears.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.utils.ULTool;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

// 每日登录次数限制：框架按改过的配置再启动一次模块
public class LoginLimitTest extends XiaomiTestBase {

    private static void startWithLimit(int loginMaxCount) {
        // Sets the cap on the shared config object, then starts the module again so the new value
        // applies from this start.
        ULTool.getMergeJsonConfig().set("i_sdk_xiaomi_login_max_count", loginMaxCount);
        module.onInitModule();
    }

    @Test
    public void aLimitAboveZeroStopsTheNextSignInThatDay() {
        startWithLimit(1);
        dispatch("eventSetVersion", null);
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        dispatch("eventSetVersion", null);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void zeroNeverSignsIn() {
        startWithLimit(0);
        dispatch("eventSetVersion", null);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
