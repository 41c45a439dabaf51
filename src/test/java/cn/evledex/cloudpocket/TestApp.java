package cn.evledex.cloudpocket;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import cn.evledex.cloudpocket.util.PrefsHelper;
import stub.ServerStub;

/**
 * Starts the server stand-in from stubs/ once and points the JVM's proxy and trust settings at it,
 * as a user would run the app against it; clears what the app saved in an earlier test.
 */
public final class TestApp {

	public static final String ACCOUNT = "alice01";
	public static final String PASSWORD = "Mail_2024x";
	public static final File KEYSTORE = new File("target/stub-tls.p12");
	public static final File APK = new File("target/stub-update.apk");

	private static ServerStub stub;
	private static int port;

	/**
	 * PrefsHelper keeps the first test's application for good, so its preferences outlive each test.
	 */
	public static void clearSavedState() {
		for (String prefs : new String[] { "config_account", "lt", "cookieConfig", "appupdate_config" }) {
			PrefsHelper.getPrefs(prefs, Context.MODE_PRIVATE).edit().clear().commit();
		}
	}

	public static synchronized ServerStub startServer() throws Exception {
		if (stub == null) {
			Files.write(APK.toPath(), "stand-in package".getBytes("UTF-8"));
			stub = new ServerStub(KEYSTORE).account(ACCOUNT, PASSWORD);
			port = stub.start(0);
		}
		useProxyPort(port);
		System.setProperty("javax.net.ssl.trustStore", KEYSTORE.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", ServerStub.STORE_PASSWORD);
		return stub;
	}

	/** A port where nothing listens makes every server unreachable. */
	public static void useProxyPort(int proxyPort) {
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(proxyPort));
		}
	}

	/** Runs the main looper until the condition holds, as the app's background replies arrive. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out waiting for " + what);
	}
}
