/*
 * Builds the request URLs for the remote API and inspects URLs that point at it. Each builder
 * joins constants into a URL with string concatenation: the server host, one of two entry paths
 * ending in disp=, the endpoint name, then key=value pairs joined by '&'. Every builder ends with
 * application=tfwsound&source=android. Instance builders get the session account's username and
 * password, plus the format, from an object made by newInstance. Static builders take their
 * credentials, ids and format as arguments. The remaining static helpers build location
 * parameters, check whether a URL targets the API, remove a query parameter and trim a MIME type.
 */
package com.beldavio.sound.manager;

import android.app.Activity;
import android.net.Uri;

import com.beldavio.sound.data.model.Account;
import com.beldavio.sound.data.model.LocationInformation;
import com.beldavio.sound.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Set;

/**
 * Each builder relies on the endpoint value coming straight after the disp= at the end of the
 * entry path, so every later parameter has to begin with QUERY_SEPARATOR.
 */
public class ServerRequest {

    private static final String				LOG_TAG							= "ServerRequest";

    public static final boolean				__DEBUG_SERVER_REQUEST__		= false;

    public static final String				HEADER_CONTENT_TYPE				= "Content-Type";

    // Query parameter
    public static final String				APPLICATION						= "application";

    /**
     * This is a whole key=value pair, not a bare key, so it is appended after a separator with no
     * QUERY_EQUAL; every URL builder here ends with it.
     */
    public static final String				SOURCE_ANDROID					= "source=android";

    public static final String				APPLICATION_ID					= "tfwsound";

    private static final String				MODULE							= "module";

    private static final String				ADVERTISEMENT					= "advertisement";

    public static final String				MODULE_GLOSSARY					= "glossary";

    public static final String				MODULE_RENTALS					= "rentals";

    public static final String				MODULE_RESELLER					= "reseller";

    public static final String				MODULE_FIXTURE					= "fixture";

    public static final String				MODULE_CONSOLE					= "console";

    public static final String				MODULE_ACCESSORY				= "accessory";

    public static final String				MODULE_EFFECT					= "effect";

    public static final String				MODULE_INTEGRATOR				= "integrator";

    public static final String				MODULE_PUB_AND_ORG				= "pubandorg";

    public static final String				MODULE_POWER_DISTRIBUTION		= "power-distribution";

    public static final String				MODULE_RIGGING					= "rigging";

    public static final String				ORGANIZATION_TYPE_RESELLER		= "reseller";

    public static final String				ORGANIZATION_TYPE_INTEGRATOR	= "integrator";

    public static final String				ORGANIZATION_TYPE_RENTAL		= "rental";

    /**
     * One organization-type value that holds a literal '|' between the two types; nothing in this
     * class encodes it.
     */
    public static final String				ORGANIZATION_TYPE_RESELLER_INTEGRATOR	= "reseller|integrator";

    public static final String				PARAM_ORGANIZATION_TYPE			= "organizationtype";

    public static final String				PARAM_DATA_TYPE					= "datatype";

    public static final String				PARAM_DATA_GROUP				= "datagroup";

    public static final String				PARAM_PRODUCT_GROUP				= "productgroup";

    public static final String				PARAM_PRODUCT					= "product";
    
	public static final String				PRODUCT_GROUP_SOUND					= "sound";

    public static final String				PARAM_FIRSTNAME					= "firstname";

    public static final String				PARAM_LASTNAME					= "lastname";

    private static final String				USER_INFORMATION				= "userinformation";

    private static final String				VERSION_CHECKER					= "versionchecker";

    private static final String				NEWS							= "news";

    /**
     * The glossary endpoint name is "glossary-light", which differs from MODULE_GLOSSARY and
     * DATA_GROUP_GLOSSARY (both "glossary"); getGlossaryUrl uses only this constant.
     */
    private static final String				GLOSSARY						= "glossary-light";

    // Glossary action
    public static final String				GLOSSARY_TYPE_SOUND				= "sound";

    public static final String				GLOSSARY_TYPE_LIGHT				= "light";

    private static final String				MANUFACTURER					= "manu-reseller";

    private static final String				RESELLER_SEARCH					= "reseller-search";

    private static final String				INTEGRATOR_SEARCH					= "integrator-search";

    private static final String				ACCESSORY_SEARCH				= "accessories-search";

