/*
 * Sends the local log.xml to a fixed server endpoint on localhost with an HTTP PUT, once for each
 * of three computer ids. sendLogAsHost writes a form-style body of job id, date, computer id and
 * file name, then calls readLogFile to append the file contents as the data value, and prints the
 * server's reply. Each send runs on its own, so a failure in one is printed and the next still
 * runs.
 */
package net.almevan.misc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.almevan.log.Log;

public class Put_Main {

	private static Log log = Log.getLogFor(Put_Main.class);

	public static void main(String[] args) {

		sendLogAsHost("cassiopea");
		sendLogAsHost("venus");
		sendLogAsHost("jupiter");

	}

	private static void sendLogAsHost(String computerID) {

		try {

			URL url = new URL("http://localhost:9100/s2s/config/AddLog.do");

			HttpURLConnection httpURLConnection =
				(HttpURLConnection) url.openConnection();

			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);

			// Uses PUT, and setDoOutput must be set before getOutputStream for the body to be
			// written.
			httpURLConnection.setRequestMethod("PUT");
			
			OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);

			// The values are written as they are, without URL encoding; the date is a long
			// US-style date and contains spaces and a comma.
			out.write(
				(
					"jobID=TestJobID"
						+ "&date="
						+ dateFormat.format(new Date())
						+ "&computerID="
						+ computerID
						+ "&logFileName=log.xml&data=")
					.toCharArray());

			// The file contents become the rest of the body after "data=", written through the
			// same writer before it is flushed and closed.
			readLogFile(out);

			out.flush();
			out.close();

			InputStream inputStream = httpURLConnection.getInputStream();

			byte[] buff = new byte[128];
			int read;
			StringBuffer stringBuffer = new StringBuffer();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The whole response is collected and then decoded with the platform charset.
			while ((read = inputStream.read(buff, 0, buff.length)) > 0) {
				bytes.write(buff, 0, read);
			}
			stringBuffer.append(bytes.toString());
			inputStream.close();
			httpURLConnection.disconnect();

			System.out.println(stringBuffer);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void readLogFile(OutputStreamWriter out) {

		Reader reader = null;
		try {

			// log.xml is resolved against the working directory and read with the platform charset
			// in 128-char chunks.
			reader = new BufferedReader(new FileReader("log.xml"));
			char[] buff = new char[128];
			int read;
			while ((read = reader.read(buff)) > 0) {
				out.write(buff, 0, read);
			}

			
		} catch (Exception e) {
			// If the file cannot be read, the request is still sent with whatever has been
			// written, possibly an empty data value.
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					log.debug("", e);
				}
			}
		}
	}
}
