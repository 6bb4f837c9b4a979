package com.solvora;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.solvora.db.DBHelper;
import com.solvora.im.IMHandler;
import com.solvora.util.PreferenceUtils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the backend replacement and Prosody that scripts/test.sh starts on this
 * machine, a user signed up on the backend the way PinCodeScreen does it, and a second XMPP user
 * (the friend's phone) played by a plain Smack connection.
 */
public final class TestSupport {

    public static final String BACKEND = "http://127.0.0.1:18080";
    private static final Random RANDOM = new Random();

    private TestSupport() {
    }

    /**
     * Each test is a new phone on Wi-Fi. The app's singletons outlive a test in this process, so
     * the database helper, the file provider's folders and the XMPP session of the test before
     * are let go.
     */
    public static void newPhone() {
        shadowOf((ConnectivityManager) SolvoraApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ReflectionHelpers.setStaticField(DBHelper.class, "dbHelper", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        XMPPTCPConnection connection = ReflectionHelpers.getField(IMHandler.getInstance(), "connection");
        if (connection != null) {
            connection.disconnect();
        }
        ReflectionHelpers.setStaticField(IMHandler.class, "instance", null);
    }

    /** A phone number nobody has used in this run. */
    public static String newNumber() {
        return "+1555" + (1000000 + RANDOM.nextInt(8999999));
    }

    public static String http(String method, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BACKEND + path).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    /** Posts to the backend's API with name/value pairs. */
    public static JSONObject api(String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        return new JSONObject(http("POST", "/solvora/index.php", form.toString()));
    }

    public static JSONArray smsTo(String number) throws Exception {
        return new JSONArray(http("GET", "/outbox/sms?to=" + URLEncoder.encode(number, "UTF-8"), null));
    }

    public static JSONArray pushesTo(String number) throws Exception {
        return new JSONArray(http("GET", "/outbox/push?to=" + URLEncoder.encode(number, "UTF-8"), null));
    }

    /** The PIN of the newest SMS the number got, read as PinCodeScreen reads it. */
    public static String lastPin(String number) throws Exception {
        JSONArray sms = smsTo(number);
        String text = sms.getJSONObject(sms.length() - 1).getString("text");
        return text.substring(text.length() - 4);
    }

    /**
     * Signs the number up on the backend (sendsms, the PIN from the outbox, verifysms) and stores
     * what PinCodeScreen and ProfileSetupScreen store, so the app starts as this logged-in user.
     * Returns the PIN, which is also the XMPP password.
     */
    public static String loginAs(String number, String name) throws Exception {
        api("api", "sendsms", "username", number);
        String pin = lastPin(number);
        JSONObject verified = api("api", "verifysms", "username", number, "pin", pin);
        PreferenceUtils.putBooleanInPrefs("user-logged-in", true);
        PreferenceUtils.putInPrefs("pin", pin);
        PreferenceUtils.putInPrefs("user-name", number);
        PreferenceUtils.putInPrefs("session-id", verified.getString("sessionid"));
        if (name != null) {
            api("api", "saveprofile", "username", number, "sessionid", verified.getString("sessionid"),
                    "name", name, "gender", "0", "bday", "01-Jan");
            PreferenceUtils.putInPrefs("username", name);
            PreferenceUtils.putBooleanInPrefs("user-profile-setup", true);
        }
        return pin;
    }

    /** The friend's phone: an XMPP account on Prosody, created in band and logged in. */
    public static XMPPTCPConnection peer(String number, String password) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("127.0.0.1").setPort(5222).setServiceName("chat.example")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        connection.connect();
        AccountManager.sensitiveOperationOverInsecureConnectionDefault(true);
        try {
            AccountManager.getInstance(connection).createAccount(number, password);
        } catch (Exception alreadyThere) {
            // a peer reused within the run logs in with its existing account
        }
        connection.login(number, password);
        return connection;
    }

    /** Runs the main looper (and lets worker threads work) until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