    private static final String				PUB_AND_ORG_SEARCH				= "pubandorg-search";

    private static final String				RENTAL_SEARCH					= "rental-search";

    private static final String				FIXTURE_SEARCH					= "fixture-search";

    private static final String				CONSOLE_SEARCH					= "console-search";

    private static final String				EFFECTS_SEARCH					= "effect-search";

    private static final String				POWER_DISTRIBUTION_SEARCH		= "powerdis-search";

    private static final String				RIGGING_SEARCH					= "rigging-search";

    private static final String				CATALOG							= "catalog";

    private static final String				ERROR_REPORTING					= "errorReportingAPI";

    // Advertisement action
    public static final String				ADS_PAGE_KEY					= "pagekey";

    public static final String				ADS_DEVICE_ACCESS				= "deviceaccess";

    public static final String				ADS_RESOLUTION_KEY				= "resolution";

    private static final String				GET_ADVERTISEMENT				= "getadvertisement";

    /**
     * Short query keys for the credentials; every account-bound builder sends both of them, and
     * the instance builders fill them from mAccount.
     */
    private static final String				USERNAME						= "usrname";

    private static final String				PASSWORD						= "pwrd";

    private static final String				KEYWORDS						= "keywords";

    /**
     * The only format newInstance passes, and the constructor is private, so every instance
     * builder writes format=tfwmagazine.
     */
    public static final String				FORMAT_TFW_MAGAZINE				= "tfwmagazine";

    private static final String				FORMAT							= "format";

    private static final String				VERIFY_ACCOUNT_STATUS			= "verifyaccountstatus";

    private static final String				GET_ACCOUNT_STATUS				= "getaccountstatus";

    private static final String				RESET_PASSWORD					= "resetpassword";

    private static final String				CREATE_ACCOUNT					= "createaccount";

    private static final String				CONTACT_INFORMATION				= "contactinformation";

    // Common action definition
    public static final String				ACTION_GET						= "get";

    public static final String				ACTION_RESET					= "reset";

    public static final String				ACTION_FILTERS					= "filters";

    public static final String				ACTION_GEAR_LIST				= "gearlist";

    public static final String				ACTION_DETAIL					= "detail";

    public static final String				ACTION_LISTING					= "listing";

    public static final String				ACTION_MANUFACTURERS			= "manufacturers";

    public static final String				ACTION_LOCATIONS				= "locations";

    public static final String				ACTION_SEARCH					= "search";

    public static final String				ACTION_WHERE_TO_BUY				= "wheretobuy";

    public static final String				ACTION_WHERE_TO_RENT			= "wheretorent";

    public static final String				ACTION_ERROR_REPORT				= "error_report";
    

    public static final String				ACTION_CATEGORIES				= "categories";

    public static final String				ACTION_CITIES				    = "cities";

    public static final String				ACTION_LATEST_NEWS				= "latestnews";

    public static final String				ACTION_GLOBAL_SEARCH				= "globalsearch";

    public static final String				ACTION_REPORT_TYPE				= "error_report_type_list";

    // Parameter Type
    public static final String				PARAM_ACTION					= "action";

    public static final String				PARAM_TYPE						= "type";

    public static final String				PARAM_ID						= "id";
    
    public static final String				PARAM_ITEM_ID						= "itemid";

    public static final String				PARAM_DTYPE						= "dtype";

    public static final String				PARAM_MODE						= "mode";

    public static final String				PARAM_PAGE						= "page";

    public static final String				PARAM_PER_PAGE					= "perpage";

    /**
     * User ids go under the same "id" key as PARAM_ID, so changing PARAM_ID also changes the
     * user-information request.
     */
    public static final String				PARAM_USER_ID					= PARAM_ID;

    public static final String				PARAM_CATEGORY					= "category";

    public static final String				PARAM_LOCATION_LONGITUDE		= "locationlng";

    public static final String				PARAM_LOCATION_LATITUDE			= "locationlat";

    public static final String				PARAM_LOCATION_CITY				= "locationcity";

    public static final String				PARAM_LOCATION_SERVICE			= "_location-service";

    public static final String				PARAM_PAGINATED					= "paginated";

    public static final String				PARAM_REPORT_DESCRIPTION        = "description";

