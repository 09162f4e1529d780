/*
 * Process-wide singleton list of open activities. pushActivity appends. popActivity finishes an
 * activity and removes it. popAllActivityExceptOne finishes every activity whose class differs
 * from the given one.
 */
package com.ixlevio.merchant.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开中的画面栈
 */
public class ScreenManager {
	private static ScreenManager instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	/**
	 * Synchronized, so two threads cannot create separate instances on first use.
	 */
	public static synchronized ScreenManager getScreenManager() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * 关闭该画面并出栈
	 */
	public void popActivity(Activity activity) {
		if (activity != null) {
			activity.finish();
			activities.remove(activity);
		}
	}

	/**
	 * 关闭该类以外的所有画面
	 */
	public void popAllActivityExceptOne(Class<?> cls) {
		// Iterates over a copy because popActivity removes from the list, which would otherwise
		// break the iteration.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			// Exact class comparison, so subclasses of cls are closed too.
			if (!activity.getClass().equals(cls)) {
				popActivity(activity);
			}
		}
	}
}
