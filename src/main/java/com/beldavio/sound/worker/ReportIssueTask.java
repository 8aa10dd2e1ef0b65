/*
 * Sends an error report for one item to the server as a POST body and returns a Return carrying a
 * status and a message. The listener's onStart fires on the UI thread before the request.
 * doInBackground then writes the body through setPostData, reads the response code and, on HTTP
 * 200, keeps the message field of the envelope that ResponseParser reads. onPostExecute hands the
 * Return to the listener's onDone. A failure gives status -1 with a string resource chosen by the
 * kind of failure, or an empty string when no Activity was given.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.ProductSearchParser;
import com.beldavio.sound.parser.ResponseParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import timber.log.Timber;

/**
 * Posts an error report for one item and hands the server's message back to the listener; status
 * is 1 when the server answered HTTP 200 and no IOException occurred, -1 otherwise.
 */
public class ReportIssueTask extends AsyncTask<Void, String, ReportIssueTask.Return> {

	private static final String LOG_TAG = ReportIssueTask.class.getSimpleName();

	private static final String REQUEST_METHOD = "POST";

	public static final int CONNECT_TIMEOUT = 10 * 1000; // In milliseconds (10 seconds).
	public static final int READ_TIMEOUT = 20 * 1000; // In milliseconds (20 seconds).

	private ReportIssueTaskListener mReportIssueTaskListener;

	private Activity mActivity;

	private ServerRequest mServerRequest;

	private String mDataType, mReportTitle, mReportContent, mItemId;

	public ReportIssueTask(Activity activity, String itemId, String dataType, String reportTitle, String reportContent, ReportIssueTaskListener reportIssueTaskListener) {
		mReportIssueTaskListener = reportIssueTaskListener;
		mActivity = activity;
		mDataType = dataType;
		mReportTitle = reportTitle;
		mReportContent = reportContent;
		mItemId = itemId;
		// Built once from the Activity; doInBackground only uses it to get the error reporting
		// URL.
		mServerRequest = ServerRequest.newInstance(mActivity);
	}

	@Override
	protected void onPreExecute() {
		if(mReportIssueTaskListener != null) {
			mReportIssueTaskListener.onStart();
		}
	}

	@Override
	protected Return doInBackground(Void... args) {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		String message = "";

		try {
			String url = mServerRequest.getErrorReportingUrl();
			Timber.tag(LOG_TAG).e("Opening connection to server...");
			Timber.tag(LOG_TAG).e("URL : %s", url);
			// Assigned before the inner try, so the finally block below always has a connection to
			// disconnect.
			connection = (HttpURLConnection) new URL(url).openConnection();

			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			connection.setRequestMethod(REQUEST_METHOD);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			try {
				// The body must be written before connect(), because setPostData fixes the
				// streaming length, which HttpURLConnection accepts only before connecting.
				// Opening the output stream already connects, so the later connect() does no more.
				setPostData(connection);

				connection.connect();

				int connectStatus = connection.getResponseCode();

				Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(connectStatus));
				if (connectStatus == HttpURLConnection.HTTP_OK) {
					inputStream = connection.getInputStream();

					// The callback reads the payload with readProductArray and returns null if
					// that throws, but only the envelope's message is kept here and returned with
					// status 1.
					message = ResponseParser.parse(inputStream, new ResponseParser.OnDataReadListener() {
						@Override
						public Object onDataRead(JsonReader reader) {
							try {
								return ProductSearchParser.readProductArray(reader);
							} catch (IOException e) {
								e.printStackTrace();
								Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
							}
							return null;
						}
					}).getMessage();
				} else {
					// Returning here still runs the finally block, so the stream is closed and the
					// connection dropped before the Return reaches onPostExecute.
					return new Return(-1, mActivity != null ? mActivity.getString(R.string.message_search_error) : "");
				}
			} finally {
				Timber.tag(LOG_TAG).e("Closing connection to server...");
				if (inputStream != null) {
					inputStream.close();
				}
				connection.disconnect();
			}
		} catch (UnknownHostException | ConnectException uhe) {
			uhe.printStackTrace();
			Timber.tag(LOG_TAG).e(Log.getStackTraceString(uhe));
			if(mActivity != null) {
				message = mActivity.getString(R.string.message_error_no_host);
			}
			return new Return(-1, message);
		} catch (IOException e) {
			e.printStackTrace();
			Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
			if(mActivity != null) {
				message = mActivity.getString(R.string.message_search_error);
			}
			return new Return(-1, message);
		}

		// Reached only after HTTP 200 with no exception, so status 1 always carries whatever
		// message the envelope held.
		return new Return(1, message);
	}

	@Override
	protected void onPostExecute(Return reportIssueReturn) {
		if(mReportIssueTaskListener != null) {
			mReportIssueTaskListener.onDone(reportIssueReturn);
		}
	}

	/**
	 * Joins the five name/value pairs with Parameter.parameterBuilder, passing true only for the
	 * first pair, then streams them as the request body.
	 */
	private void setPostData(HttpURLConnection connection) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		String postData = stringBuilder
				.append(Parameter.parameterBuilder("action", "error_report", true))
				.append(Parameter.parameterBuilder("dtype", mDataType))
				.append(Parameter.parameterBuilder("itemid", mItemId))
				.append(Parameter.parameterBuilder("report_type", mReportTitle))
				.append(Parameter.parameterBuilder("description", mReportContent))
				.toString();

		Timber.tag(LOG_TAG).e("Product Search Post Data : %s", postData);

		// writeBytes writes one byte per char, so the char count of postData equals the bytes
		// sent; for example, a 40-char body declares and writes 40 bytes.
		connection.setFixedLengthStreamingMode(postData.length());
		DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
		dataOutputStream.writeBytes(postData);
		dataOutputStream.flush();
		dataOutputStream.close();
	}

	/**
	 * Result given to onDone: status 1 for success, -1 for any failure.
	 */
	public static class Return {
		private int status;
		private String message;

		public Return(int status, String message) {
			this.status = status;
			this.message = message;
		}

		public int getStatus() {
			return status;
		}

		public String getMessage() {
			return message;
		}
	}

	public interface ReportIssueTaskListener {
		void onStart();
		void onDone(Return r);
	}
}
