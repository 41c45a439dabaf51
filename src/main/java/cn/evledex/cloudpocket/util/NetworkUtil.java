/*
 * Reports whether the device has an active network that is in the CONNECTED state.
 */
package cn.evledex.cloudpocket.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    
	/*
	 * 如果网络正常就返回true
	 */
	public static boolean isNetworkConnected(Context ctx) {
		boolean isConnected = false;
	      ConnectivityManager mConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	      if(mConnectivityManager == null)
	      {
	    	  	 return false;
	      }
	      NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	      // No active network at all is reported as not connected.
	      if(mNetworkInfo == null)
	      {
	    	  return false;
	      }
	      // A network that is still connecting returns false.
	      isConnected = NetworkInfo.State.CONNECTED == mNetworkInfo.getState();
	    return isConnected;
	  }
}
