/*
 * Sends one paginated product search to the catalog endpoint and hands the parsed page back
 * through a listener. The caller's SearchFilter, page number and page size are fixed at
 * construction and serialized into the form body by setPostData, which doInBackground calls before
 * connecting. An HTTP 200 body is read by ProductPaginatedSearchParser; any other outcome becomes
 * a Return with status -1 and a localized message. onPreExecute and onPostExecute report start and
 * result to the listener on the UI thread, and skip both calls when no listener was given.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.data.model.ProductPaginatedSearch;
import com.beldavio.sound.data.model.SearchFilter;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.ProductPaginatedSearchParser;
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
 * Return status is 1 with a non-null search result, or -1 with a null result and an error message,
 * which is empty when the activity is null.
 */
public class GlobalSearchTask extends AsyncTask<Void, String, GlobalSearchTask.Return> {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // STATIC FIELD
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static final int CONNECT_TIMEOUT = 10000;
    /**
     * Milliseconds: 10 s to connect and 20 s per read. A timeout surfaces as an IOException and
     * gets the search error message.
     */
    public static final int READ_TIMEOUT = 20000;

    /**
     * Used only by the three-argument constructor, which asks for the first page of up to 100
     * results.
     */
    private static final int DEFAULT_CURRENT_PAGE = 1;
    private static final int DEFAULT_LISTING_LIMIT = 100;

    private static final String REQUEST_METHOD = "POST";

    private static final String LOG_TAG = GlobalSearchTask.class.getSimpleName();

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // FIELD
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private ServerRequest mServerRequest;
    private GlobalSearchTaskListener mGlobalSearchTaskListener;
    /**
     * Must not be null: setPostData calls toPostString on it while building the body.
     */
    private SearchFilter mSearchFilter;
    private Activity mActivity;
    /**
     * Both are sent as decimal strings without any range check, so zero or negative values reach
     * the server as given.
     */
    private int mPage;
    private int mPerPage;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public GlobalSearchTask(Activity activity, SearchFilter searchFilter, GlobalSearchTaskListener globalSearchTaskListener) {
        // For example, new GlobalSearchTask(activity, filter, listener) posts page 1 with perpage
        // 100.
        this(activity, searchFilter, DEFAULT_CURRENT_PAGE, DEFAULT_LISTING_LIMIT, globalSearchTaskListener);
    }

    public GlobalSearchTask(Activity activity, SearchFilter searchFilter, int page, int perPage, GlobalSearchTaskListener globalSearchTaskListener) {
        mGlobalSearchTaskListener = globalSearchTaskListener;
        mActivity = activity;
        mSearchFilter = searchFilter;
        mPage = page;
        mPerPage = perPage;

        // Built once per task; supplies the catalog URL read in doInBackground.
        mServerRequest = ServerRequest.newInstance(mActivity);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // EVENT LISTENER
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so onStart precedes any network traffic.
        if (mGlobalSearchTaskListener != null) {
            mGlobalSearchTaskListener.onStart();
        }
    }

