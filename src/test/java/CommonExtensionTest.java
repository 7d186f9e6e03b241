/*
 * Tests the common extension's functions, called by key through AirHost, against Robolectric's
 * activity, package manager, connectivity and notification services; shadows change those services
 * between calls. Some checks go straight to AneExtension: its static dispatch_event, the fields
 * that server_info sets, and common_fre_context. A call yields a list of strings. Its first entry
 * is the return text, and its second is the next thing recorded, such as a started intent, a
 * vibration or the posted notifications.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.dravefen.AneExtension;
import com.dravefen.hash.FuncGetHash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonExtensionTest {
    private static final String EXTENSION = "com.dravefen.AneExtension";
    private final AirHost host = new AirHost();

    @Before
    public void setUp() throws Exception {
        host.start();
    }

    private List<String> call(String key, Object... args) throws Exception {
        return host.call(EXTENSION, key, args);
    }

    @Test
    public void oneContextForEveryTypeAndNoEventBeforeIt() {
        // dispatch_event gives false while no context exists and true after createContext; a
        // second createContext with another type returns the same context.
        assertFalse(AneExtension.dispatch_event("early", "dropped"));
        AneExtension extension = new AneExtension();
        FREContext context = extension.createContext("a");
        assertSame(context, extension.createContext("b"));
        assertTrue(AneExtension.dispatch_event("late", "sent"));
    }

    @Test
    public void serverInfoKeepsItsArgumentsAndLogsOnlyInDebug() throws Exception {
        // The third URL goes to PAY_SERVER_URL and the int to DB_INDEX, and PLATFORM is google;
        // with the final false, nothing is logged under FuncServerInfo.
        call("server_info", "http://s", "http://g", "http://p", "user1", 4, false);
        assertEquals("http://p", AneExtension.PAY_SERVER_URL);
        assertEquals(4, AneExtension.DB_INDEX);
        assertEquals("google", AneExtension.PLATFORM);
        assertTrue(ShadowLog.getLogsForTag("FuncServerInfo").isEmpty());

        // The same call with true writes exactly one log entry.
        call("server_info", "http://s", "http://g", "http://p", "user1", 4, true);
        assertEquals(1, ShadowLog.getLogsForTag("FuncServerInfo").size());
    }

    @Test
    public void deviceInfoMailAndWebShow() throws Exception {
        // The device text joins the SDK level, its release in brackets and two device fields,
        // which Robolectric fills with robolectric.
        assertEquals("return Android SDK : 35(15)|robolectric|robolectric", call("device_info").get(0));
        // The address appears encoded as a%40b.c in the mailto URI of a SENDTO intent, with the
        // subject and text as extras.
        assertEquals("started android.intent.action.SENDTO mailto:a%40b.c android.intent.extra.SUBJECT=Hi android.intent.extra.TEXT=Body",
                call("mail", "a@b.c", "Hi", "Body").get(1));
        assertEquals("started android.intent.action.VIEW https://example.com", call("web_show", "https://example.com").get(1));
    }

    @Test
    public void getHashGivesOneLinePerCertificate() throws Exception {
        // One certificate gives one line: 43 base64 chars, one = and a newline, which is how 32
        // digest bytes encode into 44 chars.
        String one = call("get_hash").get(0).substring("return ".length());
        assertTrue(one.matches("[A-Za-z0-9+/]{43}=\n"));

        PackageInfo info = shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName());
        // Adding a certificate whose bytes are 0x01 0x02 gives a second 45-char line after the
        // first, so the total is 90 chars and the first line is unchanged.
        info.signatures = new Signature[] {info.signatures[0], new Signature("0102")};
        String two = call("get_hash").get(0).substring("return ".length());
        assertEquals(90, two.length());
        assertTrue(two.startsWith(one));

        // With no activity set, get_hash returns an empty string instead of failing.
        AneExtension.common_fre_context.setHost(null, null);
        assertEquals("", new FuncGetHash().call(AneExtension.common_fre_context, new FREObject[0]).getAsString());
    }

    @Test
    public void getUuidIsMadeOnceAndKept() throws Exception {
        // The id is 36 chars of lower-case hex and dashes, and a second call returns the same
        // text.
        String first = call("get_uuid").get(0);
        assertTrue(first.matches("return [0-9a-f-]{36}"));
        assertEquals(first, call("get_uuid").get(0));
    }

    @Test
    public void vibrationLastsTheGivenTime() throws Exception {
        assertEquals("vibration 250 ms", call("vibration", 250).get(1));
    }

    @Test
    public void networkStatusNamesTheActiveNetwork() throws Exception {
        // Robolectric's default active network is mobile; a connected wifi network gives wifi, and
        // no active network gives none.
        assertEquals("return mobile", call("network_status").get(0));
        ConnectivityManager manager = host.activity.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("return wifi", call("network_status").get(0));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("return none", call("network_status").get(0));
    }

    @Test
    public void notificationIsPostedAndCancelRemovesOnlyItsId() throws Exception {
        // The second entry lists the active notifications as id, title and message; after 8 is
        // posted, cancelling 7 leaves only 8.
        assertEquals("notifications [7 Title: Message]", call("notification", 7, "Title", "Message").get(1));
        call("notification", 8, "Other", "Text");
        assertEquals("notifications [8 Other: Text]", call("noti_cancel", 7).get(1));

        // The remaining notification uses the default app icon, and its content intent opens this
        // activity's component.
        Notification posted = host.activity.getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
        assertEquals(android.R.drawable.sym_def_app_icon, posted.getSmallIcon().getResId());
        assertEquals(host.activity.getComponentName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent());
    }
}
