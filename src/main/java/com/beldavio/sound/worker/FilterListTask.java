/*
 * Fetches a filter catalog with a form POST to the catalog URL, then links filters that affect one
 * another before handing the list to a listener. The constructor used chooses the query: a Gear
 * sends its key as the product data type, and a DataType is mapped by setPostData to either an
 * organization query or a product query. doInBackground writes the body, reads the JSON reply
 * through ResponseParser and FilterListParser, and returns status -1 with a localized message on
 * any failure. On success it adds each filter to the affect lists of the filters it names and
 * returns status 1. The listener receives onStart before the request and onDone after it, both on
 * the UI thread.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.DataType;
import com.beldavio.sound.data.model.Filter;
import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.FilterListParser;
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
import java.util.Locale;

import timber.log.Timber;

public class FilterListTask extends AsyncTask<Void, Void, FilterListTask.Return> {

    /**
     * This is an inner, non-static class, so each instance keeps a reference to the task that made
     * it. On failure the filter list is null, and on success the message is null.
     */
    public class Return {

        private int status;
        private List<Filter> filterList;
        private String message;

        public Return(int status, List<Filter> filterList, String message) {
            this.status = status;
            this.filterList = filterList;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public List<Filter> getFilterList() {
            return filterList;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Both callbacks run on the UI thread, from onPreExecute and onPostExecute.
     */
    public interface FilterListTaskListener {

        void onStart();

        void onDone(Return returnData);

    }

    private static final String LOG_TAG = FilterListTask.class.getSimpleName();

    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 20000;

    private static final String REQUEST_METHOD = "POST";

    private Activity mActivity;

    private ServerRequest mServerRequest;

    private Gear mGear;
    private DataType mDataType;

    private FilterListTaskListener mFilterListTaskListener;

    /**
     * This constructor leaves mDataType null, which makes setPostData build the product query from
     * mGear's key.
     */
    public FilterListTask(Activity activity, Gear gear, FilterListTaskListener listener) {
        mActivity = activity;
        mGear = gear;
        mFilterListTaskListener = listener;

        mServerRequest = ServerRequest.newInstance(mActivity);
    }

    /**
     * This constructor leaves mGear null, so setPostData builds the body from the data type alone.
     */
    public FilterListTask(Activity activity, DataType dataType, FilterListTaskListener listener) {
        mActivity = activity;
        mDataType = dataType;
        mFilterListTaskListener = listener;

        mServerRequest = ServerRequest.newInstance(mActivity);
    }

    @Override
    protected void onPreExecute() {
        if (mFilterListTaskListener != null) {
            mFilterListTaskListener.onStart();
        }
    }

    @Override
    protected Return doInBackground(Void... voids) {
        InputStream inputStream = null;
        List<Filter> filterList = new ArrayList<>();

        try {
            String url = mServerRequest.getCatalogUrl();

            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", url);

            URL connectionUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) connectionUrl.openConnection();

            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // setDoOutput must be true before getOutputStream is called in setPostData, or the
            // body cannot be written.
            connection.setRequestMethod(REQUEST_METHOD);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            try {
                // The body has to be written before connect and getResponseCode, because reading
                // the response closes the request for output.
                setPostData(connection);

                connection.connect();

                Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(connection.getResponseCode()));
                if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                    inputStream = connection.getInputStream();

                    // The callback returns the parsed list, or null when reading it throws an
                    // IOException. The null is then caught by the check below.
                    filterList = (List<Filter>) ResponseParser.parse(inputStream, new ResponseParser.OnDataReadListener() {
                        @Override
                        public Object onDataRead(JsonReader reader) {
                            try {
                                return FilterListParser.readFilterList(reader);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
                            }

                            return null;
                        }
                    }).getData();

                    if (filterList != null) {
                        Timber.tag(LOG_TAG).e(String.format(Locale.US, "Filter List Count : (%d)", filterList.size()));
                    }
                }

                // This is the single early exit for both a non-200 reply and a reply whose list
                // could not be parsed.
                if (HttpURLConnection.HTTP_OK != connection.getResponseCode() || filterList == null) {
                    return new Return(-1, null, mActivity != null ? mActivity.getString(R.string.message_product_filter_error) : "");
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

            String message = "";
            if (mActivity != null) {
                message = mActivity.getString(R.string.message_error_no_host);
            }
            return new Return(-1, null, message);
        } catch (IOException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));

            String message = "";
            if (mActivity != null) {
                message = mActivity.getString(R.string.message_product_filter_error);
            }

            return new Return(-1, null, message);
        }

        if (filterList != null) {
            // Builds the reverse links: for each filter A and each key B that A lists, A is added
            // to the affect list of the filter whose key is B. For example, if A lists B and C,
            // then both B and C gain A.
            for (Filter filter : filterList) {
                List<String> filters = filter.getFilters();

                if (filters != null) {
                    for (String key : filters) {
                        Filter hasAffectFilter = Filter.getFilterForKey(key, filterList);
                        //noinspection ConstantConditions
                        hasAffectFilter.addAffect(filter);
                    }
                }
            }
        }

        // On success the message is null.
        return new Return(1, filterList, null);
    }

    @Override
    protected void onPostExecute(Return returnData) {
        if (mFilterListTaskListener != null) {
            mFilterListTaskListener.onDone(returnData);
        }
    }

    /**
     * Form body selection: with no DataType the gear key is sent as the product datatype. The
     * types "reseller", "rental" and "integrator" become an organization query with
     * organizationtype set. Any other string is sent as a product datatype, and a null string
     * leaves the body empty.
     */
    private void setPostData(HttpURLConnection connection) throws IOException {
        StringBuilder postDataBuilder = new StringBuilder();
        if (mDataType == null) {
            postDataBuilder.append(Parameter.parameterBuilder("datagroup", "product", true));
            postDataBuilder.append(Parameter.parameterBuilder("action", "filters"));
            postDataBuilder.append(Parameter.parameterBuilder("datatype", mGear.getKey()));
            postDataBuilder.append(Parameter.parameterBuilder("mode", "full"));
        } else {
            String productParam = mDataType.toApiDataTypeString();

            if (productParam != null) {
                switch (productParam) {
                    case "reseller":
                    case "rental":
                    case "integrator":
                        postDataBuilder.append(Parameter.parameterBuilder("datagroup", "organization", true));
                        postDataBuilder.append(Parameter.parameterBuilder("productgroup", "sound"));
                        postDataBuilder.append(Parameter.parameterBuilder("action", "filters"));
                        postDataBuilder.append(Parameter.parameterBuilder("organizationtype", productParam));
                        postDataBuilder.append(Parameter.parameterBuilder("mode", "full"));
                        break;
                    default:
                        postDataBuilder.append(Parameter.parameterBuilder("datagroup", "product", true));
                        postDataBuilder.append(Parameter.parameterBuilder("action", "filters"));
                        postDataBuilder.append(Parameter.parameterBuilder("datatype", productParam));
                        postDataBuilder.append(Parameter.parameterBuilder("mode", "full"));
                        break;
                }
            }
        }

        String postData = postDataBuilder.toString();

        Timber.tag(LOG_TAG).e("Filter List Post Data : %s", postData);

        // The fixed length is the char count, and writeBytes writes one byte per char, so the
        // declared length matches the bytes sent. A mismatch would make the request fail.
        connection.setFixedLengthStreamingMode(postData.length());

        // The body is flushed and the stream closed here, before the caller reads the response
        // code.
        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
        outputStream.writeBytes(postData);
        outputStream.flush();
        outputStream.close();
    }
}
