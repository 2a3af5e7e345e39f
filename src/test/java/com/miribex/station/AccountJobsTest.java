/*
 * Drives the app end to end through AppRunner against the local test server: Weibo and QQ sign-in,
 * the registration profile, a later profile edit, the daily question of each type, and the return
 * to login when the token expires. Each test starts from the server's reset state. It works the
 * screens by clicking views and stepping the looper until the expected activity is on top. It then
 * checks both the phone's AccountPreference and what the server recorded, read through Session's
 * own sign-in for the same identity. The system properties a test sets are cleared in clear(),
 * after settle() has let requests still under way answer.
 */
package com.miribex.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miribex.station.activity.AnswerQuestionActivity;
import com.miribex.station.activity.InterlocutionActivity;
import com.miribex.station.activity.LoginActivity;
import com.miribex.station.activity.NavigationActivity;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.account.StationMyInfoEdit;

import eu.janmuller.android.simplecropimage.CropImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Weibo and QQ login, registration and profile edit, the daily question, expiry. */
@RunWith(StationTestRunner.class)
public class AccountJobsTest {

    /**
     * JUnit builds a new test instance for every test, so each test gets its own runner, and the
     * activity stack and the external intents never carry over.
     */
    private final AppRunner runner = new AppRunner();

    @Before
    public void server() {
        // Runs before every test so that each one starts from the server's empty state.
        AppRunner.startServer();
    }

    @After
    public void clear() {
        // Settles before the properties are cleared, so requests still under way answer under the
        // settings they were sent with.
        runner.settle();
        System.clearProperty("stub.signin.result");
        System.clearProperty("stub.client.key");
        System.clearProperty("stub.token.ttl");
    }

    @Test
    public void weiboLoginStoresTheNewUserAndOpensRegistration() throws Exception {
        LoginActivity login = loginScreen();
        View weibo = login.findViewById(R.id.im_weibo_login);
        AccountPreference pref = new AccountPreference(login);
        // a cancelled sign-in, a failed one and one the server refuses: the button works again
        for (String outcome : new String[] { "cancel", "error", "refused" }) {
            // Only the refusal is steered through the client key; cancel and error are steered
            // through the sign-in result.
            System.setProperty(outcome.equals("refused") ? "stub.client.key" : "stub.signin.result", outcome);
            int toasts = ShadowToast.shownToastCount();
            weibo.performClick();
            runner.step();
            if (outcome.equals("refused")) {
                // A refusal arrives with the server's answer, so its toast can come later than one
                // step; the wait compares against the count taken before the tap.
                runner.runUntil(() -> ShadowToast.shownToastCount() > toasts, 10000);
            }
            assertTrue(outcome, runner.current() == login && weibo.isEnabled() && weibo.isClickable());
            assertNull(pref.getToken());
            // Called here between outcomes to settle the requests and clear the property; the 2000
            // ms run then carries the next tap past the 1980 ms window in which the login buttons
            // ignore taps.
            clear();
            runner.runFor(2000);
        }

        // With the properties cleared the sign-in succeeds, and the new user lands on the edit
        // screen rather than the main screen.
        assertTrue(Session.signIn(runner, "alice") instanceof StationMyInfoEdit);
        assertTrue(pref.getTokenExpires() > Utils.getTimestamp());
        // The id the server gives a separate sign-in for the same identity must match the one
        // stored on the phone.
        assertEquals(Session.otherUser("alice").signIn().id(), pref.getUserID());
        assertFalse(pref.isRegCompleted());
        // Login type 1 marks Weibo; the QQ test expects 0.
        assertEquals(1, pref.getLoginType());
    }

