/*
 * Robolectric tests that walk the first-run screens against the backend: splash routing, SMS
 * sign-up, PIN entry, contact and roster sync, skipping Facebook, profile setup, log-in and the
 * handling of an invalid session. Each test starts with every requested permission granted and a
 * new phone set up by TestSupport. It then drives the screens through their click handlers and
 * follows navigation with nextActivity, which polls because many steps finish on background
 * requests. Helpers build intents that carry a number, write an SMS PDU for the incoming-SMS path,
 * and make a small PNG photo for the picture pickers.
 */
package com.solvora;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.solvora.db.DBHelper;
import com.solvora.im.IMHandler;
import com.solvora.model.Country;
import com.solvora.network.JsonFetcher;
import com.solvora.services.FetchAdminMessages;
import com.solvora.ui.FBConnectScreen;
import com.solvora.ui.HomeScreen;
import com.solvora.ui.InitialSetupScreen;
import com.solvora.ui.LoginScreen;
import com.solvora.ui.PinCodeScreen;
import com.solvora.ui.ProfileSetupScreen;
import com.solvora.ui.SignupScreen;
import com.solvora.ui.SplashScreen;
import com.solvora.ui.SyncStatusScreen;
import com.solvora.util.PreferenceUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Calendar;

import javax.imageio.ImageIO;