    public static final String				PARAM_REPORT_TYPE               = "report_type";


    /**
     * Holds the whole pair "_location-service=on"; buildLocationParameters picks this or
     * LOCATION_SERVICE_OFF from location.getLocationService().
     */
    public static final String				LOCATION_SERVICE_ON				= PARAM_LOCATION_SERVICE
                                                                                    + "=on";

    public static final String				LOCATION_SERVICE_OFF			= PARAM_LOCATION_SERVICE
                                                                                    + "=off";

    public static final String				MODE_MIN						= "min";

    public static final String				MODE_FULL						= "full";

    // Data type
    public static final String				DATA_GROUP_NEWS					= NEWS;

    public static final String				DATA_GROUP_PRODUCT				= PARAM_PRODUCT;

    public static final String				DATA_GROUP_GLOSSARY				= "glossary";

    public static final String				DATA_GROUP_ORGANIZATION			= "organization";

    public static final String				DATA_GROUP_ADVERTISEMENT		= ADVERTISEMENT;

    public static final String				DATA_TYPE_AMPLIFIER				= "amplifier";

    public static final String				DATA_TYPE_MICROPHONES			= "microphones";

    public static final String				DATA_TYPE_HEADPHONES			= "headphones";

    public static final String				DATA_TYPE_PORTABLE_PA			= "portablepas";

    public static final String				DATA_TYPE_LOUD_SPEAKERS			= "loudspeakers";

    public static final String				DATA_TYPE_STUDIO_MONITORS		= "studiomonitors";

    public static final String				DATA_TYPE_LIVE_SOUND_MONITORS	= "livesoundmonitors";

    public static final String				DATA_TYPE_ALL_IN_ONE_PA			= "allinonepa";

    public static final String				DATA_TYPE_SIGNAL_PROCESSOR		= "signalprocessor";

    public static final String				DATA_TYPE_AUDIO_INTERFACE		= "audiointerface";

    public static final String				DATA_TYPE_AUDIO_SOFTWARE		= "audiosoftware";

    public static final String				DATA_TYPE_INTERCOMS				= "intercoms";

    public static final String				DATA_TYPE_ASSISTIVE_LISTENING	= "assistivelistening";

    public static final String				DATA_TYPE_ASSISTED_INTERCOM		= "assistedintercom";
    
    public static final String				DATA_TYPE_CONTROL_SURFACE		= "controlsurface";
    
    public static final String				DATA_TYPE_RECORDERS		        = "recorders";
    
    public static final String				DATA_TYPE_AUDIO_PLAYER		    = "audioplayer";
    
    public static final String				DATA_TYPE_ASSIST_LISTENING		= "assistlistening";
    
    public static final String				DATA_TYPE_POWER_DIST		    = "powerdist";

    public static final String				DATA_TYPE_AUDIO_CABLE		    = "audiocable";

    public static final String				DATA_TYPE_AUDIO_STANDS		    = "audiostands";

    public static final String				DATA_TYPE_AUDIO_CONSOLES	    = "audioconsoles";

    public static final String				DATA_TYPE_EQUIPMENT_RACKS	   = "equipmentracks";

    public static final String				DATA_TYPE_AUDIO_ACCESSORIES   = "accessories";

    public static final String				DATA_TYPE_ACOUSTICAL_TREATMENT   = "acoustictreat";

    public static final String				DATA_TYPE_RIGGING   = "rigging";

    // common commands
    private static final String				QUERY_SEPARATOR					= "&";

    private static final String				QUERY_EQUAL						= "=";

    public static final String				VALUE_TRUE						= "true";

    // Other
    public static final String				REQUEST_CHAR_ENCODING			= "UTF-8";

    /**
     * Read once from the JVM system property server.host when the class loads, falling back to the
     * default; it must not end in '/', because both entry paths and addServerHostInPath add a
     * leading slash.
     */
    public static final String				SERVER_HOST						= System.getProperty("server.host", "http://www.api-host.example");

    /**
     * The formatted entry point; the trailing disp= is left open so that the endpoint name is the
     * disp value, e.g. "/api.jsp?disp=news".
     */
    private static final String				API_CALL_FORMATTED				= "/api.jsp?disp=";

    /**
     * The plain-text entry point, used by the version, catalog, contact, error-report,
     * advertisement, account and user builders.
     */
    private static final String				API_CALL_PLAIN_TEXT				= "/apipt.jsp?disp=";

