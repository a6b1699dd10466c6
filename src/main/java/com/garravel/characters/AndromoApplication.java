/*
 * Application subclass that saves its resources and application context in static fields in
 * onCreate, installs MultiDex in attachBaseContext, and starts AdManager. getAppContext returns
 * null until onCreate has run.
 */
package com.garravel.characters;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
	
	private static Resources r;
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

    /**
     * When enabled, this passes the saved appContext to Analytics.init, so it should be called
     * only after onCreate; otherwise it calls Analytics.reset.
     */
    static void configureAnalytics(boolean enabled) {
        if (enabled) {
            Analytics.init(appContext);
        } else {
            Analytics.reset();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Install MultiDex support
        MultiDex.install(this);
    }

	@Override
    public void onCreate() {
        super.onCreate();

        r = getResources();
        appContext = getApplicationContext();

        AdManager.initialize();
    }

}
