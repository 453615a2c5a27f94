package kr.co.caltetec.kstar;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the API replacement (stubs/api-server) once for the whole test run, before any test
 * class is loaded, and points AppConfig at it through the "kstar.server" property.
 */
public class ApiServerListener extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		if (System.getProperty("kstar.server") != null) return;
		final Process server = new ProcessBuilder("node", "stubs/api-server/server.js", "0")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.destroy();
			}
		});
		String line = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8")).readLine();
		System.setProperty("kstar.server", "http://127.0.0.1:" + line.substring("listening ".length()).trim());
	}
}