    /**
     * Substrings checked by isValidApiCall against a lower-cased URL, so they must stay lower
     * case; this list contains all three plain-text identifiers as well.
     */
    public static final String[]			API_IDENTIFIERS					= { "/apipt.jsp?", "/apipt.php?", "/api.jsp?", "/api.php?", "/apipt?", "/api?" };

    /**
     * A subset of API_IDENTIFIERS, so any URL accepted by isValidApiPlainTextCall is also accepted
     * by isValidApiCall.
     */
    public static final String[]			API_PLAIN_TEXT_IDENTIFIERS		= { "/apipt.jsp?", "/apipt.php?", "/apipt?" };

    private Activity						mActivity;

    /**
     * Set once in the constructor; the instance builders read it and never fetch the session
     * again, so an object created before the session changes keeps using the earlier account.
     */
    private Account							mAccount;

    /**
     * Goes into the format= parameter of the instance builders; set only by the constructor.
     */
    private String 							mFormat;

    /**
     * Private, so newInstance is the only way to create an instance, and it always passes
     * FORMAT_TFW_MAGAZINE; the session account is read once here.
     */
    private ServerRequest(Activity activity, String format) {
        mActivity = activity;
        mAccount = SessionManager.newInstance(activity).getUserDetails();
        mFormat = format;
    }

    /**
     * Sets the pattern shared by the account-bound builders, e.g. SERVER_HOST +
     * "/api.jsp?disp=news&format=tfwmagazine&usrname=<u>&pwrd=<p>&application=tfwsound&source=android".
     * Uri.encode percent-encodes the credentials, so a password "a b&c" becomes "a%20b%26c".
     */
    public String getNewsUrl() {
        String urlRquest = SERVER_HOST + API_CALL_FORMATTED + NEWS;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }

    /**
     * Same parameters as getNewsUrl on the formatted entry path, with disp=fixture-search.
     */
    public String getFixtureSearchUrl() {
        String urlRquest = SERVER_HOST + API_CALL_FORMATTED + FIXTURE_SEARCH;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }

    /**
     * Same shape as getNewsUrl, with disp=console-search.
     */
    public String getConsoleSearchUrl() {
        String urlRquest = SERVER_HOST + API_CALL_FORMATTED + CONSOLE_SEARCH;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }

    /**
     * Same shape as getNewsUrl, with disp=effect-search.
     */
    public String getEffectSearchUrl() {
        String urlRquest = SERVER_HOST + API_CALL_FORMATTED + EFFECTS_SEARCH;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }

    /**
     * Uses the GLOSSARY constant, so the request is disp=glossary-light, not the "glossary" module
     * name.
     */
    public String getGlossaryUrl() {
        String urlRquest = SERVER_HOST + API_CALL_FORMATTED + GLOSSARY;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }

    /**
     * Same shape as getNewsUrl, with disp=reseller-search.
     */
    public String getResellerUrl() {
        String urlRquest = SERVER_HOST + API_CALL_FORMATTED + RESELLER_SEARCH;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }
    
    /**
     * Same shape as getNewsUrl, with disp=integrator-search.
     */
    public String getIntegratorUrl() {
        String urlRquest = SERVER_HOST + API_CALL_FORMATTED + INTEGRATOR_SEARCH;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }

    
    /**
     * Unlike the search builders, this one goes through the plain-text path, so the URL contains
     * "/apipt.jsp?disp=contactinformation".
     */
    public String getContactInformationUrl() {
        String urlRquest = SERVER_HOST + API_CALL_PLAIN_TEXT + CONTACT_INFORMATION;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }

    /**
     * The endpoint is "accessories-search" (plural), unlike MODULE_ACCESSORY.
     */
    public String getAccessoryUrl() {
        String urlRquest = SERVER_HOST + API_CALL_FORMATTED + ACCESSORY_SEARCH;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }

    /**
     * Same shape as getNewsUrl, with disp=pubandorg-search.
     */
    public String getPubAndOrgUrl() {
        String urlRquest = SERVER_HOST + API_CALL_FORMATTED + PUB_AND_ORG_SEARCH;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }
    
