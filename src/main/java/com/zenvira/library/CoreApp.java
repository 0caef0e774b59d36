/*
 * Gives code without a Context the application stored in AppContext.
 */
package com.zenvira.library;

import android.app.Application;

import com.zenvira.library.helpers.AppContext;

public class CoreApp extends Application {
    public static Application getApp() {
        return AppContext.getApp();
    }
}
