/*
 * Searches the product catalog for one gear category in the background and returns the matching
 * products to a listener. The constructor stores the activity, the Gear whose key becomes the
 * datatype, a SearchFilter and the listener. Then onPreExecute calls onStart, doInBackground posts
 * the body from setPostData and parses a 200 reply into a product list, and onPostExecute hands
 * the Return to onDone. On failure the list is null and status is -1 with a localized or empty
 * message; on success status is 1 and the list is the parsed one.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.data.model.Product;
import com.beldavio.sound.data.model.Response;
import com.beldavio.sound.data.model.SearchFilter;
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
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ProductSearchTask extends AsyncTask<Void, String, ProductSearchTask.Return> {

    private static final String LOG_TAG = "ProductSearchTask";

    /**
     * Milliseconds: 10 seconds to connect, 20 seconds per read.
     */
    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 20000;
    private static final String REQUEST_METHOD = "POST";

    private ServerRequest mServerRequest;
    private Activity mActivity;
    private ProductSearchTaskListener mProductSearchTaskListener;
    private SearchFilter mSearchFilter;
    /**
     * The gear's key is sent as the datatype parameter in setPostData.
     */
    private Gear mGear;

    public interface ProductSearchTaskListener {
        void onStart();
        void onDone(Return result);
    }

    /**
     * Status 1 means finished; a non-200 reply, a parse failure or a network failure gives -1 with
     * a null list.
     */
    public static class Return {
        private int status;
        private List<Product> productList;
        private String message;

        /**
         * The list reference is stored as given, so callers of getProductList see the same list
         * the parser produced.
         */
        public Return(int status, List<Product> productList, String message) {
            this.status = status;
            this.productList = productList;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public List<Product> getProductList() {
            return productList;
        }
    }

    public ProductSearchTask(Activity activity, Gear gearType, SearchFilter searchFilter,
                             ProductSearchTaskListener listener) {
        this.mProductSearchTaskListener = listener;
        this.mActivity = activity;
        this.mSearchFilter = searchFilter;
        this.mGear = gearType;

        // Built from the activity here and used in doInBackground for the catalog URL.
        this.mServerRequest = ServerRequest.newInstance(this.mActivity);
    }

    @Override
    protected void onPreExecute() {
        if (this.mProductSearchTaskListener != null)
            mProductSearchTaskListener.onStart();
    }

    @Override
    protected ProductSearchTask.Return doInBackground(Void... voids) {
        // Assigned only in the catch handlers, so a successful search returns a null message.
        String returnMessage = null;

        // Starts as an empty list rather than null, so the products == null check trips only on a
        // null from the parser. A non-200 reply is caught by the status half of that check
        // instead.
        List<Product> products = new ArrayList<>();

        try {
            String requestURL = this.mServerRequest.getCatalogUrl();

            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", requestURL);

            URL url = new URL(requestURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(REQUEST_METHOD);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            InputStream inputStream = null;

            try {
                // The body is written first; getOutputStream opens the connection, so connect()
                // afterwards is ignored.
                setPostData(conn);

                conn.connect();

                Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(conn.getResponseCode()));
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.getInputStream();

                    Response response
                            = ResponseParser.parse(inputStream, new ResponseParser.OnDataReadListener() {
                        @Override
                        public Object onDataRead(JsonReader reader) {
                            try {
                                return ProductSearchParser.readProductArray(reader);
                            } catch (IOException e) {
                                e.printStackTrace();

                                Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));

                                return null;
                            }
                        }
                    });

                    // If the parser returns null, for example after a caught IOException, this
                    // replaces the empty list with null, which the task reports as a failure.
                    products = (List<Product>) response.getData();
                }

                // Two failure routes share this return: a non-200 status with products still the
                // empty list, or a 200 reply whose data was null. A non-null list passes even when
                // it is empty, so a search with no matches counts as success.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK || products == null) {
                    return new Return(-1, null, mActivity != null ? mActivity.getString(R.string.message_search_error) : "");
                }
            } finally {
                // If close throws, the IOException handler's -1 result replaces what the try
                // returned.
                Timber.tag(LOG_TAG).e("Closing connection to server...");

                if (inputStream != null)
                    inputStream.close();

                conn.disconnect();
            }
        } catch (UnknownHostException | ConnectException e) {
            e.printStackTrace();

            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));

            returnMessage = this.mActivity != null
                    ? this.mActivity.getString(R.string.message_error_no_host)
                    : "";

            return new Return(-1, null, returnMessage);

        } catch (IOException e) {
            e.printStackTrace();

            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));

            returnMessage = this.mActivity != null
                    ? this.mActivity.getString(R.string.message_search_error)
                    : "";

            return new Return(-1, null, returnMessage);
        }

        // Reached only after a 200 reply with a non-null list.
        return new Return(1, products, null);
    }

    @Override
    protected void onPostExecute(ProductSearchTask.Return result) {
        if (this.mProductSearchTaskListener != null)
            this.mProductSearchTaskListener.onDone(result);
    }

    /**
     * Builds the body from datagroup "product", action "search", the gear key as datatype and the
     * filter's own parameters, then streams it.
     */
    private void setPostData(HttpURLConnection conn) throws IOException {

        String type = this.mGear.getKey();

        String postString =
                Parameter.parameterBuilder("datagroup", "product", true) +
                        Parameter.parameterBuilder("action", "search") +
                        Parameter.parameterBuilder("datatype", type) +
                        this.mSearchFilter.toPostString();

        Timber.tag(LOG_TAG).e("Product Search Post Data : %s", postString);

        // The char count equals the bytes written because writeBytes sends one byte per char, its
        // low eight bits.
        conn.setFixedLengthStreamingMode(postString.length());

        DataOutputStream dataOutputStream
                = new DataOutputStream(conn.getOutputStream());

        // If writeBytes or flush throws, the exception reaches doInBackground, whose finally
        // disconnects the connection.
        dataOutputStream.writeBytes(postString);
        dataOutputStream.flush();
        dataOutputStream.close();
    }
}
