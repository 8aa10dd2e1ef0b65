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
import static org.junit.Assert.assertNotNull;

/**
 * The workers against a backend that fails: an error status or a body that doesn't parse. This
 * class points server.host at its own small server (each test class runs in a JVM of its own),
 * which answers every request with the status and body a test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerFailureTest {

    private static HttpServer sServer;
    private static volatile int sStatus;
    private static volatile String sBody;

    private Activity mActivity;

    @BeforeClass
    public static void startFailingBackend() throws Exception {
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sServer.createContext("/", exchange -> {
            byte[] body = sBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(sStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        sServer.start();
        System.setProperty("server.host", "http://127.0.0.1:" + sServer.getAddress().getPort());
    }

    @AfterClass
    public static void stopFailingBackend() {
        sServer.stop(0);
    }

    @Before
    public void openAScreen() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void answer(int status, String body) {
        sStatus = status;
        sBody = body;
    }

    @Test
    public void cityListTellsAServerError() throws Exception {
        answer(500, "{\"status\":\"error\",\"message\":\"\",\"data\":null}");
        final CityListTask.Return[] result = new CityListTask.Return[1];
        new CityListTask(mActivity, OrganizationType.RESELLER, new CityListTask.CityListTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDone(CityListTask.Return done) {
                result[0] = done;
            }
        }).execute();
        TestUtil.idleUntil(() -> result[0] != null);
        assertEquals(-1, result[0].getStatus());
        assertNotNull(result[0].getMessage());
    }

    @Test
    public void loginAndResetPasswordTellAReplyOfOneFieldOrANonNumericStatusAsAFailure() throws Exception {
        String[] replies = {"1", "ok,Welcome"};
        for (String reply : replies) {
            answer(200, reply);
            final LoginTask.Return[] login = new LoginTask.Return[1];
            LoginTask loginTask = new LoginTask(mActivity, "pat@mail.example", "secret123");
            loginTask.setLoginTaskListener(new LoginTask.LoginTaskListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(String message) {
                }

                @Override
                public void onDone(LoginTask.Return returnValue) {
                    login[0] = returnValue;
                }
            });
            loginTask.execute();
            final ResetPasswordTask.Return[] reset = new ResetPasswordTask.Return[1];
            ResetPasswordTask resetTask = new ResetPasswordTask("pat@mail.example");
            resetTask.setResetPasswordTaskListener(new ResetPasswordTask.ResetPasswordTaskListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(String text) {
                }

                @Override
                public void onDone(ResetPasswordTask.Return r) {
                    reset[0] = r;
                }
            });
            resetTask.execute();
            TestUtil.idleUntil(() -> login[0] != null && reset[0] != null);
            assertEquals(reply, -1, login[0].status);
            assertEquals(reply, -1, reset[0].status);
        }
    }

    @Test
    public void organizationDetailTellsAServerError() throws Exception {
        answer(404, "{\"status\":\"error\",\"message\":\"\",\"data\":null}");
        assertEquals(-1, organizationDetail().getStatus());
    }

    @Test
    public void organizationDetailTellsABodyThatDoesNotParse() throws Exception {
        answer(200, "{\"status\":\"success\",\"message\":\"\",\"data\":{\"name\":\"Northfield Audio\",}}");
        assertEquals(-1, organizationDetail().getStatus());
    }

    private OrganizationDetailTask.Return organizationDetail() throws Exception {
        final OrganizationDetailTask.Return[] result = new OrganizationDetailTask.Return[1];
        new OrganizationDetailTask(mActivity, OrganizationType.RESELLER, 1001, new OrganizationDetailTask.OrganizationDetailTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDone(OrganizationDetailTask.Return done) {
                result[0] = done;
            }
        }).execute();
        TestUtil.idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void organizationSearchTellsAServerError() throws Exception {
        answer(500, "{\"status\":\"error\",\"message\":\"\",\"data\":null}");
        assertEquals(-1, organizationSearch().getStatus());
    }

    @Test
    public void organizationSearchTellsABodyThatDoesNotParse() throws Exception {
        answer(200, "{\"status\":\"success\",\"message\":\"\",\"data\":{\"organizations\":[],}}");
        assertEquals(-1, organizationSearch().getStatus());
    }

    private OrganizationSearchTask.Return organizationSearch() throws Exception {
        final OrganizationSearchTask.Return[] result = new OrganizationSearchTask.Return[1];
        new OrganizationSearchTask(mActivity, OrganizationType.RESELLER, new SearchFilter(), new OrganizationSearchTask.OrganizationSearchTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDone(OrganizationSearchTask.Return done) {
                result[0] = done;
            }
        }).execute();
        TestUtil.idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void whereToBuyTellsAServerError() throws Exception {
        answer(500, "{\"status\":\"error\",\"message\":\"\",\"data\":null}");
        assertEquals(-1, whereToBuy().getStatus());
    }

    @Test
    public void whereToBuyTellsABodyThatDoesNotParse() throws Exception {
        answer(200, "{\"status\":\"success\",\"message\":\"\",\"data\":{\"organizations\":[],}}");
        assertEquals(-1, whereToBuy().getStatus());
    }

    private WhereToTask.Return whereToBuy() throws Exception {
        final WhereToTask.Return[] result = new WhereToTask.Return[1];
        new WhereToTask(mActivity, WhereToTask.Type.WHERE_TO_BUY, 501, "microphones", new WhereToTask.WhereToTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDone(WhereToTask.Return done) {
                result[0] = done;
            }
        }).execute();
        TestUtil.idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void locationListTellsAServerError() throws Exception {
        answer(500, "{\"status\":\"error\",\"message\":\"\",\"data\":null}");
        final LocationListTask.Return[] result = new LocationListTask.Return[1];
        new LocationListTask(mActivity, OrganizationType.RESELLER, new LocationListTask.LocationListTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDone(LocationListTask.Return done) {
                result[0] = done;
            }
        }).execute();
        TestUtil.idleUntil(() -> result[0] != null);
        assertEquals(-1, result[0].getStatus());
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
        new GearListTask(mActivity, new GearListTask.GearListTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(GearListTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        new ProductSearchTask(mActivity, microphones(), new SearchFilter(), new ProductSearchTask.ProductSearchTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(ProductSearchTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        new ProductDetailTask(mActivity, 501, new ProductDetailTask.ProductDetailTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(ProductDetailTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        new ReportIssueTask(mActivity, "501", "microphones", "1", "Wrong weight", new ReportIssueTask.ReportIssueTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(ReportIssueTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        TestUtil.idleUntil(() -> done.size() == 8);
        assertEquals(Arrays.asList(failure(R.string.message_search_error), failure(R.string.message_product_manufacturer_error),
                failure(R.string.message_fetch_news_category_error), failure(R.string.message_fetch_news_error),
                failure(R.string.message_gear_fetch_error), failure(R.string.message_search_error),
                failure(R.string.message_product_detail_error), failure(R.string.message_search_error)), done);
    }

    /** A body cut off inside an entry (the entry closed by the array's bracket) is a failure too. */
    @Test
    public void catalogueWorkersTellABodyThatDoesNotParse() throws Exception {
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
        new GearListTask(mActivity, new GearListTask.GearListTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(GearListTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        new ProductSearchTask(mActivity, microphones(), new SearchFilter(), new ProductSearchTask.ProductSearchTaskListener() {
            @Override public void onStart() { }
            @Override public void onDone(ProductSearchTask.Return ret) { done.add(ret.getStatus() + " " + ret.getMessage()); }
        }).execute();
        TestUtil.idleUntil(() -> done.size() == 4);
        assertEquals(Arrays.asList(failure(R.string.message_search_error), failure(R.string.message_product_filter_error),
                failure(R.string.message_gear_fetch_error), failure(R.string.message_search_error)), done);
    }

    private String failure(int message) {
        return "-1 " + mActivity.getString(message);
    }

    private static Gear microphones() {
        Gear gear = new Gear();
        gear.setKey("microphones");
        return gear;
    }
}