    /**
     * The endpoint is the short "powerdis-search", not the MODULE_POWER_DISTRIBUTION spelling.
     */
    public String getPowerDistributionUrl() {
        String urlRquest = SERVER_HOST + API_CALL_FORMATTED + POWER_DISTRIBUTION_SEARCH;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }
    
    /**
     * Same shape as getNewsUrl, with disp=rental-search.
     */
    public String getRentalSearchUrl() {
        String urlRquest = SERVER_HOST + API_CALL_FORMATTED + RENTAL_SEARCH;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }

    /**
     * Same shape as getNewsUrl, with disp=rigging-search.
     */
    public String getRiggingSearchUrl() {
        String urlRquest = SERVER_HOST + API_CALL_FORMATTED + RIGGING_SEARCH;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }

    /**
     * Plain-text path with disp=versionchecker; otherwise the same parameters as getNewsUrl.
     */
    public String getVersionCheckerUrl() {
        String urlRquest = SERVER_HOST + API_CALL_PLAIN_TEXT + VERSION_CHECKER;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }

    /**
     * Plain-text path with disp=catalog; otherwise the same parameters as getNewsUrl.
     */
    public String getCatalogUrl() throws UnsupportedEncodingException {
        String urlRquest = SERVER_HOST + API_CALL_PLAIN_TEXT + CATALOG;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }

    /**
     * Plain-text path; the endpoint keeps its mixed case "errorReportingAPI" in the URL.
     */
    public String getErrorReportingUrl() throws UnsupportedEncodingException {
        String urlRquest = SERVER_HOST + API_CALL_PLAIN_TEXT + ERROR_REPORTING;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }

    /**
     * Joins the keywords into one comma list and form-encodes it together with the page url. For
     * ["mic","amp"] the keywords value is "mic%2Camp", and a null list gives an empty "keywords=".
     * The os and deviceResolution values are appended as given.
     */
    public String getGetAdvertisementUrl(List<String> keywords, String url, String os, String deviceResolution) throws UnsupportedEncodingException {
        StringBuilder sbKeywords = new StringBuilder();
        if (keywords != null) {
            int index = 0;
            for (String keyword : keywords) {
                // The index keeps a comma out of the front, so commas appear only between entries.
                if (index != 0) {
                    sbKeywords.append(',');
                }

                sbKeywords.append(keyword);
                index++;
            }
        }

        String urlRquest = SERVER_HOST + API_CALL_PLAIN_TEXT + ADVERTISEMENT;
        urlRquest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRquest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRquest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        // URLEncoder uses form encoding, so a space becomes '+', while the credentials above use
        // Uri.encode, which writes %20.
        urlRquest += QUERY_SEPARATOR + KEYWORDS + QUERY_EQUAL + ServerRequest.urlEncode(sbKeywords.toString());
        urlRquest += QUERY_SEPARATOR + ADS_PAGE_KEY + QUERY_EQUAL + ServerRequest.urlEncode(url);
        urlRquest += QUERY_SEPARATOR + ADS_DEVICE_ACCESS + QUERY_EQUAL + os;
        urlRquest += QUERY_SEPARATOR + ADS_RESOLUTION_KEY + QUERY_EQUAL + deviceResolution;
        urlRquest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRquest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRquest;
    }

    /**
     * Passes true so the location pairs start with '&'; the incoming URL must already have a query
     * for that to fit.
     */
    public static String appendLocationInformation(String urlRquest, LocationInformation location) throws UnsupportedEncodingException {
        return urlRquest + buildLocationParameters(location, true);
    }

