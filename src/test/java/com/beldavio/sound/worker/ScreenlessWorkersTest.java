/*
 * Runs account, credential and reseller-list workers against the Backend started once per class,
 * then checks what each listener delivers. Before each test the AccountManager singleton is
 * cleared and the default user is loaded into a fresh activity. Each anonymous listener writes its
 * result into a one-element array. TestUtil.idleUntil waits until the array is filled, and only
 * then are the assertions run. The expected values come from the data served by Backend.
 */
package com.beldavio.sound.worker;

import android.app.Activity;

import com.beldavio.sound.Backend;
import com.beldavio.sound.TestUtil;
import com.beldavio.sound.data.model.DataType;
import com.beldavio.sound.data.model.Organization;
import com.beldavio.sound.data.model.OrganizationType;
import com.beldavio.sound.manager.AccountManager;
import com.beldavio.sound.manager.SessionManager;
import com.beldavio.sound.util.ApplicationUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The workers no screen starts yet, each called against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenlessWorkersTest {

    /**
     * Rebuilt before each test and passed to every worker as its context.
     */
    private Activity mActivity;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once for the class, so every test shares one backend and whatever earlier tests
        // changed on it.
        Backend.start();
    }

    /**
     * A screen with the default user's session. AccountManager keeps one instance for the process,
     * but Robolectric gives each test a new application, so an earlier test's instance is dropped.
     */
    @Before
    public void openAScreenWithTheDefaultUser() throws Exception {
        // Reads the private static field by name, so renaming it breaks every test here with
        // NoSuchFieldException.
        Field instance = AccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The null receiver is what a static field needs, and setting it to null forces a new
        // instance on next use.
        instance.set(null, null);

        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Needs the activity as its context, so it runs only after the activity has been built.
        ApplicationUtil.loadDefaultApplicationUser(mActivity);
    }

    /**
     * Every account is created with the same first and last name. Only the email and password
     * vary.
     */
    private CreateAccountTask.Return create(String email, String password) throws Exception {
        // A one-element array, because the anonymous listener can capture only effectively final
        // locals but still needs to hand a value back.
        final CreateAccountTask.Return[] result = new CreateAccountTask.Return[1];
        CreateAccountTask task = new CreateAccountTask(mActivity, "Pat", "Newman", email, password);
        task.setCreateAccountTaskListener(new CreateAccountTask.CreateAccountTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(String progress) {
            }

            @Override
            public void onDone(CreateAccountTask.Return data) {
                result[0] = data;
            }
        });
        task.execute();
        // Blocks until onDone has stored a result, so the returned value is never null.
        TestUtil.idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void createAccountIsCreatedOnlyWithASubscriptionAndTellsAnExistingOrInvalidAccount() throws Exception {
        // Marked before the account is made, so the subscription check that follows creation
        // passes.
        Backend.markSubscribed("pat.subscribed@mail.example");
        CreateAccountTask.Return created = create("pat.subscribed@mail.example", "pw1234");
        // Status 1 with the SUCCESS message leaves the new user signed in under that email.
        assertEquals(1, created.status);
        assertEquals(AccountManager.SUCCESS, created.message);
        assertEquals("pat.subscribed@mail.example", SessionManager.newInstance(mActivity).getUserEmail());

        // created on the backend, but the subscription check after it refuses the session
        created = create("pat.unsubscribed@mail.example", "pw1234");
        // Status 0 is a refusal the backend explained, and the same status covers an existing
        // account below.
        assertEquals(0, created.status);
        assertEquals("No active subscription", created.message);
        assertFalse(SessionManager.newInstance(mActivity).isLoggedIn());

        CreateAccountTask.Return exists = create("jane.doe@mail.example", "pw1234");
        assertEquals(0, exists.status);
        assertEquals("Account already exists", exists.message);

        CreateAccountTask.Return failed = create("not-an-email", "pw1234");
        // An invalid email gives -1, not 0, so callers can tell a failure apart from a refusal.
        assertEquals(-1, failed.status);
        assertEquals("Invalid email address", failed.message);
    }

    @Test
    public void checkCredentialRunsTheSubscriptionCheckForTheSessionUser() throws Exception {
        // The default user has no active subscription, so the check must end the session.
        final String[] message = new String[1];
        new CheckCredentialTask(mActivity, new CheckCredentialTask.CheckCredentialTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDone(String answer) {
                message[0] = answer;
            }
        }).execute();
        TestUtil.idleUntil(() -> message[0] != null);

        assertEquals("No active subscription", message[0]);
        assertFalse(SessionManager.newInstance(mActivity).isLoggedIn());
    }

    @Test
    public void cityLocationAndManufacturerListsOfTheResellers() throws Exception {
        // All three workers are started before the single wait, so no order of completion is
        // assumed.
        final CityListTask.Return[] cities = new CityListTask.Return[1];
        new CityListTask(mActivity, OrganizationType.RESELLER, new CityListTask.CityListTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDone(CityListTask.Return done) {
                cities[0] = done;
            }
        }).execute();

        final LocationListTask.Return[] locations = new LocationListTask.Return[1];
        new LocationListTask(mActivity, OrganizationType.RESELLER, new LocationListTask.LocationListTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDone(LocationListTask.Return ret) {
                locations[0] = ret;
            }
        }).execute();

        final ManufacturerListTask.Return[] makers = new ManufacturerListTask.Return[1];
        new ManufacturerListTask(mActivity, DataType.RESELLERS, new ManufacturerListTask.ManufacturerListTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDone(ManufacturerListTask.Return returnValue) {
                makers[0] = returnValue;
            }
        }).execute();

        TestUtil.idleUntil(() -> cities[0] != null && locations[0] != null && makers[0] != null);

        assertEquals(1, cities[0].getStatus());
        assertEquals(Arrays.asList("Montréal", "Toronto"), cities[0].getCityList());

        assertEquals(1, locations[0].getStatus());
        assertEquals(1, locations[0].getLocationList().size());
        // The location tree nests countries, then states, then cities, as shown by its toString
        // form.
        assertEquals("Filter[Countries name:Canada][[States name:Ontario[[Cities name:Toronto]],"
                        + " States name:Quebec[[Cities name:Montréal]]]]",
                locations[0].getLocationList().get(0).toString());

        assertEquals(1, makers[0].getStatus());
        List<String> names = new ArrayList<>();
        for (Organization maker : makers[0].getManufacturerList()) {
            names.add(maker.getName());
        }
        // The manufacturer names are expected in this exact order.
        assertEquals(Arrays.asList("Corvane", "Halden Acoustics", "Northfield Audio", "Tessaro Pro"), names);
    }
}
