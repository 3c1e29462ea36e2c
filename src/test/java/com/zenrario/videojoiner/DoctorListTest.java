/*
 * Robolectric tests of the doctor list screen: listing asha's doctors from the stub server and
 * keeping them for offline use, adding a doctor by name, logging out, an expired session,
 * reloading, and storing the push token. Most tests start from loggedInList, which logs in and
 * waits until the visible rows match ASHAS. The rows helper reads only the RecyclerView's attached
 * children, after letting the main looper run. Failed requests are produced by pointing the
 * base_url system property at a closed port, or by restarting the stub server.
 */
package com.zenrario.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.activity.DoctorListActivity;
import com.zenrario.videojoiner.activity.LoginActivity;
import com.zenrario.videojoiner.activity.ThemeSelectActivity;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.utils.AppUtils;
import com.zenrario.videojoiner.utils.RequestCodes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.constants.ApiUrls;
import stub.server.StubServer;

/** Jobs 3 (doctor list), 4 (add by name), 5 (log out), 6 (reload) and 7 (push token). */
public class DoctorListTest extends AppTestBase {

    /**
     * Expected rows for asha; the " *" marks the visible WHD badge, which only the first doctor
     * has at first.
     */
    private static final List<String> ASHAS = Arrays.asList("Dr. Kavita Rao *", "Dr. Sameer Joshi");

    private DoctorListActivity open(Intent start) {
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(DoctorListActivity.class, start).setup().get();
    }

    private DoctorListActivity loggedInList() {
        DoctorListActivity list = open(login("asha", "asha@123"));
        waitFor("the list", () -> rows(list).equals(ASHAS));
        return list;
    }

