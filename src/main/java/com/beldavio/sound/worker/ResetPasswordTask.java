/*
 * Requests a password reset for a username with a GET to a URL built in the constructor. It then
 * reads one comma-separated line from the response and splits it into a status and a message. The
 * listener is attached through a setter, so it must be set before execute() for onStart to be
 * called. A connection failure, a non-200 code, an empty line or a malformed line leaves the
 * defaults of status -1 and an empty message.
 */
package com.beldavio.sound.worker;

import android.os.AsyncTask;
import android.util.Log;

import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.CsvParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import timber.log.Timber;

public class ResetPasswordTask extends AsyncTask<Void, String, ResetPasswordTask.Return> {

	public static final String LOG_TAG = ResetPasswordTask.class.getSimpleName();

	/** The maximum timeout for connecting to the server in milliseconds. */
	public static final int CONNECT_TIMEOUT = 10 * 1000;  // 10 seconds

	/** The maximum timeout for reading from the server in milliseconds. */
	public static final int READ_TIMEOUT = 20 * 1000; // 20 seconds

	private ResetPasswordTaskListener mResetPasswordTaskListener;

	private String mURL, mUsername;

	public ResetPasswordTask(String username) {
		mUsername = username;

		try {
			// If encoding the username throws, mURL is left null; the exception is only logged.
			mURL = ServerRequest.getResetPasswordUrl(mUsername, ServerRequest.FORMAT_TFW_MAGAZINE);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
		}
	}

	public void setResetPasswordTaskListener(ResetPasswordTaskListener resetPasswordTaskListener) {
		mResetPasswordTaskListener = resetPasswordTaskListener;
	}

	@Override
	protected void onPreExecute() {
		if(mResetPasswordTaskListener != null) {
			mResetPasswordTaskListener.onStart();
		}
	}

	@Override
	protected Return doInBackground(Void... params) {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		String[] returnLine = null;
		String line;
		int status = -1;
		String msg = "";

		try {
			// No request method is set, so the request uses HttpURLConnection's default GET, and
			// getResponseCode below opens the connection itself.
			connection = (HttpURLConnection) new URL(mURL).openConnection();

			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			try {
				int connectStatus = connection.getResponseCode();

				if (connectStatus == HttpURLConnection.HTTP_OK) {
					inputStream = connection.getInputStream();
					line = CsvParser.readReturn(inputStream);

					// A null or blank line skips conversion, leaving returnLine null and the
					// defaults in place.
					if(line != null && !line.trim().isEmpty()) {
						returnLine = CsvParser.convertReturnToArray(line);
					}
				}
			} finally {
				Timber.tag(LOG_TAG).e("Closing connection to the server...");
				if (inputStream != null) {
					inputStream.close();
				}
				connection.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
		} catch (IOException e) {
			e.printStackTrace();
			Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
		}

		// A line of fewer than two fields or with a non-numeric first field is a failure too.
		if(returnLine != null && returnLine.length > 1 && returnLine[0].matches("-?\\d+")) {
			// For example, fields ["1", "Sent"] give status 1 and message "Sent"; any fields after
			// the second are ignored.
			status = Integer.parseInt(returnLine[0]);
			msg = returnLine[1];
		}

		return new Return(status, msg);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		if(mResetPasswordTaskListener != null) {
			mResetPasswordTaskListener.onProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Return resetPasswordReturn) {
		if(mResetPasswordTaskListener != null) {
			mResetPasswordTaskListener.onDone(resetPasswordReturn);
		}
	}

	public interface ResetPasswordTaskListener {

		void onStart();
		void onProgress(String text);
		void onDone(Return r);

	}

	/**
	 * Result given to onDone through public fields. Status stays -1 and message stays empty unless
	 * a valid line was parsed.
	 */
	public static class Return {
		public int status;
		public String message;

		public Return(int status, String message) {
			this.status = status;
			this.message = message;
		}
	}
}