    @Test
    public void qqLoginStoresTheUser() throws Exception {
        LoginActivity login = loginScreen();
        View qq = login.findViewById(R.id.im_qq_login);
        // No toast wait is needed here, because cancel and error are checked after a single step,
        // and no dialog may be left showing.
        for (String outcome : new String[] { "cancel", "error" }) {
            System.setProperty("stub.signin.result", outcome);
            qq.performClick();
            runner.step();
            assertTrue(runner.current() == login && qq.isEnabled() && qq.isClickable());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // Clears the outcome property so that the third tap signs in normally.
        clear();
        qq.performClick();
        StationMyInfoEdit edit = runner.waitFor(StationMyInfoEdit.class);
        AccountPreference pref = new AccountPreference(edit);
        assertEquals("qq_1", new JSONObject(pref.getUserDetail()).getString("username"));
        assertEquals(0, pref.getLoginType());
        // The share label follows the login type and must read the QQ string.
        assertEquals(edit.getString(R.string.qqsha), ((TextView) edit.findViewById(R.id.tv_share_type)).getText());
    }

    @Test
    public void albumAvatarReachesAnEditScreenBuiltAnew() {
        StationMyInfoEdit edit = (StationMyInfoEdit) Session.signIn(runner, "carol");
        edit.findViewById(R.id.ivEdit).performClick();
        shadowOf(edit.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.camera_album_pw_album_btn).performClick();
        runner.step();
        // The album pick resolves to no component of the app, so step() kept it in external; the
        // last entry is the one just sent.
        Intent pick = runner.external.get(runner.external.size() - 1);
        // the system drops the app while the album is open; the picture comes to a new screen
        StationMyInfoEdit again = Robolectric.buildActivity(StationMyInfoEdit.class, edit.getIntent()).setup().get();
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(edit.getCacheDir(), "picked.jpg"))));
        assertEquals(CropImage.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationSendsTheProfile() throws Exception {
        StationMyInfoEdit edit = (StationMyInfoEdit) Session.signIn(runner, "carol");
        // a missing field: its message, nothing sent
        int dialogs = ShadowDialog.getShownDialogs().size();
        edit.findViewById(R.id.ivMyInfoEditOk).performClick();
        assertEquals(edit.getString(R.string.nakenamenull), ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        runner.runFor(2000); // OK ignores taps within 1980 ms of the last one

        // nickname rule: 2 to 15 characters (the field takes 15 at most), or the dialog stays
        edit.findViewById(R.id.llNickName).performClick();
        Dialog nick = ShadowDialog.getLatestDialog();
        ((EditText) nick.findViewById(R.id.etNakeName)).setText("c");
        nick.findViewById(R.id.ivMyInfoMyBack).performClick();
        assertTrue(nick.isShowing());
        assertEquals(edit.getString(R.string.namemore), ShadowToast.getTextOfLatestToast());
        ((EditText) nick.findViewById(R.id.etNakeName)).setText("carol");
        nick.findViewById(R.id.ivMyInfoMyBack).performClick();
        runner.step();
        assertEquals("carol", ((TextView) edit.findViewById(R.id.tvNickName)).getText().toString());
        // signature: the counter shows what is left of 60
        edit.findViewById(R.id.llSignatrue).performClick();
        Dialog sign = ShadowDialog.getLatestDialog();
        ((EditText) sign.findViewById(R.id.etQianMing)).setText("twelve chars");
        // "twelve chars" has 12 characters, so the counter reads 60 - 12 = 48.
        assertEquals("48", ((TextView) sign.findViewById(R.id.tvCount)).getText().toString());
        sign.dismiss();

        // city from the asset list, then an avatar from the album, cropped
        edit.findViewById(R.id.llLocation).performClick();
        Session.pickFromLatestList(runner, 1);
        edit.findViewById(R.id.ivEdit).performClick();
        shadowOf(edit.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.camera_album_pw_album_btn).performClick();
        runner.step();
        // As above, the last external intent is the album pick.
        Intent pick = runner.external.get(runner.external.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(edit.getCacheDir(), "holiday.jpg");
        // A real 300 by 200 JPEG is written to the cache dir because the result hands the app a
        // file uri that it reads.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers the pick as the album app would; the step that follows lets the app handle it.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        runner.step();

        Session.register(runner, edit, "carol");
        // After registering, the app moves on to the daily question screen, and the wait checks
        // for it.
        runner.waitFor(InterlocutionActivity.class);
        JSONObject user = new JSONObject(new AccountPreference(edit).getUserDetail());
        // All the fields are joined with '|' so that one failed assertion shows every stored value
        // at once.
        assertEquals("carol|male|1990-05-20|每天坐地铁|36|2005|2001|true",
                user.getString("screen_name") + "|" + user.getString("sex") + "|" + user.getString("birthday") + "|"
                        + user.getString("signature") + "|" + user.getInt("city") + "|" + user.getInt("home_station")
                        + "|" + user.getInt("work_station") + "|" + user.getBoolean("reg_completed"));
        // The avatar address comes from the server and must be https.
        assertTrue(user.getString("avatar_small").startsWith("https://"));
    }

    @Test
    public void profileEditReturnsToTheProfile() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "alice");
        // The sliding menu is reached through the activity's static sm field.
        StationMainActivity.sm.showMenu();
        main.findViewById(R.id.lv_account).performClick();
        runner.step();
        main.findViewById(R.id.ivMyInfoEdit).performClick();
        StationMyInfoEdit edit = runner.waitFor(StationMyInfoEdit.class);
        edit.findViewById(R.id.llSignatrue).performClick();
        Dialog sign = ShadowDialog.getLatestDialog();
        ((EditText) sign.findViewById(R.id.etQianMing)).setText("换了新签名");
        sign.findViewById(R.id.ivMyInfoMyBack).performClick();
        edit.findViewById(R.id.ivMyInfoEditOk).performClick();
        // OK on an edit opened from the profile leads back to the main screen, and the profile
        // fragment must still be the one shown.
        runner.waitFor(StationMainActivity.class);
        assertTrue(main.getCurrentFragment() instanceof StationMyInfo);
        assertEquals("换了新签名", new AccountPreference(main).getSignature());
    }

    @Test
    public void dailyTextQuestionIsAnsweredOncePerDay() throws Exception {
        InterlocutionActivity ask = dailyQuestion("dora", 1);
        ((EditText) ask.findViewById(R.id.edit_interlocution_content)).setText("有人在拉小提琴");
        ask.findViewById(R.id.btn_enter_station).performClick();
        runner.waitFor(StationMainActivity.class);
        assertEquals("有人在拉小提琴", answers("dora"));

        // shown already since the last 04:00: the next start goes straight on
        int n = runner.opened.size();
        runner.launch();
        // Waits until that question screen has been destroyed, since the question was already
        // shown this period.
        runner.runUntil(() -> runner.opened.size() > n + 1 && runner.opened.get(n + 1).isDestroyed(), 10000);
        InterlocutionActivity again = (InterlocutionActivity) runner.opened.get(n + 1);
        assertTrue(runner.current() instanceof StationMainActivity);
        // An empty title shows that the screen closed before any question was loaded.
        assertEquals("", ((TextView) again.findViewById(R.id.tv_interlocution_title)).getText().toString());
    }

    @Test
    public void dailyWordQuestionSendsTheChosenWord() throws Exception {
        InterlocutionActivity ask = dailyQuestion("emma", 2);
        ask.findViewById(R.id.btn_enter_station).performClick();
        // With no word chosen, the button only shows the answer_question toast and sends nothing.
        assertEquals(ask.getString(R.string.answer_question), ShadowToast.getTextOfLatestToast());
        ((android.widget.ListView) ask.findViewById(R.id.listview_interlocution_content)).performItemClick(null, 1, 1);
        ask.findViewById(R.id.btn_enter_station).performClick();
        runner.waitFor(StationMainActivity.class);
        assertEquals("半小时到一小时", answers("emma"));
    }

    @Test
    public void dailyImageQuestionSendsTheTappedImage() throws Exception {
        InterlocutionActivity ask = dailyQuestion("fred", 3);
        ((android.widget.GridView) ask.findViewById(R.id.gview_interlocution_content)).performItemClick(null, 2, 2);
        runner.waitFor(StationMainActivity.class);
        assertEquals("豆浆油条", answers("fred"));
    }

    @Test
    public void answerQuestionSkipsAndAnswers() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "gina");
        main.startActivity(new Intent(main, AnswerQuestionActivity.class));
        AnswerQuestionActivity answer = runner.waitFor(AnswerQuestionActivity.class);
        TextView title = answer.findViewById(R.id.tv_interlocution_title);
        // The first question loads from the server, so the test waits until its title is set.
        runner.runUntil(() -> title.getText().length() > 0, 10000);
        String first = title.getText().toString();
        answer.findViewById(R.id.btn_skip).performClick();
        runner.runUntil(() -> !title.getText().toString().equals(first), 10000);
        // Reads what the server now gives as this user's current question, to confirm that the
        // skip moved to it.
        JSONObject next = question(Session.otherUser("gina").signIn());
        assertEquals(next.getString("question"), title.getText().toString());

        EditText text = answer.findViewById(R.id.edit_interlocution_content);
        android.widget.ListView words = answer.findViewById(R.id.listview_interlocution_content);
        // The answer fits the question type: 1 takes typed text, 2 a chosen word and 3 an image
        // tap that submits by itself, so only types other than 3 press the submit button.
        if (next.getInt("type") == 1) {
            text.setText("还不错");
        } else if (next.getInt("type") == 2) {
            words.performItemClick(null, 0, 0);
        }
        if (next.getInt("type") == 3) {
            ((android.widget.GridView) answer.findViewById(R.id.gview_interlocution_content))
                    .performItemClick(null, 0, 0);
        } else {
            answer.findViewById(R.id.btn_summit).performClick();
        }
        // A sent answer closes the screen, which leaves the main screen on top.
        runner.runUntil(() -> answer.isDestroyed(), 10000);
        assertTrue(runner.current() instanceof StationMainActivity);
        assertFalse(answers("gina").isEmpty());
    }

    @Test
    public void expiredSessionLogsOut() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "hank");
        // From here on the token lifetime property is 0; the 1100 ms run lets more than a second
        // pass before the refresh taps.
        System.setProperty("stub.token.ttl", "0");
        runner.runFor(1100);
        StationMainActivity.sm.showMenu();
        // tick counts the runUntil polls, so a refresh tap goes out on polls 0, 25, 50 and so on
        // until the login screen is on top.
        int[] tick = {0};
        runner.runUntil(() -> {
            if (tick[0]++ % 25 == 0) { // again while an earlier refresh is still under way
                main.findViewById(R.id.im_refresh).performClick();
            }
            return runner.current() instanceof LoginActivity;
        }, 15000);
        // The expiry must have shown the login_timeout_alert toast and removed the stored token.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.login_timeout_alert)));
        assertNull(new AccountPreference(main).getToken());
        // Half a second later the login screen must still be on top.
        runner.runFor(500);
        assertTrue(runner.current() instanceof LoginActivity);
    }

    private LoginActivity loginScreen() {
        // Starts from the launcher and taps through the navigation screen to reach the login
        // screen.
        runner.launch();
        runner.waitFor(NavigationActivity.class).findViewById(R.id.navigation_enter).performClick();
        return runner.waitFor(LoginActivity.class);
    }

    /**
     * Registers the user on the server, passes its questions there (as on another phone) until
     * the day's one is a mandatory one of this type, then signs in and waits for it on screen.
     */
    private InterlocutionActivity dailyQuestion(String identity, int type) throws Exception {
        Session.OtherUser user = Session.otherUser(identity).register();
        // Each ignore makes the server move on to another question; the loop stops at the first
        // one that has the wanted type and is mandatory.
        for (JSONObject q = question(user); q.getInt("type") != type || !q.getBoolean("mandatory"); q = question(user)) {
            user.call("/question/ignore", "token", user.token(), "question_id", q.getString("id"));
        }
        // Signing this identity in on the phone opens the question screen, whose title fills in
        // once the question loads.
        InterlocutionActivity ask = (InterlocutionActivity) Session.signIn(runner, identity);
        TextView title = ask.findViewById(R.id.tv_interlocution_title);
        runner.runUntil(() -> title.getText().length() > 0, 10000);
        return ask;
    }

    private static JSONObject question(Session.OtherUser user) throws Exception {
        // Unwraps the "question" object from the /question/get response.
        return ((JSONObject) user.call("/question/get", "token", user.token())).getJSONObject("question");
    }

    /** The contents of the user's answers, as the server keeps them. */
    private static String answers(String identity) throws Exception {
        // Signs in on the server side to get a token that can read the posts.
        Session.OtherUser user = Session.otherUser(identity).signIn();
        JSONArray posts = (JSONArray) user.call("/post/userqa", "token", user.token(), "user_id",
                String.valueOf(user.id()), "offset", "0", "limit", "20");
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < posts.length(); i++) {
            // Contents are joined with commas, so a single answer gives just its content, which is
            // what the tests compare against.
            all.append(i > 0 ? "," : "").append(posts.getJSONObject(i).getString("content"));
        }
        return all.toString();
    }
}
