/*
 * Asks the catalog server where a product can be bought or rented and returns a Return with a
 * status, an OrganizationResult and a message. The POST body carries the product id and data type,
 * plus location information when the Activity is a BaseActivity. onStart runs on the UI thread
 * first. doInBackground writes the body through setPostData and accepts only HTTP 200 with a
 * parsed non-null result. onPostExecute then passes the Return to onDone. Success carries status
 * 1, the result and a null message. A failure carries status -1, a null result and the fetch error
 * or no-host message, or an empty string without an Activity.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.activity.BaseActivity;
import com.beldavio.sound.data.model.OrganizationResult;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.OrganizationResultParser;
import com.beldavio.sound.parser.ResponseParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import timber.log.Timber;

public class WhereToTask extends AsyncTask<Void, String, WhereToTask.Return> {

	private static final String LOG_TAG = WhereToTask.class.getSimpleName();

	private static final String REQUEST_METHOD = "POST";

	public static final int CONNECT_TIMEOUT = 10 * 1000; // In milliseconds (10 seconds).
	public static final int READ_TIMEOUT = 20 * 1000; // In milliseconds (20 seconds).

	private WhereToTaskListener mWhereToTaskListener;

	private Activity mActivity;

	private ServerRequest mServerRequest;

	private int mProductId;
	private Type mType;

    private String mDataType;

	/**
	 * type must not be null, because setPostData switches on it.
	 */
	public WhereToTask(Activity activity, Type type, int productId, String dataType, WhereToTaskListener whereToTaskListener) {
		mWhereToTaskListener = whereToTaskListener;
		mActivity = activity;
		mProductId = productId;
		mType = type;
        mDataType = dataType;
		mServerRequest = ServerRequest.newInstance(mActivity);
	}

	@Override
	protected void onPreExecute() {
		if(mWhereToTaskListener != null) {
			mWhereToTaskListener.onStart();
		}
	}

	@Override
	protected Return doInBackground(Void... args) {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		String message = "";
        OrganizationResult organizationResult = null;

		try {
			String url = mServerRequest.getCatalogUrl();
			Timber.tag(LOG_TAG).e("Opening connection to server...");
			Timber.tag(LOG_TAG).e("URL : %s", url);
			// Assigned before the inner try, so its finally block always has a connection to
			// disconnect.
			connection = (HttpURLConnection) new URL(url).openConnection();

			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			connection.setRequestMethod(REQUEST_METHOD);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			try {
				// The body goes first because the fixed streaming length can only be set before
				// the connection opens. getOutputStream opens it, so connect() afterwards does no
				// more.
				setPostData(connection);

				connection.connect();

				int connectStatus = connection.getResponseCode();

				Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(connectStatus));
				// A non-200 status fails like an IO error.
				if (connectStatus == HttpURLConnection.HTTP_OK) {
					inputStream = connection.getInputStream();

                    // The cast assumes the envelope data is what readResult built; a parse
                    // IOException becomes null here, which fails like an IO error.
                    organizationResult = (OrganizationResult) ResponseParser.parse(inputStream, new ResponseParser.OnDataReadListener() {
						@Override
						public Object onDataRead(JsonReader reader) {
							try {
                                return OrganizationResultParser.readResult(reader);
							} catch (IOException e) {
								e.printStackTrace();
								Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
							}
							return null;
						}
					}).getData();
					// This return, like the one in the else branch, still runs the finally block
					// before onPostExecute sees the Return.
					if (organizationResult == null) {
						return new Return(-1, null, (mActivity != null) ? mActivity.getString(R.string.message_fetch_error) : "");
					}
				} else {
					return new Return(-1, null, (mActivity != null) ? mActivity.getString(R.string.message_fetch_error) : "");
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
			return new Return(-1, null, message);
		} catch (IOException e) {
			e.printStackTrace();
			Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
			if(mActivity != null) {
				message = mActivity.getString(R.string.message_fetch_error);
			}
			return new Return(-1, null, message);
		}

		// Reached only with HTTP 200 and a non-null result, so status 1 always has a result and a
		// null message.
		return new Return(1, organizationResult, null);
	}

	@Override
	protected void onPostExecute(Return organizationResultReturn) {
		if(mWhereToTaskListener != null) {
			mWhereToTaskListener.onDone(organizationResultReturn);
		}
	}

	/**
	 * Builds the body from four pairs, passing true only for the first, and may append location
	 * data before sizing and writing the stream.
	 */
	private void setPostData(HttpURLConnection connection) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();

        String action = "";
        // Switching on a null mType throws NullPointerException, which no catch in doInBackground
        // handles. Both enum values set an action, so action is never left empty for a non-null
        // type.
        switch(mType) {
            case WHERE_TO_BUY:
                action = "wheretobuy";
                break;
            case WHERE_TO_RENT:
                action = "wheretorent";
                break;
        }

		String postData = stringBuilder
                .append(Parameter.parameterBuilder("datagroup", "product", true))
                .append(Parameter.parameterBuilder("action", action))
				.append(Parameter.parameterBuilder("id", String.valueOf(mProductId)))
                .append(Parameter.parameterBuilder("datatype", String.valueOf(mDataType)))
				.toString();

        // Location data is appended before the length is fixed, so setFixedLengthStreamingMode
        // counts the whole body.
        if(mActivity != null && mActivity instanceof BaseActivity) {
            postData = ServerRequest.appendLocationInformation(postData, ((BaseActivity)mActivity).getLocationServiceManager().getLocationInformation());
        }

		Timber.tag(LOG_TAG).e("Product Where To Data : %s", postData);

		// writeBytes sends one byte per char, so postData.length() equals the bytes written; for
		// example, a 60-char body declares 60 bytes.
		connection.setFixedLengthStreamingMode(postData.length());
		DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
		try {
			dataOutputStream.writeBytes(postData);
			dataOutputStream.flush();
		} finally {
			dataOutputStream.close();
		}
	}

    /**
     * Result given to onDone; organizationResult is non-null exactly when status is 1.
     */
    public static class Return {
		private int status;
        private OrganizationResult organizationResult;
		private String message;

        public Return(int status, OrganizationResult organizationResult, String message) {
            this.status = status;
            this.organizationResult = organizationResult;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public OrganizationResult getOrganizationResult() {
            return organizationResult;
        }
    }

    public interface WhereToTaskListener {
		void onStart();
        void onDone(Return r);
	}

    /**
     * Selects the action sent by setPostData: WHERE_TO_BUY sends wheretobuy and WHERE_TO_RENT
     * sends wheretorent.
     */
    public enum Type {
        WHERE_TO_BUY, WHERE_TO_RENT
    }
}
