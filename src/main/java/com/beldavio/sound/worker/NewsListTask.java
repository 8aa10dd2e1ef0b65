/*
 * Loads news items from the catalog URL and parses the JSON reply into News objects, either the
 * latest news or the news of one category. The Type given to the constructor decides which post
 * parameters setPostData writes, and setCategoryId supplies the category for CATEGORY_NEWS.
 * doInBackground sends the request, reads the reply through ResponseParser with a callback that
 * parses the news array, and builds a Return. onPostExecute passes that Return to the listener on
 * the UI thread. Status 1 comes with the list; status -1 comes with a null list and an error
 * message.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.News;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.data.model.Response;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.NewsParser;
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

public class NewsListTask extends AsyncTask<Void, Void, NewsListTask.Return> {

    private static final String LOG_TAG = NewsListTask.class.getSimpleName();

    /**
     * Timeouts are in milliseconds: 10 seconds to connect and 20 seconds to read.
     */
    public static final int CONNECT_TIMEOUT = 10 * 1000;
    public static final int READ_TIMEOUT = 20 * 1000;
    private static final String REQUEST_METHOD = "POST";

    private Activity mActivity;
    private NewsListTaskListener mNewsListTaskListener;

    private ServerRequest mServerRequest;

    /**
     * Read only in setPostData on the background thread. A null type sends only the datagroup
     * parameter.
     */
    private Type mType;
    /**
     * Stays 0 if setCategoryId is never called, and then CATEGORY_NEWS asks for category 0.
     */
    private int mCategoryId;

    /**
     * Selects the action parameter: latestnews, or listing together with a category.
     */
    public static enum Type { LATEST_NEWS, CATEGORY_NEWS }

    public NewsListTask(Activity activity, Type type, NewsListTaskListener newsListTaskListener) {
        mNewsListTaskListener = newsListTaskListener;
        mActivity = activity;

        mType = type;

        mServerRequest = ServerRequest.newInstance(mActivity);
    }

    @Override
    protected void onPreExecute() {
        if(mNewsListTaskListener != null) {
            mNewsListTaskListener.onStart();
        }
    }

    @Override
    protected NewsListTask.Return doInBackground(Void... params) {
        // Replaced by the parsed value on a 200 reply. For any other code, the check below returns
        // before this empty list is used.
        List<News> newsList = new ArrayList<>();
        String message = "";

        try {
            String urlStr = mServerRequest.getCatalogUrl();

            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", urlStr);

            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // POST with output enabled lets setPostData write the body.
            connection.setRequestMethod(NewsListTask.REQUEST_METHOD);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            InputStream inputStream = null;

            try {
                // Set post data
                setPostData(connection);

                // setPostData's call to getOutputStream has already connected, so this call is
                // ignored.
                connection.connect();

                Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(connection.getResponseCode()));

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();

                    // The callback parses the news array from the reader. If parsing throws an
                    // IOException, the exception is logged and null is returned, which ends in the
                    // news error below.
                    Response response = ResponseParser.parse(inputStream,  new ResponseParser.OnDataReadListener() {

                        @Override
                        public Object onDataRead(JsonReader reader) {
                            List<News> newsList = null;

                            try {
                                newsList = NewsParser.readNewsArray(reader);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
                            }

                            return newsList;
                        }
                    });

                    // This is an unchecked cast of the parsed data to the news list.
                    newsList = (List<News>) response.getData();
                }

                // A non-200 reply and unparsed data both return the news error. The finally block
                // runs before this Return leaves the method.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || newsList == null) {
                    return new Return(-1, null, mActivity != null ? mActivity.getString(R.string.message_fetch_news_error) : "");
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
                message = mActivity.getString(R.string.message_fetch_news_error);
            }

            return new Return(-1, null, message);
        }

        // Reached after a 200 reply with a non-null list, including an empty one.
        return new Return(1, newsList, null);
    }

    @Override
    protected void onPostExecute(Return returnValue) {
        if(mNewsListTaskListener != null) {
            mNewsListTaskListener.onDone(returnValue);
        }
    }

    /**
     * Must be called before execute, because setPostData reads the field on the background thread
     * when it builds the body. It has no effect for LATEST_NEWS.
     */
    public void setCategoryId(int categoryId) {
        mCategoryId = categoryId;
    }

    /**
     * Appends datagroup first and then the parameters for the type. For example, CATEGORY_NEWS
     * with category 7 appends action listing and category "7", while LATEST_NEWS appends only
     * action latestnews.
     */
    private void setPostData(HttpURLConnection connection) throws IOException {

        StringBuilder postBuilder = new StringBuilder();
        postBuilder.append(Parameter.parameterBuilder("datagroup", "news", true));

        if(mType == Type.LATEST_NEWS) {
            postBuilder.append(Parameter.parameterBuilder("action", "latestnews"));
        } else if(mType == Type.CATEGORY_NEWS) {
            postBuilder.append(Parameter.parameterBuilder("action", "listing"));
            postBuilder.append(Parameter.parameterBuilder("category", String.valueOf(mCategoryId)));
        }

        String post = postBuilder.toString();
        Timber.tag(LOG_TAG).e("News List Post Data : %s", post);

        // The length has to be set before the output stream is opened. writeBytes writes one byte
        // per char, so post.length() matches the number of bytes sent.
        connection.setFixedLengthStreamingMode(post.length());
        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
        outputStream.writeBytes(post);
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Being static, this Return holds no reference to the task. Status -1 always comes with a null
     * list.
     */
    public static class Return {

        private int status;
        private List<News> newsList;
        private String message;

        public Return(int status, List<News> newsList, String message) {
            this.status = status;
            this.newsList = newsList;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public List<News> getNewsList() {
            return newsList;
        }
    }

    public interface NewsListTaskListener {
        void onStart();
        void onDone(Return returnValue);
    }
}
