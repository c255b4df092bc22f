/*
 * One method per Activity callback, with the same arguments, so an implementer gets each event
 * with the same data the Activity received.
 */
package cn.norrovia.base.myinterface;

import android.content.Intent;
import android.content.res.Configuration;

// 游戏 Activity 的生命周期
public interface ULILifeCycle {

    void onCreate();

    void onStart();

    void onRestart();

    void onPause();

    void onResume();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onBackPressed();

    void onConfigurationChanged(Configuration newConfig);

    void onAttachedToWindow();

    void onWindowFocusChanged(boolean hasFocus);
}
