/*
 * Thin wrappers over the support-library permission check and permission request.
 */
package cn.evledex.cloudpocket.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

	public static boolean isPermissionDenied(Context context, String permission){
		int result = ContextCompat.checkSelfPermission(context, permission);
		// Any result other than granted counts as denied.
		return result != PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermissions(final Activity activity, String[] permissions, int code){
		// The answer arrives later in the activity's onRequestPermissionsResult, carrying the same
		// code.
		ActivityCompat.requestPermissions(activity, permissions, code);
	}

}