    /**
     * With startQuerySeparator false the result can begin a query by itself. Example: service on,
     * longitude 2.35, latitude 48.85, city "New York" gives
     * "&_location-service=on&locationlng=2.35&locationlat=48.85&locationcity=New+York".
     */
    public static String buildLocationParameters(LocationInformation location, boolean startQuerySeparator) throws UnsupportedEncodingException {
        // A null location adds nothing, so appendLocationInformation returns the URL unchanged.
        if (location == null) {
            return "";
        }

        // Numbers are turned into text with String.valueOf before encoding; a leading '-' is left
        // as is by URLEncoder.
        String strLongitude = ServerRequest.urlEncode(String.valueOf(location.getLongitude()));
        String strLatitude = ServerRequest.urlEncode(String.valueOf(location.getLatitude()));
        // A null city comes back null from urlEncode, and the concatenation below then writes the
        // text "null" as the value.
        String strLocationCity = ServerRequest.urlEncode(location.getCurrentCity());
        String strPrefix = "";

        if (startQuerySeparator)
            strPrefix += QUERY_SEPARATOR;

        // The service flag always comes first, so the optional prefix applies only to it.
        String paramLocationService = strPrefix + ((location.getLocationService()) ? LOCATION_SERVICE_ON : LOCATION_SERVICE_OFF);
        paramLocationService += QUERY_SEPARATOR;
        paramLocationService += PARAM_LOCATION_LONGITUDE + QUERY_EQUAL + strLongitude;
        paramLocationService += QUERY_SEPARATOR;
        paramLocationService += PARAM_LOCATION_LATITUDE + QUERY_EQUAL + strLatitude;
        paramLocationService += QUERY_SEPARATOR;
        paramLocationService += PARAM_LOCATION_CITY + QUERY_EQUAL + strLocationCity;

        return paramLocationService;
    }

