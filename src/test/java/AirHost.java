// The start: does the Adobe AIR runtime's part for this project's extensions, and under Robolectric
// the device's part, and no more. It reads calls from the file that -Dcalls names, one a line: the
// extension class, the function key, then the arguments (integers as int, true/false as bool, the
// rest strings; a "quoted" argument is always a string). For each call it prints the return value
// and what the call caused: events, started activities, notifications and vibration.
//   mvn -q test -Dtest=AirHost -Dcalls=stubs/calls.txt

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVibrator;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import playstore.StandInStore;

@RunWith(RobolectricTestRunner.class)
public class AirHost {
    /**
     * A word is either the text inside double quotes, without the quotes, or a run of non-space
     * characters. A quoted word may hold spaces but not a quote.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /**
     * Lines collected for the current call. The event callback shares this list, so every access
     * locks it.
     */
    private final List<String> out = new ArrayList<>();
    /**
     * One context per extension class name, made on that extension's first call and reused
     * afterwards.
     */
    private final Map<String, FREContext> contexts = new HashMap<>();
    /**
     * This app's activities that the code started and that have not yet been answered or finished.
     */
    private final List<Activity> launched = new ArrayList<>();
    /**
     * The last printed notification summary, so a notifications line is printed only when the set
     * changes.
     */
    private String shown = "";
    Activity activity;
    StandInStore store;

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/calls.txt")))) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            List<Object> words = new ArrayList<>();
            Matcher matcher = WORD.matcher(line);
            // Quoted words stay strings; every other word goes through value, so 5 becomes an int
            // and true becomes a bool.
            while (matcher.find())
                words.add(matcher.group(1) != null ? matcher.group(1) : value(matcher.group(2)));
            System.out.println("> " + line);
            // A line holding only a class name has no key, which makes call print the function
            // keys instead.
            String key = words.size() > 1 ? (String) words.get(1) : null;
            // The arguments are the words after the first two; Math.min keeps subList valid for a
            // one-word line.
            for (String printed : call((String) words.get(0), key, words.subList(Math.min(2, words.size()), words.size()).toArray()))
                System.out.println("  " + printed);
        }
    }

    private static Object value(String word) {
        // Digits with an optional minus sign become an Integer; a number too large for an int
        // throws here.
        if (word.matches("-?\\d+"))
            return Integer.valueOf(word);
        if (word.equals("true") || word.equals("false"))
            return Boolean.valueOf(word);
        return word;
    }

    /**
     * The app starts: a new process, its activity with the icon and the signing certificate that
     * every installed app has, and Google Play's billing service.
     */
    public void start() throws Exception {
        // The extensions keep their state in static fields, so those fields are reset first, to
        // start as a new process would.
        com.dravefen.AneExtension.common_fre_context = null;
        com.dravefen.googleiap.AneExtension.common_fre_context = null;
        com.dravefen.googleiap.AneExtension.iab_instance = null;
        com.dravefen.googleiap.AneExtension.DID_INIT = false;

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // FuncNotification uses the app's icon as the small icon, so the activity is given one.
        activity.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
        // The file's second line is the certificate, passed to Signature as it stands.
        String certificate = Files.readAllLines(Paths.get("stubs/certificate.hex")).get(1);
        // Installed as the package's signature so that get_hash has a certificate to read.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        store = new StandInStore(activity);
        // Binding the billing intent with Play's package connects to store, so
        // IabHelper.startSetup receives it as its binder.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StandInStore.class.getName()), store);
    }

    /**
     * Calls one function as the AIR runtime does, creating its extension and context the first
     * time, and returns what it printed: the return value, then what the call caused. Without a
     * key, it prints the context's function keys.
     */
    public List<String> call(String extension, String key, Object... args) throws Exception {
        FREContext context = contexts.get(extension);
        if (context == null) {
            // The extension is made with its no-argument constructor and initialized, then asked
            // for a context with an empty type.
            FREExtension created = (FREExtension) Class.forName(extension).getDeclaredConstructor().newInstance();
            created.initialize();
            context = created.createContext("");
            // Gives the context the activity and a callback that records each event's code and
            // level as an output line.
            context.setHost(activity, (code, level) -> {
                synchronized (out) {
                    out.add("event " + code + " " + level);
                }
            });
            contexts.put(extension, context);
        }
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            // Each Java value becomes the FREObject of its type, so a function's getAsInt or
            // getAsBool reads it as ActionScript would pass it.
            objects[i] = args[i] instanceof Integer ? FREObject.newObject((int) (Integer) args[i])
                    : args[i] instanceof Boolean ? FREObject.newObject((boolean) (Boolean) args[i])
                    : FREObject.newObject((String) args[i]);
        }
        Map<String, FREFunction> functions = context.getFunctions();
        String returned;
        if (key == null) {
            returned = "functions " + functions.keySet();
        } else {
            FREObject result = functions.get(key).call(context, objects);
            returned = "return " + (result == null ? "null" : result.getAsString());
        }
        // settle runs before the output is collected, so the events and screens the call set off
        // in the background land in this call's output.
        settle();
        synchronized (out) {
            List<String> printed = new ArrayList<>(out);
            printed.add(0, returned);
            out.clear();
            return printed;
        }
    }

    // Lets the background work and the main looper's posts finish, doing the device's part between.
    private void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Loops until three rounds in a row see no device work, no active pool thread and an idle
        // main looper; any busy round resets the count to 0.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = device();
            // The short sleep gives pool threads time to post to the main looper before the next
            // check.
            Thread.sleep(10);
            quiet = busy || pool.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
        }
    }

    // Launches this app's activities that the code started and answers their purchase screens with
    // the store's answer; notes the other started activities, the notifications and vibration.
    private boolean device() throws Exception {
        boolean busy = false;
        Intent started;
        // Drains every activity start the app's activity made, such as IapBuyActivity from iap_buy
        // or FuncWebShow's ACTION_VIEW.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            busy = true;
            ComponentName component = started.getComponent();
            // Only this package's components are built and run, so their own code, such as a
            // purchase flow, executes; other intents are only printed.
            if (component != null && component.getPackageName().equals(activity.getPackageName())) {
                note("launched " + component.getClassName() + extras(started));
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                launched.add(Robolectric.buildActivity(type, started).setup().get());
            } else {
                note("started " + started.getAction() + " " + started.getData() + extras(started));
            }
        }
        for (Iterator<Activity> it = launched.iterator(); it.hasNext(); ) {
            Activity buy = it.next();
            // A launched activity that has started an intent sender for result is showing the
            // purchase screen, and the store decides the answer.
            ShadowActivity.IntentSenderRequest screen = shadowOf(buy).getLastIntentSenderRequest();
            if (screen != null) {
                Intent answer = store.answer();
                note("purchase screen " + (answer == null ? "unpaid" : "paid"));
                // No answer from the store means the screen was cancelled. The result goes back
                // under the screen's own request code, so the activity's result handling can match
                // it.
                shadowOf(buy).callOnActivityResult(screen.requestCode, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
            }
            // An activity leaves the list once it is answered or finishing, so each screen is
            // answered only once.
            if (screen != null || buy.isFinishing()) {
                it.remove();
                busy = true;
            }
        }
        StringBuilder now = new StringBuilder();
        for (StatusBarNotification posted : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            now.append(" [").append(posted.getId()).append(' ').append(posted.getNotification().extras.getString(Notification.EXTRA_TITLE))
                    .append(": ").append(posted.getNotification().extras.getString(Notification.EXTRA_TEXT)).append(']');
        }
        if (!now.toString().equals(shown)) {
            shown = now.toString();
            note("notifications" + shown);
        }
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        // A running vibration is printed once with its length, and the shadow is then reset so the
        // next round does not print it again.
        if (vibrator.isVibrating()) {
            note("vibration " + vibrator.getMilliseconds() + " ms");
            ShadowVibrator.reset();
        }
        return busy;
    }

    private void note(String line) {
        synchronized (out) {
            out.add(line);
        }
    }

    private static String extras(Intent intent) {
        StringBuilder text = new StringBuilder();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet())
                text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
        }
        return text.toString();
    }
}
