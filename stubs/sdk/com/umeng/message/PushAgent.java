/*
 * Stand-in for the push service's PushAgent (a push service is not rebuilt here): it remembers
 * the alias it is given and sends nothing.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;
    private String alias;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void enable() {
    }

    public void onAppStart() {
    }

    public boolean setAlias(String alias, String type) {
        this.alias = type + ":" + alias;
        return true;
    }

    public boolean setExclusiveAlias(String alias, String type) {
        return setAlias(alias, type);
    }
}
