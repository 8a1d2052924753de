/*
 * Application subclass holding an in-memory login flag that starts false and is not persisted.
 */
package com.ixsaza.chat;

import android.app.Application;

public class OolaChatApp extends Application {
    protected boolean login = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }
}
