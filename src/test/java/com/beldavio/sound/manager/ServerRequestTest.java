/*
 * Sets the session's email and password with "+", "&" and "=" in them and builds the catalog URL.
 * The query is split and form-decoded the way the backend reads it, and both credentials must come
 * back unchanged.
 */
package com.beldavio.sound.manager;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {

    /** The session's credentials, read back from a request's query as the backend form-decodes it. */
    @Test
    public void sessionCredentialsWithReservedCharactersReachTheBackendWhole() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SessionManager session = SessionManager.newInstance(activity);
        session.setUserEmail("pat+sound@mail.example");
        session.setUserPassword("p&ss=w+rd");

        Map<String, String> query = new HashMap<>();
        // Splits on "&" and on the first "=" only. An unencoded "&" or "=" in a value would break
        // it into wrong pairs, and an unencoded "+" would decode to a space.
        for (String pair : new URL(ServerRequest.newInstance(activity).getCatalogUrl()).getQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            // A key without "=" maps to an empty value.
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        assertEquals("pat+sound@mail.example", query.get("usrname"));
        assertEquals("p&ss=w+rd", query.get("pwrd"));
    }
}
