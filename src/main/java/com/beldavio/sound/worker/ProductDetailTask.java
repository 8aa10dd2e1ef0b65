/*
 * Loads a single product's details by id from the catalog server off the main thread and delivers
 * them to a listener. The constructor keeps the activity, id and listener and builds a
 * ServerRequest for the catalog URL. Then onPreExecute calls onStart, doInBackground posts
 * datagroup, action and id and parses a 200 reply into a Product, and onPostExecute passes the
 * Return to onDone. A non-200 status, an unreadable product and any IO failure all end as status
 * -1 with a localized message, or an empty one when there is no activity.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.data.model.Product;
import com.beldavio.sound.data.model.Response;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.ProductDetailParser;
import com.beldavio.sound.parser.ResponseParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import timber.log.Timber;

public class ProductDetailTask extends AsyncTask<Void, Void, ProductDetailTask.Return> {

    private static final String LOG_TAG = "ProductDetailTask";

    /**
     * Timeouts in milliseconds: 10 seconds to connect, 20 seconds per read.
     */
    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 20000;
    private static final String REQUEST_METHOD = "POST";

    private ServerRequest mServerRequest;
    /**
     * Used to build mServerRequest and to resolve error strings; when null, error messages are
     * empty strings.
     */
    private Activity mActivity;
    private ProductDetailTaskListener mProductDetailTaskListener;

    private int mProductId;

    public interface ProductDetailTaskListener {
        void onStart();
        void onDone(Return result);
    }

    /**
     * Return is an inner class tied to a task instance; status 1 means finished and -1 means a
     * network or IO failure, a non-200 reply or a product that could not be read.
     */
    public class Return {
        private int status;
        private Product product;
        private String message;

        public Return(int status, Product product, String message) {
            this.status = status;
            this.product = product;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public Product getProduct() {
            return product;
        }

        public String getMessage() {
            return message;
        }
    }

    public ProductDetailTask(Activity activity, int productId, ProductDetailTaskListener listener) {
        this.mActivity = activity;
        this.mProductId = productId;
        this.mProductDetailTaskListener = listener;

        this.mServerRequest = ServerRequest.newInstance(this.mActivity);
    }

    @Override
    protected void onPreExecute() {
        if (this.mProductDetailTaskListener != null)
            mProductDetailTaskListener.onStart();
    }

    @Override
    protected ProductDetailTask.Return doInBackground(Void... voids) {
        // Assigned only in the catch handlers, which return at once, so the success Return is
        // built with a null message.
        String returnMessage = null;

        Product resultProduct = null;

        try {
            String requestURL = this.mServerRequest.getCatalogUrl();

            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", requestURL);

            // A malformed URL raises MalformedURLException, an IOException, and ends in the
            // general handler with the product detail message.
            URL url = new URL(requestURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(REQUEST_METHOD);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            InputStream inputStream = null;

            try {
                // The body goes out before the status is read. getOutputStream inside setPostData
                // opens the connection, so the following connect() is ignored.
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
                                // A parse IOException is logged and returns null data, which the
                                // task reports as a failure.
                                return ProductDetailParser.readProduct(reader);
                            } catch (IOException e) {
                                e.printStackTrace();

                                Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));

                                return null;
                            }
                        }
                    });

                    resultProduct = (Product) response.getData();

                    if(resultProduct != null)
                        Timber.tag(LOG_TAG).e("Product -name : %s, -description : %s",
                                resultProduct.getModel(), resultProduct.getDescription());
                    else
                        Timber.tag(LOG_TAG).e("Product : (null)");

                }

                // One check covers both failures. On a non-200 status, resultProduct is still null
                // from its initial value; on a 200 reply, the parsed data may have been null.
                // Either way the finally block runs before the -1 Return leaves.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK || resultProduct == null) {
                    return new Return(-1, null, mActivity != null ? mActivity.getString(R.string.message_product_detail_error) : "");
                }
            }  finally {
                // An exception from close here reaches the IOException handler and replaces any
                // Return picked above.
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
                    ? this.mActivity.getString(R.string.message_product_detail_error)
                    : "";

            return new Return(-1, null, returnMessage);
        }

        // Reached only for a 200 reply with a non-null product.
        return new Return(1, resultProduct, null);
    }

    @Override
    protected void onPostExecute(ProductDetailTask.Return result) {
        // Runs on the main thread with the Return from doInBackground; a null listener receives
        // nothing.
        if (this.mProductDetailTaskListener != null)
            this.mProductDetailTaskListener.onDone(result);
    }

    /**
     * The body holds three parameters: datagroup "product", action "detail" and the id as a
     * decimal string, so for example 7 becomes "7".
     */
    private void setPostData(HttpURLConnection conn) throws IOException {

        String postString =
                Parameter.parameterBuilder("datagroup", "product", true) +
                        Parameter.parameterBuilder("action", "detail") +
                        Parameter.parameterBuilder("id", String.valueOf(this.mProductId));

        Timber.tag(LOG_TAG).e("Product Detail Post Data : %s", postString);

        // The char count can serve as the byte count because writeBytes writes each char as a
        // single byte.
        conn.setFixedLengthStreamingMode(postString.length());

        DataOutputStream dataOutputStream
                = new DataOutputStream(conn.getOutputStream());

        // If writeBytes or flush throws, the exception propagates to doInBackground, whose finally
        // disconnects the connection.
        dataOutputStream.writeBytes(postString);
        dataOutputStream.flush();
        dataOutputStream.close();
    }
}
