/*
 * Points every worker at a local HttpServer whose reply status and body each test sets, and checks
 * that every worker reports the failure to its listener as status -1. Each failure carries a
 * message string, which for most workers is that worker's own resource string. The server starts
 * on a free port before any test runs, and its address goes into the server.host property. sStatus
 * and sBody are volatile because the server's thread reads them while the test thread writes them.
 * The tests start several workers at once and collect a "status message" line from each listener.
 * Because the expected list is ordered, the callbacks must arrive in the order the workers were
 * started.
 */
package com.beldavio.sound.worker;

import android.app.Activity;

import com.beldavio.sound.R;
import com.beldavio.sound.TestUtil;
import com.beldavio.sound.data.model.DataType;
import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.model.OrganizationType;
import com.beldavio.sound.data.model.SearchFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The workers against a backend that fails: an error status or a body that doesn't parse. This
 * class points server.host at its own small server (each test class runs in a JVM of its own),
 * which answers every request with the status and body a test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerFailureTest {

    private static HttpServer sServer;
    private static volatile int sStatus;
    /**
     * Read on each request, so a value set by answer applies to every reply until the next call.
     */
    private static volatile String sBody;

    private Activity mActivity;

    @BeforeClass
    public static void startFailingBackend() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The single context "/" matches every path, so each worker gets the same reply whatever
        // endpoint it calls.
        sServer.createContext("/", exchange -> {
            byte[] body = sBody.getBytes(StandardCharsets.UTF_8);
            // Sends the exact body length; the bodies set here are never empty, since a length of
            // 0 would switch the server to chunked encoding.
            exchange.sendResponseHeaders(sStatus, body.length);
            // Closing the response stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        sServer.start();
        // Set before any test runs, so each worker that reads server.host finds this server.
        System.setProperty("server.host", "http://127.0.0.1:" + sServer.getAddress().getPort());
    }

    @AfterClass
    public static void stopFailingBackend() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        sServer.stop(0);
    }

    @Before
    public void openAScreen() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Call this before starting the workers of a test. Changing it while requests are in flight
     * would change the replies they get.
     */
    private static void answer(int status, String body) {
        sStatus = status;
        sBody = body;
    }

    /** A login or password reset reply of one field, or with a status that is no number, is a failure. */
    @Test
    public void loginAndResetPasswordTellAMalformedReplyAsAFailure() throws Exception {
        // Two malformed 200 replies: "1" has one field, and "ok,Welcome" has a status that is not
        // a number.
        for (String reply : new String[]{"1", "ok,Welcome"}) {
            answer(200, reply);
            // A fresh list for each reply, so results from the first round cannot count toward the
            // second.
            final List<String> done = new ArrayList<>();
            LoginTask login = new LoginTask(mActivity, "pat@mail.example", "secret123");
            login.setLoginTaskListener(new LoginTask.LoginTaskListener() {
                @Override public void onStart() { }
                @Override public void onProgress(String message) { }
                @Override public void onDone(LoginTask.Return ret) { done.add("login " + ret.status); }
            });
            login.execute();
            // Unlike the other workers, this one is built without an activity.
            ResetPasswordTask reset = new ResetPasswordTask("pat@mail.example");
            reset.setResetPasswordTaskListener(new ResetPasswordTask.ResetPasswordTaskListener() {
                @Override public void onStart() { }
                @Override public void onProgress(String text) { }
                @Override public void onDone(ResetPasswordTask.Return ret) { done.add("reset " + ret.status); }
            });
            reset.execute();
            TestUtil.idleUntil(() -> done.size() == 2);
            // The reply is passed as the assertion message, so a failure names the round that
            // broke.
            assertEquals(reply, Arrays.asList("login -1", "reset -1"), done);
        }
    }

    /** The dealer workers: a server error is a failure with the worker's message. */
    @Test
    public void dealerWorkersTellAServerError() throws Exception {
        // A 500 status with a well-formed error envelope whose message is empty.
        answer(500, "{\"status\":\"error\",\"message\":\"\",\"data\":null}");
        final List<String> done = new ArrayList<>();
        new CityListTask(mActivity, OrganizationType.RESELLER, new CityListTask.CityListTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(CityListTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        new LocationListTask(mActivity, OrganizationType.RESELLER, new LocationListTask.LocationListTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(LocationListTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        findDealers(done);
        // Five results: the city and location workers plus the three in findDealers.
        TestUtil.idleUntil(() -> done.size() == 5);
        // The location worker is expected to give "-1 " with an empty message, not a string of its
        // own.
        assertEquals(Arrays.asList(failure(R.string.message_city_error), "-1 ", failure(R.string.message_organization_detail_error),
                failure(R.string.message_search_error), failure(R.string.message_fetch_error)), done);
    }

    /** A dealer, search result or store list with a stray comma is a failure too. */
    @Test
    public void dealerWorkersTellABodyThatDoesNotParse() throws Exception {
        // Status 200 with a trailing comma after the array, so only the JSON parse can fail.
        answer(200, "{\"status\":\"success\",\"message\":\"\",\"data\":{\"organizations\":[],}}");
        final List<String> done = new ArrayList<>();
        findDealers(done);
        TestUtil.idleUntil(() -> done.size() == 3);
        assertEquals(Arrays.asList(failure(R.string.message_organization_detail_error),
                failure(R.string.message_search_error), failure(R.string.message_fetch_error)), done);
    }

    /** A dealer's detail, a dealer search and the stores that sell a product. */
    private void findDealers(final List<String> done) {
        // The dealer id 1001 and product 501 are fixed. The server ignores the path, so the ids
        // only shape the request.
        new OrganizationDetailTask(mActivity, OrganizationType.RESELLER, 1001, new OrganizationDetailTask.OrganizationDetailTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(OrganizationDetailTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        new OrganizationSearchTask(mActivity, OrganizationType.RESELLER, new SearchFilter(), new OrganizationSearchTask.OrganizationSearchTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(OrganizationSearchTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        new WhereToTask(mActivity, WhereToTask.Type.WHERE_TO_BUY, 501, "microphones", new WhereToTask.WhereToTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(WhereToTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
    }

    /** The catalogue and news workers: a server error is a failure with the worker's message. */
    @Test
    public void catalogueAndNewsWorkersTellAServerError() throws Exception {
        answer(500, "{\"status\":\"error\",\"message\":\"\",\"data\":null}");
        final List<String> done = new ArrayList<>();
        new GlobalSearchTask(mActivity, new SearchFilter(), new GlobalSearchTask.GlobalSearchTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(GlobalSearchTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        new ManufacturerListTask(mActivity, DataType.RESELLERS, new ManufacturerListTask.ManufacturerListTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(ManufacturerListTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        new NewsCategoryTask(mActivity, new NewsCategoryTask.NewsCategoryTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(NewsCategoryTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        new NewsListTask(mActivity, NewsListTask.Type.LATEST_NEWS, new NewsListTask.NewsListTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(NewsListTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        listGearsAndProducts(done);
        new ProductDetailTask(mActivity, 501, new ProductDetailTask.ProductDetailTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(ProductDetailTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        new ReportIssueTask(mActivity, "501", "microphones", "1", "Wrong weight", new ReportIssueTask.ReportIssueTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(ReportIssueTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        // Eight results: four started here, two in listGearsAndProducts and the detail and report
        // workers.
        TestUtil.idleUntil(() -> done.size() == 8);
        // The global search, product search and issue report all report message_search_error.
        assertEquals(Arrays.asList(failure(R.string.message_search_error), failure(R.string.message_product_manufacturer_error),
                failure(R.string.message_fetch_news_category_error), failure(R.string.message_fetch_news_error),
                failure(R.string.message_gear_fetch_error), failure(R.string.message_search_error),
                failure(R.string.message_product_detail_error), failure(R.string.message_search_error)), done);
    }

    /** A body cut off inside an entry (the entry closed by the array's bracket) is a failure too. */
    @Test
    public void catalogueWorkersTellABodyThatDoesNotParse() throws Exception {
        // The object inside data is closed by ] instead of }, so the reader fails partway through
        // an entry.
        answer(200, "{\"status\":\"success\",\"message\":\"\",\"data\":[{\"id\":\"1\"]}");
        final List<String> done = new ArrayList<>();
        new GlossaryTask(mActivity, new SearchFilter(), new GlossaryTask.GlossaryTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(GlossaryTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        new FilterListTask(mActivity, microphones(), new FilterListTask.FilterListTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(FilterListTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        listGearsAndProducts(done);
        // Four results: glossary, filter list and the two from listGearsAndProducts.
        TestUtil.idleUntil(() -> done.size() == 4);
        assertEquals(Arrays.asList(failure(R.string.message_search_error), failure(R.string.message_product_filter_error),
                failure(R.string.message_gear_fetch_error), failure(R.string.message_search_error)), done);
    }

    /** The gear list and a search of the microphones. */
    private void listGearsAndProducts(final List<String> done) {
        new GearListTask(mActivity, new GearListTask.GearListTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(GearListTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        new ProductSearchTask(mActivity, microphones(), new SearchFilter(), new ProductSearchTask.ProductSearchTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(ProductSearchTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
    }

    /**
     * Builds the line the listeners add for a worker failure: "-1 ", then the resolved message
     * string.
     */
    private String failure(int message) {
        return "-1 " + mActivity.getString(message);
    }

    /**
     * Only the key is set, which is the one field these workers are given here.
     */
    private static Gear microphones() {
        Gear gear = new Gear();
        gear.setKey("microphones");
        return gear;
    }
}
