/*
 * Asks the update service whether a newer app build exists. getRequestBody builds a JSON body from
 * the installed package name, version code and channel, and execute parses the inherited result
 * string into the public fields. The fields keep their defaults until execute reads them, so a
 * returnCode of -1 means no reply was read.
 */
package cn.evledex.cloudpocket.entity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import cn.evledex.cloudpocket.util.AppInfoUtil;
import cn.evledex.net.request.Request;
import cn.evledex.net.request.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查更新接口
 */
public class CheckForAppUpdateEntity extends Request {
	private Context context;

	public int returnCode = -1;
	public String updateUrl;
	public String latestVersion;
	public int forceUpdate = -1;
	public String packageName;// 安装包的包名
	public int versionCode;// 当前的版本号
	public String fixLog = "";//更新日志
	public String fileSize = "";//文件大小

	public JSONObject requestJson;

	public CheckForAppUpdateEntity(Context context, RequestCallback callback) {
		super(callback);

		this.context = context;
	}

	@Override
	protected void init() {
		url = "https://update.portal.example/WebService/appMobile/appIsUpdate.do";
	}

	@Override
	protected void prepare() {

	}

	@Override
	public String getRequestBody() {
		buildRequestJson();
		Log.i("test", "sendData:" + requestJson.toString());
		return requestJson.toString();
	}

	/**
	 * If package info is unavailable, packageName stays null, so put drops the apn key, and avc is
	 * sent as 0.
	 */
	protected void buildRequestJson() {
		loadPackageInfo();
		try {
			requestJson = new JSONObject();
			requestJson.put("apn", this.packageName);
			requestJson.put("avc", this.versionCode);
			requestJson.put("acn", AppInfoUtil.getChannelName(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void loadPackageInfo() {
		PackageInfo packageInfo = AppInfoUtil.getInstance(context).getPackageInfo();
		if (packageInfo != null) {
			this.packageName = packageInfo.packageName;
			this.versionCode = packageInfo.versionCode;
		}
	}

	@Override
	public void execute() {
		JSONObject responseJson;
		Log.d("CheckForAppUpdateEntity", "receiveData:" + result);
		try {
			responseJson = new JSONObject(result);
			// Keys are read in order, and a missing or mistyped one stops parsing and leaves the
			// later fields at their defaults; e.g. with no fixLog key, fixLog and fileSize stay
			// empty.
			returnCode = responseJson.getInt("ReturnCode");
			this.updateUrl = responseJson.getString("url");
			latestVersion = responseJson.getString("lv");
			forceUpdate = responseJson.getInt("fp");
			fixLog = responseJson.getString("fixLog");
			fileSize = responseJson.getString("fileSize");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
