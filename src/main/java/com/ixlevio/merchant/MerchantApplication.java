/*
 * Application subclass whose onCreate runs once per process, before any activity of the app is
 * created.
 */
package com.ixlevio.merchant;

import android.app.Application;

import org.xutils.x;

/**
 * 应用入口：初始化xUtils，之后各画面的x.http()才能使用
 */
public class MerchantApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		x.Ext.init(this);
	}
}
