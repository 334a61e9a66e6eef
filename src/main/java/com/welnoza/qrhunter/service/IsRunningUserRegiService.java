/*
 * Reports whether a service named UserRegiNetworkService is in the running-service list; the
 * activity only provides the ActivityManager.
 */
package com.welnoza.qrhunter.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

public class IsRunningUserRegiService {
	
    private Activity activity;

    public IsRunningUserRegiService(Activity activity) {
        this.activity = activity;
    }

    public boolean isRunningService(){
        
        ActivityManager manager = (ActivityManager)(activity.getSystemService(Context.ACTIVITY_SERVICE));
        for(RunningServiceInfo rsi : manager.getRunningServices(Integer.MAX_VALUE)){
        	// The first entry whose class name equals this literal ends the search with true; an
        	// empty list gives false.
        	if("com.welnoza.qrhunter.service.UserRegiNetworkService".equals(rsi.service.getClassName())){
                return true;
            }
        }
        return false;
    }
}
