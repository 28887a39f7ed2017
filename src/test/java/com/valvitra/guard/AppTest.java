package com.valvitra.guard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Base of the app's tests: the server replacement (stubs/server) is started once per test run and the app is
 * pointed at it through the system properties that URLs reads; the phone's network is on for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static {
		startServer();
	}

	/** Starts stubs/server/AppServer.java on a free loopback port unless this run already did. */
	static synchronized String startServer() {
		String running = System.getProperty("Master_Server");
		if (running != null) {
			return running;
		}
		try {
			File target = new File("target");
			target.mkdirs();
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/server/AppServer.java", "0");
			pb.redirectError(ProcessBuilder.Redirect.appendTo(new File(target, "appserver.log")));
			final Process server = pb.start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
			String line = out.readLine();
			if (line == null || !line.contains("http://")) {
				throw new IllegalStateException("AppServer did not start: " + line);
			}
			String url = line.substring(line.indexOf("http://")).trim();
			Thread drain = new Thread(() -> {
				try {
					while (out.readLine() != null) {
					}
				} catch (Exception ignored) {
				}
			});
			drain.setDaemon(true);
			drain.start();
			System.setProperty("Slave_Server", url);
			System.setProperty("Image_Server", url);
			System.setProperty("Master_Server", url);
			return url;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void networkOn() {
		setNetwork(true);
	}

	/** The phone's network: connected Wi-Fi, or none. */
	protected static void setNetwork(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Runs the main looper until the condition holds (the app's worker threads talk to the server). */
	protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
}