import static com.solvora.TestSupport.api;
import static com.solvora.TestSupport.lastPin;
import static com.solvora.TestSupport.loginAs;
import static com.solvora.TestSupport.newNumber;
import static com.solvora.TestSupport.smsTo;
import static com.solvora.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * The application instance is shared by the tests for their permission, broadcast and
     * started-activity checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSingletons() throws Exception {
        // Grants every permission the manifest requests, so the screens' permission checks pass
        // without dialogs.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        TestSupport.newPhone();
    }

    /** Job 1: SplashScreen routes to SignupScreen, ProfileSetupScreen, or HomeScreen with the XMPP login. */
    @Test
    public void launchRoutesByLoginAndProfile() throws Exception {
        // With no login the splash goes to sign-up; after a login with no name it goes to profile
        // setup; once a username is stored it goes home.
        assertEquals(SignupScreen.class.getName(), routeFromSplash());
        String number = newNumber();
        String pin = loginAs(number, null);
        assertEquals(ProfileSetupScreen.class.getName(), routeFromSplash());
        TestSupport.peer(number, pin).disconnect();
        PreferenceUtils.putInPrefs("username", "Ada");
        assertEquals(HomeScreen.class.getName(), routeFromSplash());
        // Reaching home also starts the XMPP login, which the test waits for.
        waitFor("XMPP login", () -> IMHandler.getInstance().isIMConnected());
    }

    /** Job 43: SplashScreen copies the database for a logged-in user into the app's private folder, not external storage. */
    @Test
    public void splashExportsDatabase() throws Exception {
        loginAs(newNumber(), "Ada");
        // Takes the live database file, so the copy can be compared with it byte for byte.
        File database = new File(DBHelper.getInstance().getWritableDatabase().getPath());
        Robolectric.buildActivity(SplashScreen.class).setup();
        File copy = new File(app.getFilesDir(), "solvora.db");
        // The export is only a copy: its bytes must match the database exactly, and nothing may be
        // written to external storage.
        assertArrayEquals(Files.readAllBytes(database.toPath()), Files.readAllBytes(copy.toPath()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "solvora.db").exists());
    }

    /** Job 2: sign up with a picked country and a number: api=sendsms, then PinCodeScreen. */
    @Test
    public void signupSendsPinSms() throws Exception {
        String number = newNumber();
        SignupScreen signup = Robolectric.buildActivity(SignupScreen.class).setup().get();
        // Selects the country whose code is "1", which supplies the dial code.
        pickCountry(signup, "1");
        ((EditText) signup.findViewById(R.id.idetCountryNumber)).setText(number.substring(2));
        ((CheckBox) signup.findViewById(R.id.chkTerms)).setChecked(true);
        // Passing null as the view works because the handler does not read it.
        signup.onClickNext(null);
        Intent next = nextActivity();
        assertEquals(PinCodeScreen.class.getName(), next.getComponent().getClassName());
        // Exactly one SMS is recorded for the number, so the sign-up sent it once.
        assertEquals(1, smsTo(number).length());
    }

    /** Job 2 and issue 9 item 2: a short number or unticked terms send nothing; a server not listening reaches onTimeOut. */
    @Test
    public void signupRefusesAndTimesOut() throws Exception {
        String number = newNumber();
        SignupScreen signup = Robolectric.buildActivity(SignupScreen.class).setup().get();
        pickCountry(signup, "1");
        EditText field = signup.findViewById(R.id.idetCountryNumber);
        CheckBox terms = signup.findViewById(R.id.chkTerms);
        // "5551" is too short to pass the number check, so the error toast shows and nothing is
        // sent.
        field.setText("5551");
        terms.setChecked(true);
        signup.onClickNext(null);
        assertEquals(signup.getString(R.string.tw_error_invalid_number), ShadowToast.getTextOfLatestToast());
        field.setText(number.substring(2));
        terms.setChecked(false);
        signup.onClickNext(null);
        assertEquals(signup.getString(R.string.tw_error_check_terms), ShadowToast.getTextOfLatestToast());
        // Runs queued work before the checks that no screen was started and no SMS sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, smsTo(number).length());

        int closedPort;
        // Opens a loopback socket on a free port and closes it at once, leaving a port that is
        // most likely not listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Bundle params = new Bundle();
        params.putString("api", "sendsms");
        params.putString("username", number);
        // The fetcher is built by hand with sign-up as its listener, so the failed connection
        // reaches the screen's onTimeOut.
        JsonFetcher fetcher = new JsonFetcher(signup, false, null);
        fetcher.setParams(params);
        fetcher.setOnApiListener(signup);
        fetcher.execute("http://127.0.0.1:" + closedPort + "/solvora/index.php");
        String timeout = signup.getString(R.string.toast_unable_to_process_request);
        // The request fails in the background, so the test polls for the toast that onTimeOut
        // shows.
        waitFor("onTimeOut", () -> timeout.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Job 3: PinCodeScreen resends the PIN, refuses a wrong one and logs in with the typed one. */
    @Test
    public void pinTypedAfterResend() throws Exception {
        String number = newNumber();
        // The screen gets a number that has not signed up yet, with no SMS sent for it.
        PinCodeScreen screen = startWithNumber(PinCodeScreen.class, number, false);
        // Resending makes the backend send a PIN, which lastPin then reads.
        screen.onClickResendPin(null);
        String sent = screen.getString(R.string.toast_sms_sent_successfully);
        waitFor("PIN SMS", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
        String pin = lastPin(number);
        EditText input = screen.findViewById(R.id.idetPinCode);
        // Picks a wrong PIN that always differs from the real one: "1111" when the real PIN is
        // "0000", and "0000" otherwise.
        input.setText(pin.equals("0000") ? "1111" : "0000");
        screen.onClickNext(null);
        String invalid = screen.getString(R.string.tw_lbl_invalid_pin);
        waitFor("refusal", () -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        // A refused PIN must not mark the user as logged in.
        assertFalse(PreferenceUtils.getBooleanFromPrefs("user-logged-in", false));
        input.setText(pin);
        screen.onClickNext(null);
        assertVerified(number, pin);
    }

    /** Job 3: the PIN arrives as an SMS that PinCodeScreen's receiver reads and submits. */
    @Test
    public void pinReadFromIncomingSms() throws Exception {
        String number = newNumber();
        // Sends a PIN SMS through the API first, so the backend has an SMS text to deliver to the
        // phone.
        api("api", "sendsms", "username", number);
        PinCodeScreen screen = startWithNumber(PinCodeScreen.class, number, false);
        JSONArray sms = smsTo(number);
        // Wraps the last SMS text for the number into a PDU from a fixed sender.
        byte[] pdu = deliverPdu("73322", sms.getJSONObject(sms.length() - 1).getString("text"));
        // Broadcasts it as an incoming SMS, with the PDU under the "pdus" extra as the receiver
        // reads it.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu}));
        // Delivers the broadcast to the screen's receiver, which fills in the PIN and submits it.
        shadowOf(Looper.getMainLooper()).idle();
        String pin = lastPin(number);
        assertEquals(pin, ((EditText) screen.findViewById(R.id.idetPinCode)).getText().toString());
        assertVerified(number, pin);
    }

    /** Job 4: InitialSetupScreen copies and syncs the contacts, makes the XMPP account and its roster; Next goes on. */
    @Test
    public void initialSetupSyncsContactsAndRoster() throws Exception {
        String friend = newNumber();
        // The friend signs up and verifies, so they are an app user and the sync should keep them.
        api("api", "sendsms", "username", friend);
        api("api", "verifysms", "username", friend, "pin", lastPin(friend));
        // Installs two phone contacts, the registered friend and a number that never signed up.
        PhoneContacts.install().add("Contact 0", friend).add("Contact 1", newNumber());
        String number = newNumber();
        String pin = loginAs(number, null);
        InitialSetupScreen setup = startWithNumber(InitialSetupScreen.class, number, false);
        TextView next = setup.findViewById(R.id.idtvNext);
        waitFor("setup", next::isEnabled);
        // Both contacts are copied locally, but only the friend is marked as an app user.
        assertEquals(2, DBHelper.getInstance().getAllNumbers(",", false).split(",").length);
        assertEquals(friend, DBHelper.getInstance().getAllNumbers(",", true));
        XMPPTCPConnection phone = TestSupport.peer(number, pin);
        Roster roster = Roster.getInstanceFor(phone);
        // Reloads the roster from the server, so the entry the setup added can be found.
        roster.reloadAndWait();
        assertNotNull(roster.getEntry(friend + "@chat.example"));
        phone.disconnect();
        // A new user goes on to the Facebook screen.
        setup.onClickNext(null);
        assertEquals(FBConnectScreen.class.getName(), nextActivity().getComponent().getClassName());

        // With ALREADY_USER true, the same setup leads to home instead.
        InitialSetupScreen returning = startWithNumber(InitialSetupScreen.class, number, true);
        TextView proceed = returning.findViewById(R.id.idtvNext);
        waitFor("returning setup", proceed::isEnabled);
        returning.onClickNext(null);
        assertEquals(HomeScreen.class.getName(), nextActivity().getComponent().getClassName());
    }

    /** Job 5: FBConnectScreen: the sign-in stand-in refuses, the session is cleared, Skip opens ProfileSetupScreen. */
    @Test
    public void facebookRefusedThenSkip() throws Exception {
        // Clears any session left by another test before the Facebook screen starts.
        Session.setActiveSession(null);
        FBConnectScreen screen = Robolectric.buildActivity(FBConnectScreen.class).setup().get();
        screen.onClickConnectFB(screen.findViewById(R.id.button));
        // Reads the session's private state field through reflection and expects it to be CLOSED
        // after the refused sign-in.
        assertEquals(SessionState.CLOSED, ReflectionHelpers.getField(Session.getActiveSession(), "state"));
        screen.onClickSkip(screen.findViewById(R.id.btnSkip));
        Intent next = nextActivity();
        assertEquals(ProfileSetupScreen.class.getName(), next.getComponent().getClassName());
        // Skipping passes on no Facebook name.
        assertFalse(next.hasExtra(ProfileSetupScreen.KEY_FB_NAME));
    }

    /** Job 6: ProfileSetupScreen saves name, birthday, gender and a cropped gallery photo; an empty name is refused. */
    @Test
    public void profileSetupSavesNameAndPhoto() throws Exception {
        String number = newNumber();
        loginAs(number, null);
        ProfileSetupScreen screen = Robolectric.buildActivity(ProfileSetupScreen.class).setup().get();
        // Continue with an empty name shows the toast and does not save anything.
        screen.onClickContinue(null);
        assertEquals(screen.getString(R.string.toast_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.id_reg_et_ProfileName)).setText("Grace");
        screen.onClickBirthday(null);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 15 March 1985 in the picker, then confirms it with the positive button.
        picker.updateDate(1985, Calendar.MARCH, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) screen.findViewById(R.id.idspGender)).setSelection(1);

        screen.onClickProfilePic(null);
        // Item 1 of the chooser is the gallery, whose request is expected to use code 291.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(291, pick.requestCode);
        // Returns a real PNG file as the picked photo, which makes the screen start the crop
        // activity.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        cropper.findViewById(android.R.id.button1).performClick();
        // Hands back the crop screen's own result code and data, as the system would.
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // Clears earlier starts so that the next activity read is the one Continue opens.
        shadowOf(app).clearNextStartedActivities();
        screen.onClickContinue(null);
        Intent status = nextActivity();
        assertEquals(SyncStatusScreen.class.getName(), status.getComponent().getClassName());
        JSONObject saved = api("api", "userinfo", "username", number, "phonenumbers", number,
                "sessionid", PreferenceUtils.getFromPrefs("session-id", "")).getJSONArray("userinfo").getJSONObject(0);
        assertEquals("Grace", saved.getString("name"));
        // The birthday is stored as day and month only, so 15 March 1985 is saved as "15-Mar".
        assertEquals("15-Mar", saved.getString("bday"));
        // Spinner position 1 is saved as gender 1.
        assertEquals(1, saved.getInt("gender"));
        assertFalse(saved.getString("img").isEmpty());
        // Continuing from the sync status screen finishes the flow at home.
        Robolectric.buildActivity(SyncStatusScreen.class, status).setup().get().onClickContinue(null);
        assertEquals(HomeScreen.class.getName(), nextActivity().getComponent().getClassName());
    }

    /** Job 6: the picture FBConnectScreen hands over is uploaded on Continue. */
    @Test
    public void profileSetupUploadsHandedPicture() throws Exception {
        String number = newNumber();
        loginAs(number, null);
        // These extras imitate what the Facebook screen passes on, including a file URI to the
        // picture.
        Intent fromFacebook = new Intent().putExtra(ProfileSetupScreen.KEY_FB_NAME, "Grace")
                .putExtra(ProfileSetupScreen.KEY_FB_BDAY, "15-Mar").putExtra(ProfileSetupScreen.KEY_FB_SEX, "female")
                .putExtra(ProfileSetupScreen.KEY_FB_PIC, "file://" + photo().getPath());
        // Continue succeeds at once because the name, birthday and gender all come from the
        // extras.
        Robolectric.buildActivity(ProfileSetupScreen.class, fromFacebook).setup().get().onClickContinue(null);
        assertEquals(SyncStatusScreen.class.getName(), nextActivity().getComponent().getClassName());
        assertFalse(api("api", "getprofile", "sessionid", PreferenceUtils.getFromPrefs("session-id", ""),
                "friend_username", number).getString("img").isEmpty());
    }

    /** Job 7: LoginScreen from SignupScreen's log-in link: "forgot PIN" sends the PIN again; number and PIN log in. */
    @Test
    public void loginFromSignupWithForgottenPin() throws Exception {
        String friend = newNumber();
        // The friend logs in and becomes a phone contact, so the later login can find them among
        // friends.
        loginAs(friend, "Ann");
        PhoneContacts.install().add("Ann", friend);
        String number = newNumber();
        api("api", "sendsms", "username", number);
        // The number is already verified, so signing in with it uses the log-in path and not
        // sign-up.
        api("api", "verifysms", "username", number, "pin", lastPin(number));
        SignupScreen signup = Robolectric.buildActivity(SignupScreen.class).setup().get();
        signup.onClickLogin(null);
        Intent toLogin = nextActivity();
        assertEquals(LoginScreen.class.getName(), toLogin.getComponent().getClassName());
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class, toLogin).setup().get();
        // Sign-up opens the login screen with both fields empty.
        assertEquals("", ((EditText) login.findViewById(R.id.id_login_et_username)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.id_login_et_password)).getText().toString());
        ((EditText) login.findViewById(R.id.id_login_et_username)).setText(number);
        login.onClickForgotPassword(null);
        // The "forgot PIN" request is the number's second SMS, after the one sent at sign-up.
        waitFor("second PIN SMS", () -> smsTo(number).length() == 2);
        ((EditText) login.findViewById(R.id.id_login_et_password)).setText(lastPin(number));
        login.onClickLogin(null);
        assertEquals(HomeScreen.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(PreferenceUtils.getBooleanFromPrefs("user-logged-in", false));
        assertEquals(number, PreferenceUtils.getFromPrefs("user-name", ""));
        // After the login, the contact sync marks the phone's app user as a friend.
        waitFor("the phone's app user among friends", () -> DBHelper.getInstance().isFriend(friend));
    }

    /** Job 44: a reply "User Session is not valid" clears the prefs and returns to SignupScreen. */
    @Test
    public void invalidSessionReturnsToSignup() throws Exception {
        loginAs(newNumber(), null);
        // Replaces the session with one the backend rejects, so the next request is refused as an
        // invalid session.
        PreferenceUtils.putInPrefs("session-id", "not-a-session");
        ProfileSetupScreen screen = Robolectric.buildActivity(ProfileSetupScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.id_reg_et_ProfileName)).setText("Grace");
        ((TextView) screen.findViewById(R.id.idtvBirthday)).setText("15-Mar");
        ((Spinner) screen.findViewById(R.id.idspGender)).setSelection(0);
        // Continue succeeds locally, because every field is filled, and fails at the backend.
        screen.onClickContinue(null);
        Intent next = nextActivity();
        assertEquals(SignupScreen.class.getName(), next.getComponent().getClassName());
        // The task is cleared, so Back cannot return to the screens of the old session.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(PreferenceUtils.getBooleanFromPrefs("user-logged-in", false));
        assertEquals("", PreferenceUtils.getFromPrefs("session-id", ""));

        loginAs(newNumber(), null);
        PreferenceUtils.putInPrefs("session-id", "not-a-session");
        // Starts the service by hand with an invalid session; its request should also lead back to
        // sign-up.
        Robolectric.buildService(FetchAdminMessages.class).create().startCommand(0, 1);
        assertEquals(SignupScreen.class.getName(), nextActivity().getComponent().getClassName());
    }

    private String routeFromSplash() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Advances the main looper by one second, so a delayed routing step on the splash screen
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The next started activity is taken as the route; if none was started, this fails with a
        // null pointer.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private Intent nextActivity() throws Exception {
        // Polls with peek so the activity is consumed only once it exists, because many screens
        // start it after a background reply.
        waitFor("a started activity", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static void pickCountry(SignupScreen signup, String dialCode) {
        Spinner countries = signup.findViewById(R.id.idspCountries);
        for (int i = 0; i < countries.getCount(); i++) {
            // Selects every country with a matching code, so the last match wins.
            if (((Country) countries.getItemAtPosition(i)).countryCode.equals(dialCode)) {
                countries.setSelection(i);
            }
        }
        // Runs the selection's callbacks, so the screen sees the picked country.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T startWithNumber(Class<T> screen, String number, boolean alreadyUser) {
        // Puts the number into the intent without its first two characters, with "1" as the
        // country code.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(PinCodeScreen.COUNTRY_CODE, "1")
                .putExtra(PinCodeScreen.USER_NUMBER, number.substring(2))
                .putExtra(PinCodeScreen.ALREADY_USER, alreadyUser);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void assertVerified(String number, String pin) throws Exception {
        // A verified PIN leads to initial setup.
        assertEquals(InitialSetupScreen.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(PreferenceUtils.getBooleanFromPrefs("user-logged-in", false));
        assertEquals(number, PreferenceUtils.getFromPrefs("user-name", ""));
        assertEquals(pin, PreferenceUtils.getFromPrefs("pin", ""));
        // Waits until exactly one wall row exists for the number, the welcome item; the cursor is
        // closed after each check.
        waitFor("welcome item on the wall", () -> {
            try (Cursor wall = DBHelper.getInstance().query("tb_mywall", null, "user_number=?", new String[]{number}, null)) {
                return wall.getCount() == 1;
            }
        });
    }

    /** A GSM SMS-DELIVER PDU (no SMSC address, 7-bit text) as the radio hands it to SMS_RECEIVED. */
    private static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Begins with 0x00 and 0x04, then the sender's digit count and 0x81.
        pdu.write(new byte[]{0x00, 0x04, (byte) sender.length(), (byte) 0x81}, 0, 4);
        // Packs the sender's digits two per byte, the first in the low half; an odd count is
        // padded with 0x0F, so "73322" becomes 0x37, 0x23 and 0xF2.
        for (int i = 0; i < sender.length(); i += 2) {
            int high = i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0x0F;
            pdu.write(high << 4 | (sender.charAt(i) - '0'));
        }
        // A fixed run of ten bytes, the last of which is the text length in characters.
        pdu.write(new byte[]{0x00, 0x00, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, (byte) text.length()}, 0, 10);
        int buffer = 0;
        int bits = 0;
        // Packs 7 bits per character, least significant bits first, and writes each full byte as
        // it fills: "hi" becomes 0xE8 and then 0x34.
        for (char c : text.toCharArray()) {
            buffer |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8) {
                pdu.write(buffer & 0xFF);
                buffer >>>= 8;
            }
        }
        // Writes the bits left over after the last full byte, if there are any.
        if (bits > 0) {
            pdu.write(buffer);
        }
        return pdu.toByteArray();
    }

    private static File photo() throws Exception {
        File file = File.createTempFile("photo", ".png");
        // A 64 by 48 RGB image with one red pixel at (10, 10), written as a PNG to a temporary
        // file.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xFF0000);
        ImageIO.write(image, "png", file);
        return file;
    }
}
