/*
 * Saves the application object in a static field at startup and sets the analytics library's
 * reporting interval and logging.
 */
package cn.evledex.cloudpocket;

import android.app.Application;

import analytics.sdk.core.Analytics;

public class PocketApplication extends Application {
	
	public static PocketApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		
		instance = this;
		
        Analytics.setInterval(300000L);
        Analytics.setLogEnabled(false);
	}

}
