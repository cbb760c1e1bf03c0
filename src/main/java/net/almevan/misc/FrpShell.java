/*
 * Runs management commands against an FRP management server by posting HTML form data over HTTP.
 * The only command handled is runJobNow: main sends it to executeRunJobNow, which first calls
 * doLogin and then posts the job request. Each request goes through performHTTPPost, which builds
 * the URL from the host and port, encodes the parameters with constructPostParameters, and reads
 * back the whole response. The session id is shared state: performHTTPPost captures it from the
 * login response, and every later post sends it back as a path parameter, so login must come
 * first.
 */
package net.almevan.misc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import net.almevan.frp.config.Globals;

/**
 * 
 * Execute FRP commands using HTTP access<br><br>
 * 
 * For example:<br>
 * 
 * Execute job now: frpShell runJobNow 1001 1002
 * 
 */
public class FrpShell {

	private String frpMngmtHost;
	private String frpAdminPassword;
	/**
	 * Null until a response URL contains jsessionid; doLogin treats null after the login post as a
	 * failed login.
	 */
	private String frpSessionId;

	public FrpShell() {

		Properties props = System.getProperties();
		frpMngmtHost = props.getProperty("frp.mngmtHost", "127.0.0.1");
		frpAdminPassword = props.getProperty("frp.adminPassword", "admin");
	}

	public static void main(String[] args) {

		FrpShell shell = new FrpShell();

		try {
			// Needs at least two arguments, and the command name is matched without regard to
			// case; any other command does nothing.
			if (args.length > 1 && args[0].equalsIgnoreCase("runJobNow")) {
				shell.executeRunJobNow(args);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doLogin() throws Exception {
		HashMap params = new HashMap();
		params.put("password", frpAdminPassword);
		params.put("action", "Log in");

		// The login response body is ignored; whether login worked is judged only by
		// performHTTPPost having set the session id.
		performHTTPPost("/Login.jsp", params);

		//if the sessionId is not present
		if (frpSessionId == null) {
			debug("FRPShell: Failed to authenicate against FRP Management server, terminating.");
			System.exit(-1);
		}

	}
  
   private void executeRunJobNow(String[] args) throws Exception {

 		// Both ids are required, so fewer than three arguments exits with -1 before any network
 		// call is made.
 		if (args.length < 3) {
 			debug("usage: frpShell runJobNow <connectionId> <jobId>");
 			System.exit(-1);
 		}

 		doLogin();

 		HashMap params = new HashMap();
 		params.put("action", "run_job");
 		// The two ids are joined with a tilde, so "runJobNow 1001 1002" sends
 		// scheduledjob_id=1001~1002.
 		params.put("scheduledjob_id", args[1] + "~" + args[2]);

 		performHTTPPost("/ScheduledJobs.do", params);

 	}

	private String performHTTPPost(String page, HashMap params)
		throws Exception {

		if (frpSessionId != null) {
			// The session is carried as a ;jsessionid= path parameter rather than a cookie, so it
			// must be added before the URL is built.
			page = page + ";jsessionid=" + frpSessionId;
		}

		URL url = new URL("http", frpMngmtHost, Globals.DEFAULT_HTTP_PORT, page);
		debug("Connecting to: " + url.toString());
		// Only parameter names are printed, so the password value never reaches the console.
		debug("Request params: " + (params != null ? params.keySet() : null));

		HttpURLConnection urlConnection =
			(HttpURLConnection) url.openConnection();

		urlConnection.setUseCaches(false);
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);

		urlConnection.setRequestMethod("POST");
		if (params != null) {
			urlConnection.setRequestProperty(
				"Content-Type",
				"application/x-www-form-urlencoded");
		}

		// The output stream is opened even when params is null, so a POST with an empty body is
		// still sent.
		OutputStream outputStream = urlConnection.getOutputStream();
		OutputStreamWriter out = new OutputStreamWriter(outputStream);
		if (params != null) {
			String paramsStr = constructPostParameters(params);
			out.write(paramsStr);
		}
		out.flush();
		out.close();

		InputStream inputStream = urlConnection.getInputStream();

		//get sessionId if present
		String path = urlConnection.getURL().getPath();
		int index = path.indexOf("jsessionid");
		if (index >= 0) {
			frpSessionId = new String(path.substring(index + 11));
		}

		byte[] buff = new byte[128];
		int read;
		StringBuffer stringBuffer = new StringBuffer();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The loop stops on -1 at end of stream. The bytes are then decoded with the platform
		// default charset.
		while ((read = inputStream.read(buff, 0, buff.length)) > 0) {
			bytes.write(buff, 0, read);
		}
		stringBuffer.append(bytes.toString());

		inputStream.close();
		urlConnection.disconnect();
		urlConnection = null;

		String response = stringBuffer.toString();
		return response;

	}

	/**
	 * The first pair gets no leading "&" and every later pair gets one. The order follows the
	 * HashMap iteration order, which is not the order of the put calls.
	 */
	private static String constructPostParameters(HashMap params) {

		String parameterString = "";
		Iterator paramsIterator = params.keySet().iterator();
		int i = 0;
		while (paramsIterator.hasNext()) {
			String key = (String) paramsIterator.next();
			String value = (String) params.get(key);
			if (i > 0) {
				parameterString =
					parameterString + addParameter(key, value, false);
			} else {
				parameterString =
					parameterString + addParameter(key, value, true);
			}
			i++;
		}

		return parameterString;

	}

	private static String addParameter(
		String key,
		String value,
		boolean firstOne) {

		// A pair with a null key or value adds nothing to the body. Keys are written as they are,
		// while values are UTF-8 URL-encoded.
		if (key == null || value == null) {
			return "";
		}

		try {
			if (!firstOne) {
				return "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
			} else {
				return key + "=" + URLEncoder.encode(value, "UTF-8");
			}
		} catch (Exception ex) {
			return "";
		}

	}

	private void debug(String text) {
		System.out.println(text);
	}

}
