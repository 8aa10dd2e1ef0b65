/*
 * Downloads the news category list by POSTing a fixed request to the catalog URL and parsing the
 * JSON reply into NewsCategory objects. onPreExecute notifies the listener. doInBackground writes
 * the body through setPostData and reads the reply with ResponseParser and a callback that parses
 * the category array. onPostExecute then passes the Return to the listener. On success the Return
 * has status 1, the list and a null message; every failure gives status -1, a null list and a
 * user-facing message, which is empty when no activity was given.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.NewsCategory;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.data.model.Response;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.NewsCategoryParser;
import com.beldavio.sound.parser.ResponseParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class NewsCategoryTask extends AsyncTask<Void, Void, NewsCategoryTask.Return> {

    private static final String LOG_TAG = NewsCategoryTask.class.getSimpleName();

    /**
     * Timeouts are in milliseconds: 10 seconds to connect and 20 seconds to read.
     */
    public static final int CONNECT_TIMEOUT = 10 * 1000;
    public static final int READ_TIMEOUT = 20 * 1000;
    private static final String REQUEST_METHOD = "POST";

    private Activity mActivity;
    private NewsCategoryTaskListener mNewsCategoryTaskListener;

    /**
     * Created from the activity in the constructor. Only its catalog URL is used.
     */
    private ServerRequest mServerRequest;

    public NewsCategoryTask(Activity activity, NewsCategoryTaskListener newsCategoryTaskListener) {
        mNewsCategoryTaskListener = newsCategoryTaskListener;
        mActivity = activity;

        mServerRequest = ServerRequest.newInstance(mActivity);
    }

    @Override
    protected void onPreExecute() {
        if(mNewsCategoryTaskListener != null) {
            mNewsCategoryTaskListener.onStart();
        }
    }

    @Override
    protected NewsCategoryTask.Return doInBackground(Void... params) {

        // Starts as an empty list and is replaced by the parsed value when the reply is 200. For
        // any other code, the check below returns an error before this list is used.
        List<NewsCategory> categoryList = new ArrayList<>();
        // Set only in the catch blocks. The success Return passes null instead.
        String message = "";

        try {
            String urlStr = mServerRequest.getCatalogUrl();

            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", urlStr);

            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // POST with output enabled is needed so that setPostData can send the form body.
            connection.setRequestMethod(NewsCategoryTask.REQUEST_METHOD);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            InputStream inputStream = null;

            try {
                // Set post data
                setPostData(connection);

                // The output stream opened in setPostData has already connected, so
                // HttpURLConnection ignores this call.
                connection.connect();

                Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(connection.getResponseCode()));

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();

                    // The callback turns the reader's data into the category list. A parse
                    // IOException is logged and gives null, which the check below turns into the
                    // category error.
                    Response response = ResponseParser.parse(inputStream,  new ResponseParser.OnDataReadListener() {

                        @Override
                        public Object onDataRead(JsonReader reader) {
                            List<NewsCategory> categoryList = null;

                            try {
                                categoryList = NewsCategoryParser.readCategoryArray(reader);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
                            }

                            return categoryList;
                        }
                    });

                    // This is an unchecked cast of the parsed data to the category list.
                    categoryList = (List<NewsCategory>) response.getData();
                }

                // A non-200 reply or unparsed data both return the category error. The finally
                // block still closes the stream and disconnects before the Return reaches the
                // caller.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || categoryList == null) {
                    return new Return(-1, null, mActivity != null ? mActivity.getString(R.string.message_fetch_news_category_error) : "");
                }
            } finally {
                Timber.tag(LOG_TAG).e("Closing connection to server...");

                if (inputStream != null) {
                    inputStream.close();
                }

                connection.disconnect();
            }
        } catch (UnknownHostException | ConnectException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));

            message = "";

            if(mActivity != null) {
                message = mActivity.getString(R.string.message_error_no_host);
            }

            return new Return(-1, null, message);
        } catch (IOException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));

            message = "";

            if(mActivity != null) {
                message = mActivity.getString(R.string.message_fetch_news_category_error);
            }

            return new Return(-1, null, message);
        }

        // An empty category list also reaches this success Return.
        return new Return(1, categoryList, null);
    }

    @Override
    protected void onPostExecute(Return returnValue) {
        if(mNewsCategoryTaskListener != null) {
            mNewsCategoryTaskListener.onDone(returnValue);
        }
    }

    /**
     * The body never changes: datagroup news and action categories. Its length is set before the
     * output stream is opened, and because writeBytes writes one byte per char, the declared
     * length matches the bytes sent.
     */
    private void setPostData(HttpURLConnection connection) throws IOException {
        String post = Parameter.parameterBuilder("datagroup", "news", true) +
                Parameter.parameterBuilder("action", "categories");

        Timber.tag(LOG_TAG).e("News Category Post Data : %s", post);

        connection.setFixedLengthStreamingMode(post.length());
        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
        outputStream.writeBytes(post);
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Being static, this Return keeps no reference to the task. A failed result pairs status -1
     * with a null list.
     */
    public static class Return {

        private int status;
        private List<NewsCategory> newsCategoryList;
        private String message;

        public Return(int status, List<NewsCategory> newsCategoryList, String message) {
            this.status = status;
            this.newsCategoryList = newsCategoryList;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public List<NewsCategory> getNewsCategoryList() {
            return newsCategoryList;
        }
    }

    public interface NewsCategoryTaskListener {
        void onStart();
        void onDone(Return returnValue);
    }
}