    public static boolean isValidApiCall(String url) {
        // Convert the url in lower case
        url = url.toLowerCase();

        // Check if the call is an api of the server
        for (String api : API_IDENTIFIERS) {
            // The first identifier found ends the loop; when none matches, the result is false.
            if (url.contains(api)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same matching as isValidApiCall, but only against the plain-text identifiers.
     */
    public static boolean isValidApiPlainTextCall(String url) {
        // Convert the url in lower case
        url = url.toLowerCase();

        // Check if the call is a plain text api of the server
        for (String api : API_PLAIN_TEXT_IDENTIFIERS) {
            if (url.contains(api)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Puts the credentials before format, unlike the other builders, and adds
     * module=<requestedGroup> unencoded, e.g. module=rentals.
     */
    public String getDisplayAdsUrl(String requestedGroup) {
        String urlRequest = SERVER_HOST + API_CALL_FORMATTED + GET_ADVERTISEMENT;
        urlRequest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + Uri.encode(mAccount.getUsername());
        urlRequest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + Uri.encode(mAccount.getPassword());
        urlRequest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRequest += QUERY_SEPARATOR + MODULE + QUERY_EQUAL + requestedGroup;
        urlRequest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRequest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRequest;
    }

    /**
     * Plain-text path with disp=getaccountstatus; the username and password come straight from
     * mAccount.
     */
    public String getAccountStatusUrl() {
        String urlRequest = SERVER_HOST + API_CALL_PLAIN_TEXT + GET_ACCOUNT_STATUS;
        urlRequest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + this.mFormat;
        urlRequest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + mAccount.getUsername();
        urlRequest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + mAccount.getPassword();
        urlRequest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRequest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRequest;
    }

    /**
     * Static and without credentials or format. For userId 42: SERVER_HOST +
     * "/apipt.jsp?disp=userinformation&action=get&id=42&application=tfwsound&source=android".
     */
    public static String getGetUserInformationUrl(int userId) {
        String urlRequest = SERVER_HOST + API_CALL_PLAIN_TEXT + USER_INFORMATION;
        urlRequest += QUERY_SEPARATOR + PARAM_ACTION + QUERY_EQUAL + ACTION_GET;
        urlRequest += QUERY_SEPARATOR + PARAM_USER_ID + QUERY_EQUAL + userId;
        urlRequest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRequest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRequest;
    }

    /**
     * Form-encodes the four personal fields; no format parameter is sent.
     */
    public static String getCreateAccountUrl(String firstName, String lastName, String username, String password, String product) throws UnsupportedEncodingException {
        String urlRequest = SERVER_HOST + API_CALL_PLAIN_TEXT + CREATE_ACCOUNT;
        urlRequest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + ServerRequest.urlEncode(username);
        urlRequest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + ServerRequest.urlEncode(password);
        urlRequest += QUERY_SEPARATOR + PARAM_FIRSTNAME + QUERY_EQUAL + ServerRequest.urlEncode(firstName);
        urlRequest += QUERY_SEPARATOR + PARAM_LASTNAME + QUERY_EQUAL + ServerRequest.urlEncode(lastName);
        // The product value is appended without encoding.
        urlRequest += QUERY_SEPARATOR + PARAM_PRODUCT + QUERY_EQUAL + product;
        urlRequest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRequest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRequest;
    }

    /**
     * Takes the format from the caller instead of an instance, so it can run before any account is
     * stored in the session.
     */
    public static String getVerifyAccountStatusUrl(String username, String password, String format) throws UnsupportedEncodingException {
        String urlRequest = SERVER_HOST + API_CALL_PLAIN_TEXT + VERIFY_ACCOUNT_STATUS;
        urlRequest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + format;
        urlRequest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + ServerRequest.urlEncode(username);
        urlRequest += QUERY_SEPARATOR + PASSWORD + QUERY_EQUAL + ServerRequest.urlEncode(password);
        urlRequest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRequest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRequest;
    }
    
    /**
     * The email address is sent under the usrname key, together with action=reset.
     */
    public static String getResetPasswordUrl(String email, String format) throws UnsupportedEncodingException {
        String urlRequest = SERVER_HOST + API_CALL_PLAIN_TEXT + RESET_PASSWORD;
        urlRequest += QUERY_SEPARATOR + FORMAT + QUERY_EQUAL + format;
        urlRequest += QUERY_SEPARATOR + USERNAME + QUERY_EQUAL + ServerRequest.urlEncode(email);
        urlRequest += QUERY_SEPARATOR + PARAM_ACTION + QUERY_EQUAL + ACTION_RESET;
        urlRequest += QUERY_SEPARATOR + APPLICATION + QUERY_EQUAL + APPLICATION_ID;
        urlRequest += QUERY_SEPARATOR + SOURCE_ANDROID;

        return urlRequest;
    }

	/**
	 * Joins a server-relative path onto SERVER_HOST and inserts a missing leading slash.
	 */
	public static String addServerHostInPath(String path) {
		String preFix = "";
		// Full urls are only passed through on dev builds; this build is prod
		if ("prod".equals("dev") && (path != null) && (path.toLowerCase().contains("http"))) {
			return path;
		} else {
			// Example: "img/a.png" becomes SERVER_HOST + "/img/a.png", while "/img/a.png" is kept
			// as it is.
			if (!StringUtil.isEmpty(path) && (path.charAt(0) != '/')) {
				preFix = '/' + path;
			} else {
				preFix = path;
			}
			return ServerRequest.SERVER_HOST + preFix;
		}
	}

    /**
     * Rebuilds the query from scratch and copies back every parameter except the one whose name
     * equals paramToRemove exactly (case-sensitive). getQueryParameter returns only the first
     * value of a name, so a repeated parameter keeps a single value. Example:
     * "...?disp=news&usrname=a&pwrd=b" minus "pwrd" gives "...?disp=news&usrname=a".
     */
    public static String removeParameterInQueryString(Uri uri, String paramToRemove) {
        Set<String> names = uri.getQueryParameterNames();
        // clearQuery drops the whole query, so every kept pair must be added back in the loop.
        Uri.Builder builder = uri.buildUpon().clearQuery();

        for (String name : names) {
            if (name.equals(paramToRemove))
                continue;
            builder.appendQueryParameter(name, uri.getQueryParameter(name));
        }

        return builder.build().toString();
    }

    /**
     * Convenience overload that parses the string with Uri.parse and then delegates.
     */
    public static String removeParameterInQueryString(String url, String paramToRemove) {
        return removeParameterInQueryString(Uri.parse(url), paramToRemove);
    }

    public static String identifyMimeType(String mime) {
        if (mime == null) {
            return "text/*";
        } else if (mime.contains(";")) {
            return mime.split(";")[0].trim();
        } else {
            // Without ';' the value is returned as is, with no trimming.
            return mime;
        }
    }

    /**
     * Wraps URLEncoder with the UTF-8 charset. A null value comes back as null, and the callers
     * then concatenate it as the text "null".
     */
    private static String urlEncode(String value) throws UnsupportedEncodingException {
        if (value == null)
            return null;
        return URLEncoder.encode(value, ServerRequest.REQUEST_CHAR_ENCODING);
    }

    /**
     * The only factory; it reads the session account through the private constructor and always
     * uses FORMAT_TFW_MAGAZINE.
     */
    public static ServerRequest newInstance(Activity activity) {
        return new ServerRequest(activity, FORMAT_TFW_MAGAZINE);
    }
}