    /** The rows as shown: name, then " *" where the WHD badge is visible. */
    private List<String> rows(DoctorListActivity list) {
        // Lets queued main-thread work run for 50 ms so the adapter's latest data is laid out
        // before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView rv = list.findViewById(R.id.list_doctors);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.txt_doctor_name)).getText()
                    + (row.findViewById(R.id.img_whd).getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return rows;
    }

    /** Clicks the button of the showing two-button dialog whose message is msg. */
    private void answerDialog(int msg, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asserts the dialog is showing and carries the expected message before clicking, so the
        // wrong dialog can't be answered.
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(msg), ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
        dialog.findViewById(button).performClick();
    }

    private void addByName(DoctorListActivity list, String name) {
        ((EditText) list.findViewById(R.id.et_doctor_name)).setText(name);
        list.findViewById(R.id.btn_next).performClick();
    }

    private ShadowActivity.IntentForResult waitForStart(Activity activity) {
        // Waits for a screen started for a result, then consumes it.
        waitFor("a started screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void listShowsTheServersDoctorsAndStoresThemForWhenTheServerIsDown() {
        loggedInList();
        // Login stores the doctor list, the upload token, the project id and four format flags.
        assertTrue(AppUtils.getDigiSynString(app(), "doctorData").contains("Sameer Joshi"));
        assertEquals("vimeo-bearer-asha", AppUtils.getDigiSynString(app(), RequestCodes.AUTH_TOKEN_KEY));
        assertEquals("7001", AppUtils.getDigiSynString(app(), RequestCodes.PROJECT_ID_KEY));
        assertTrue(AppUtils.getDigiSynBoolean(app(), "is_server_upload_video"));
        assertFalse(AppUtils.getDigiSynBoolean(app(), "is_compress_format"));
        assertTrue(AppUtils.getDigiSynBoolean(app(), "is_universal_format"));
        assertFalse(AppUtils.getDigiSynBoolean(app(), "is_universal_format_delete"));

        // With the server stopped, a list opened without a login intent must show the offline
        // toast and the stored rows.
        server.stop();
        DoctorListActivity offline = open(new Intent(app(), DoctorListActivity.class));
        waitFor("the offline toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(ASHAS, rows(offline));
    }

    @Test
    public void nextAddsTheTypedDoctorAndOpensItsThemes() {
        DoctorListActivity list = loggedInList();
        // Surrounding spaces are trimmed and "dr." becomes "Dr.", as the stored name shows. The
        // new doctor is the server's third and becomes the list's third row.
        addByName(list, " dr. Meera Nair ");
        ShadowActivity.IntentForResult theme = waitForStart(list);
        assertEquals(ThemeSelectActivity.class.getName(), theme.intent.getComponent().getClassName());
        assertEquals(RequestCodes.REQUEST_THEME_SELECT, theme.requestCode);
        DoctorData added = (DoctorData) theme.intent.getSerializableExtra("doctorData");
        assertEquals("Dr. Meera Nair", added.name);
        assertEquals(added.doctor_id, server.doctors("asha").get(2).doctor_id);
        assertEquals(Arrays.asList("Dr. Kavita Rao *", "Dr. Sameer Joshi", "Dr. Meera Nair"), rows(list));
        // The field is cleared after a successful add.
        assertEquals("", ((EditText) list.findViewById(R.id.et_doctor_name)).getText().toString());
    }

    @Test
    public void emptyNameWarnsAndAFailedAddOffersRetry() throws Exception {
        DoctorListActivity list = loggedInList();
        addByName(list, "  ");
        assertEquals(app().getString(R.string.val_doctor_name), ShadowToast.getTextOfLatestToast());

        String up = System.getProperty("base_url");
        // Binding port 0 and closing the socket leaves a port that refuses connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("base_url", "http://localhost:" + closed.getLocalPort() + "/");
        }
        addByName(list, "Neha Iyer");
        waitFor("the retry dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg) != null);
        // The failed add stored nothing on the server.
        assertEquals(2, server.doctors("asha").size());

        // The server is restored before OK, so the retried add succeeds.
        System.setProperty("base_url", up);
        answerDialog(R.string.msg_video_count_update_fail, R.id.tv_ok);
        assertEquals("Dr. Neha Iyer",
                ((DoctorData) waitForStart(list).intent.getSerializableExtra("doctorData")).name);
        assertEquals("Dr. Neha Iyer", server.doctors("asha").get(2).name);
    }

    @Test
    public void confirmedLogoutEndsTheSessionAndOpensLogin() {
        DoctorListActivity list = loggedInList();
        // The right-hand icon asks to log out; Cancel must leave the list in place and start
        // nothing.
        list.findViewById(R.id.iv_right).performClick();
        answerDialog(R.string.str_alert_logout, R.id.tv_cancel);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(list).peekNextStartedActivity());

        list.findViewById(R.id.iv_right).performClick();
        answerDialog(R.string.str_alert_logout, R.id.tv_ok);
        assertEquals(LoginActivity.class.getName(), waitForStart(list).intent.getComponent().getClassName());
        // Confirming ends the session on the server, clears the login data and resets the login
        // flag.
        assertFalse(server.loggedIn("asha"));
        assertNull(AppUtils.getLoginData(app()));
        assertFalse(AppUtils.getDigiSynBoolean(app(), "isLogin"));
    }

    @Test
    public void anExpiredSessionLogsOutLocally() throws Exception {
        Intent start = login("asha", "asha@123");
        server.stop(); // a restarted server knows no session: it answers statuscode 8
        // A new stub server on a new port uses the same data but has none of the old sessions.
        server = new StubServer(new File("stubs/data"), ApiUrls.getRequestToken());
        System.setProperty("base_url", "http://localhost:" + server.start(0) + "/");

        DoctorListActivity list = open(start);
        assertEquals(LoginActivity.class.getName(), waitForStart(list).intent.getComponent().getClassName());
        // The session-expired reply leads to this toast, the login screen and cleared login data.
        assertEquals("Your session has expired, please log in again", ShadowToast.getTextOfLatestToast());
        assertNull(AppUtils.getLoginData(app()));
        assertFalse(AppUtils.getDigiSynBoolean(app(), "isLogin"));
    }

    @Test
    public void uploadBroadcastAndThemeResultReloadTheList() {
        DoctorListActivity list = loggedInList();
        // Changes the stub data directly; only a reload can show the new badge.
        server.doctors("asha").get(1).is_whd_video = 1; // as an upload to the server does
        // The broadcast alone must make the list fetch again.
        app().sendBroadcast(new Intent("UPDATE_RESPONSE_DATA"));
        waitFor("the broadcast reload", () -> rows(list).get(1).equals("Dr. Sameer Joshi *"));

        ((RecyclerView) list.findViewById(R.id.list_doctors)).getChildAt(0)
                .findViewById(R.id.lay_doctor_name).performClick();
        ShadowActivity.IntentForResult theme = waitForStart(list);
        assertEquals("Dr. Kavita Rao", ((DoctorData) theme.intent.getSerializableExtra("doctorData")).name);
        // Renamed before the result arrives, so only a reload triggered by RESULT_OK can show the
        // new name.
        server.doctors("asha").get(0).name = "Dr. Kavita Rao Shah";
        shadowOf(list).receiveResult(theme.intent, Activity.RESULT_OK, null);
        waitFor("the result reload", () -> rows(list).get(0).equals("Dr. Kavita Rao Shah *"));
    }

    @Test
    public void storesThePushTokenOnlyWhenNoneIsStored() {
        Intent start = login("asha", "asha@123");
        open(start);
        // The token the Firebase instance reports; the first open must store it under the
        // push-token key.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        waitFor("the token", () -> token.equals(AppUtils.getPackageString(app(), RequestCodes.fcmTokenKey, "")));

        // With a token already stored, opening the list again must leave it unchanged.
        AppUtils.savePackageString(app(), RequestCodes.fcmTokenKey, "kept");
        open(start);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("kept", AppUtils.getPackageString(app(), RequestCodes.fcmTokenKey, ""));
    }
}
