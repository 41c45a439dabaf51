package cn.evledex.fmk.appupdate;

import java.io.File;

/**
 * 下载结果，在下载线程上回调
 */
public interface UpdateListener {

	/**
	 * @param apkFile 下载好的安装包，下载失败时为 null
	 */
	void onFinished(File apkFile);
}
