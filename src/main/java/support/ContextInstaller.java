/*
 * One static forwarding call to `AppContext.setApp`; it has to run before anything asks
 * `AppContext` for the application.
 */
package support;

import android.app.Application;

import com.zenvira.library.helpers.AppContext;

/**
 * Hands the application to AppContext, so AppContext.getApp() and CoreApp.getApp() return it.
 */
public class ContextInstaller {
    public static void install(Application app) {
        AppContext.setApp(app);
    }
}