    @Override
    protected Return doInBackground(Void... params) {

        // Stays null when the server answers with anything other than HTTP 200
        ProductPaginatedSearch productPaginatedSearch = null;

        String message;

        try {
            String catalogUrl = mServerRequest.getCatalogUrl();

            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", catalogUrl);
            // No network traffic happens yet; the setters below must all run before setPostData
            // and connect.
            HttpURLConnection httpURLConnection = (HttpURLConnection) (new URL(catalogUrl)).openConnection();
            httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
            httpURLConnection.setReadTimeout(READ_TIMEOUT);
            httpURLConnection.setRequestMethod(REQUEST_METHOD);
            httpURLConnection.setDoInput(true);
            // Needed so setPostData can open the output stream and write the form body.
            httpURLConnection.setDoOutput(true);

            // Kept outside the inner try so the finally can close it; stays null unless the reply
            // was HTTP 200.
            InputStream inputStream = null;

            try {
                // Fixed-length mode is only accepted before connecting, and getOutputStream
                // connects, so the body must be written first.
                setPostData(httpURLConnection);

                httpURLConnection.connect();

                Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(httpURLConnection.getResponseCode()));
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    inputStream = httpURLConnection.getInputStream();

                    // The unchecked cast lets a null from getData() through; that null is handled
                    // by the check below.
                    productPaginatedSearch = (ProductPaginatedSearch) ResponseParser.parse(inputStream, new ResponseParser.OnDataReadListener() {
                        @Override
                        public Object onDataRead(JsonReader jsonReader) {
                            try {
                                return ProductPaginatedSearchParser.readProductPaginatedSearch(jsonReader);
                            } catch (IOException ex) {
                                // Parse errors are logged and turned into a null result, which
                                // the task reports as a failure below.
                                ex.printStackTrace();
                                Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));
                            }
                            return null;
                        }
                    }).getData();
                }

                // This one null check covers both a non-200 reply and a parse that returned null,
                // and both get the search error message.
                if (productPaginatedSearch == null) {
                    return new Return(-1, null, mActivity != null ? mActivity.getString(R.string.message_search_error) : "");
                }
            }
            finally {
                // Runs on the early return above, on success and before exceptions reach the outer
                // catches, so the stream and connection are released on every exit from the inner
                // block.
                Timber.tag(LOG_TAG).e("Closing connection to server...");
                if (inputStream != null) {
                    inputStream.close();
                }

                httpURLConnection.disconnect();
            }
        }
        catch (UnknownHostException | ConnectException ex) {
            // These IOException subclasses have to precede the general IOException catch; they map
            // to the no-host message.
            ex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));

            message = (mActivity != null ? mActivity.getString(R.string.message_error_no_host) : "");
            return new Return(-1, null, message);
        }
        catch (IOException ex) {
            // Remaining IO failures, such as timeouts or errors while writing the body, map to the
            // search error message.
            ex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));

            message = (mActivity != null ? mActivity.getString(R.string.message_search_error) : "");
            return new Return(-1, null, message);
        }

        // Reached only with a non-null result, which requires an HTTP 200; the message is null on
        // success.
        return new Return(1, productPaginatedSearch, null);
    }

    /**
     * Delivers the Return on the UI thread, whether the search succeeded or failed.
     */
    @Override
    protected void onPostExecute(Return ret) {
        if (mGlobalSearchTaskListener != null) {
            mGlobalSearchTaskListener.onDone(ret);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // HELPER
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setPostData(HttpURLConnection httpURLConnection) throws IOException {
        // The fixed product and action pairs come first, then the filter's own pairs, then paging.
        // With page 2 and perPage 100 the last two values are "2" and "100".
        String stringFilter = Parameter.parameterBuilder("datagroup", "product", true) +
                Parameter.parameterBuilder("productgroup", "sound") +
                Parameter.parameterBuilder("action", "globalsearch") +
                Parameter.parameterBuilder("paginated", "true") +
                mSearchFilter.toPostString() +
                Parameter.parameterBuilder("page", String.valueOf(mPage)) +
                Parameter.parameterBuilder("perpage", String.valueOf(mPerPage));

        Timber.tag(LOG_TAG).e("Global Search Post Data : %s", stringFilter);

        // writeBytes writes one byte per char, so this char count equals the byte length of the
        // body.
        httpURLConnection.setFixedLengthStreamingMode(stringFilter.length());
        DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
        dataOutputStream.writeBytes(stringFilter);
        dataOutputStream.flush();
        dataOutputStream.close();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CLASS AND INTERFACE
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public interface GlobalSearchTaskListener {
        /**
         * Called on the UI thread before the request is sent.
         */
        void onStart();

        /**
         * Called on the UI thread with the result; check the status before reading the search or
         * the message.
         */
        void onDone(Return ret);
    }

    /**
     * Carries the status, the parsed search page on success and the user-facing message on
     * failure.
     */
    public static class Return {

        ////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // FIELD
        //
        ////////////////////////////////////////////////////////////////////////////////////////////////

        private int status;
        private String message;
        private ProductPaginatedSearch productPaginatedSearch;

        ////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // CONSTRUCTOR
        //
        ////////////////////////////////////////////////////////////////////////////////////////////////

        public Return(int status, ProductPaginatedSearch productPaginatedSearch, String message) {
            this.status = status;
            this.productPaginatedSearch = productPaginatedSearch;
            this.message = message;
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // GETTER
        //
        ////////////////////////////////////////////////////////////////////////////////////////////////

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public ProductPaginatedSearch getProductPaginatedSearch() {
            return productPaginatedSearch;
        }
    }
}
