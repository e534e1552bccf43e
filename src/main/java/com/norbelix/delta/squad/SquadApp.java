/*
 * Application subclass whose startup prepares the stored login session before any screen reads it.
 */
package com.norbelix.delta.squad;

import android.app.Application;

import com.norbelix.delta.squad.net.Session;

/** 应用入口：在任何界面读取登录态之前初始化 Session。 */
public class SquadApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Session.init(this);
    }
}
