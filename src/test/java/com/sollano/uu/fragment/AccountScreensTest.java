/*
 * Tests of the account flows as the app opens them: the login, register and forgot-password forms
 * in UserActivity, the My tab in MainActivity, and logout in SettingActivity, all against the stub
 * server. Each test creates a server-side user with newUser, then either stores it locally to
 * start signed in or leaves the store empty. Forms are driven by typing and tapping, and the
 * results are checked through toasts, dialogs, the local user store and direct server calls.
 * Failures are forced by going offline around one request; the dialog's retry or confirm button
 * then repeats it once online.
 */
package com.sollano.uu.fragment;

import static com.sollano.StubServerSupport.call;
import static com.sollano.StubServerSupport.recorded;
import static com.sollano.StubServerSupport.waitFor;
import static com.sollano.uu.ScreenSupport.assertStarted;
import static com.sollano.uu.ScreenSupport.newUser;
import static com.sollano.uu.ScreenSupport.nextStarted;
import static com.sollano.uu.ScreenSupport.offline;
import static com.sollano.uu.ScreenSupport.online;
import static com.sollano.uu.ScreenSupport.openMyTab;
import static com.sollano.uu.ScreenSupport.tap;
import static com.sollano.uu.ScreenSupport.tapButton;
import static com.sollano.uu.ScreenSupport.text;
import static com.sollano.uu.ScreenSupport.toast;
import static com.sollano.uu.ScreenSupport.type;
import static com.sollano.uu.ScreenSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.sollano.StubServerSupport;
import com.sollano.basetools.db.UserInfoResponse;
import com.sollano.retrofitutils.api.LogoutApi;
import com.sollano.retrofitutils.api.UserVerifyApi;
import com.sollano.retrofitutils.response.LogoutResponse;
import com.sollano.uu.AppStartTest;
import com.sollano.uu.DownloadDetailActivity;
import com.sollano.uu.FavoriteActivity;
import com.sollano.uu.FeedbackActivity;
import com.sollano.uu.HistoryActivity;
import com.sollano.uu.MainActivity;
import com.sollano.uu.R;
import com.sollano.uu.SettingActivity;
import com.sollano.uu.UserActivity;
import com.sollano.uu.db.UserDBManager;
import com.sollano.uu.tools.Constants;
import com.sollano.uu.widget.ToolbarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Login, register, forgot password, the My tab and logout, from the screens the app opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AccountScreensTest {
    /**
     * Used both to create users and to type into the forms; the short "short" fails the password
     * check, this one passes.
     */
    private static final String PASSWORD = "secret123";

    @Before
    public void setUp() {
        // No user is stored here, so each test starts signed out unless it inserts one.
        StubServerSupport.setUp();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** UserActivity as MyFragment starts it for a login. */
    private static UserActivity loginScreen(int afterLogin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)
                .putExtra(Constants.INSTANCE.getINTENT_KEY_TO_USER(), Constants.INSTANCE.getUSER_TPYE_LOGIN())
                .putExtra(Constants.INSTANCE.getINTENT_KEY_TO_AFTER_LOGIN(), afterLogin);
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    private static String title(Activity activity) {
        // The toolbar title shows which form is current, so it is used to check form switches.
        return ((ToolbarView) activity.findViewById(R.id.userToolbar)).getTitle();
    }

    private static void idle() {
        // Runs pending main-looper work, so a form switch has finished before its title or fields
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginFromMyTabChecksTheFieldsThenSignsInAndOpensHistory() {
        String name = newUser(PASSWORD).userName;
        MainActivity main = AppStartTest.launch();
        View my = openMyTab(main).getView();
        assertEquals(string(R.string.my_tv_login), text(my, R.id.tv_username));
        assertEquals(View.VISIBLE, my.findViewById(R.id.tv_login_tag).getVisibility());

        // Signed out, the history row does not open history. It shows a toast and starts login
        // with LOGIN_AFTER_TO_HISTORY as the target.
        tap(my, R.id.view_history);
        assertEquals(string(R.string.history_login), toast());
        Intent toLogin = nextStarted();
        assertEquals(UserActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals(Constants.INSTANCE.getLOGIN_AFTER_TO_HISTORY(), toLogin.getIntExtra(Constants.INSTANCE.getINTENT_KEY_TO_AFTER_LOGIN(), -1));

        // Built from the intent the tab started, so it carries the history target.
        UserActivity login = Robolectric.buildActivity(UserActivity.class, toLogin).setup().get();
        View form = login.findViewById(R.id.fragmentLayout);
        assertEquals(string(R.string.login), title(login));
        // Checks come in order: empty name, then a name that is not an email, then a password that
        // is too short. Each shows its own toast.
        tap(form, R.id.btnLogin);
        assertEquals(string(R.string.username_no_null), toast());
        type(form, R.id.etUserName, "not-an-email");
        type(form, R.id.etPwd, PASSWORD);
        tap(form, R.id.btnLogin);
        assertEquals(string(R.string.username_format_error), toast());
        type(form, R.id.etUserName, name);
        type(form, R.id.etPwd, "short");
        tap(form, R.id.btnLogin);
        assertEquals(string(R.string.pwd_format_error), toast());

        // The form is valid but the password is wrong. The server refuses, a dialog shows, and
        // cancelling leaves the user store empty.
        type(form, R.id.etPwd, "wrong1234");
        tap(form, R.id.btnLogin);
        tapButton(waitForDialog(string(R.string.error_login_u_p)), string(R.string.btn_cancel));
        assertNull(UserDBManager.query());

        type(form, R.id.etPwd, PASSWORD);
        tap(form, R.id.btnLogin);
        // On success the screen finishes, stores the user and, because the target was history,
        // starts HistoryActivity.
        waitFor(login::isFinishing);
        assertEquals(string(R.string.login_success), toast());
        assertEquals(name, UserDBManager.query().userName);
        assertStarted(HistoryActivity.class);

        // Delivering the login request's result to MainActivity, even as cancelled, makes the My
        // tab reread the store and show the name in place of the login tag.
        shadowOf(main).receiveResult(toLogin, Activity.RESULT_CANCELED, null);
        assertEquals(name, text(my, R.id.tv_username));
        assertEquals(View.GONE, my.findViewById(R.id.tv_login_tag).getVisibility());
    }

    @Test
    public void loginForAVideoOrNothingJustGoesBackAndAFailedRequestOffersARetry() {
        String name = newUser(PASSWORD).userName;
        // With the video-detail target, a successful login only finishes the screen; nextStarted
        // below is null.
        UserActivity login = loginScreen(Constants.INSTANCE.getLOGIN_AFTER_TO_VIDEODETAIL());
        View form = login.findViewById(R.id.fragmentLayout);
        type(form, R.id.etUserName, name);
        type(form, R.id.etPwd, PASSWORD);
        // Offline for the login request, so the error_login dialog appears. Its retry button signs
        // in once online.
        offline();
        tap(form, R.id.btnLogin);
        Dialog failed = waitForDialog(string(R.string.error_login));
        online();
        tapButton(failed, string(R.string.btn_try));
        waitFor(login::isFinishing);
        assertEquals(name, UserDBManager.query().userName);
        assertNull(nextStarted());

        // recreated, the login screen keeps its one form
        UserActivity again = Robolectric.buildActivity(UserActivity.class, login.getIntent()).setup().recreate().get();
        // After recreation the fragment manager still holds a single form instead of adding a
        // second one.
        assertEquals(1, again.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void registerShowsThePasswordOnFirstTapCreatesTheUserAndRefusesATakenName() {
        UserActivity user = loginScreen(Constants.INSTANCE.getLOGIN_AFTER_TO_NOTIONG());
        View form = user.findViewById(R.id.fragmentLayout);
        // The register button switches this screen to the register form, shown by the new title.
        tap(form, R.id.btnRegister);
        idle();
        assertEquals(string(R.string.register), title(user));
        EditText password = form.findViewById(R.id.etPwd);
        // The password starts hidden, and each tap on btnShowPwd toggles between shown and hidden.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        tap(form, R.id.btnShowPwd);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        tap(form, R.id.btnShowPwd);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        tap(form, R.id.btnLogin);
        assertEquals(string(R.string.username_no_null), toast());
        // nanoTime makes the name differ on every run, so it is not one already registered.
        String name = "r" + System.nanoTime() + "@mail.example";
        type(form, R.id.etUserName, name);
        type(form, R.id.etPwd, PASSWORD);
        offline();
        tap(form, R.id.btnLogin);
        Dialog failed = waitForDialog(string(R.string.error_register));
        online();
        tapButton(failed, string(R.string.btn_try));
        waitFor(user::isFinishing);
        assertEquals(string(R.string.register_success), toast());
        // Registration finishes with RESULT_CODE_REGISTER, stores the new user, and the server
        // accepts its token with status "1".
        assertEquals(Constants.INSTANCE.getRESULT_CODE_REGISTER(), shadowOf(user).getResultCode());
        UserInfoResponse stored = UserDBManager.query();
        assertEquals(name, stored.userName);
        assertEquals("1", call(UserInfoResponse.class, l -> UserVerifyApi.INSTANCE.doHttpVerifyUser(stored.token, l)).status);

        // Registering the same name again gives the register_double toast. The screen stays open
        // and its button is clickable for another try.
        UserActivity again = loginScreen(Constants.INSTANCE.getLOGIN_AFTER_TO_NOTIONG());
        View second = again.findViewById(R.id.fragmentLayout);
        tap(second, R.id.btnRegister);
        idle();
        type(second, R.id.etUserName, name);
        type(second, R.id.etPwd, "another123");
        tap(second, R.id.btnLogin);
        waitFor(() -> string(R.string.register_double).equals(toast()));
        assertFalse(again.isFinishing());
        assertTrue(second.findViewById(R.id.btnLogin).isClickable());
    }

    @Test
    public void forgotPasswordChecksTheEmailAndSendsTheMailOnlyToAKnownUser() {
        String name = newUser(PASSWORD).userName;
        UserActivity user = loginScreen(Constants.INSTANCE.getLOGIN_AFTER_TO_NOTIONG());
        View form = user.findViewById(R.id.fragmentLayout);
        // The forgot-password button switches the form; the same btnLogin then submits it.
        tap(form, R.id.btnFindPwd);
        idle();
        assertEquals(string(R.string.forgot_pwd), title(user));
        tap(form, R.id.btnLogin);
        assertEquals(string(R.string.username_no_null), toast());
        // "a@b" is rejected as malformed before any mail is sent.
        type(form, R.id.etUserName, "a@b");
        tap(form, R.id.btnLogin);
        assertEquals(string(R.string.username_format_error), toast());

        // A well-formed address with no account gives the error_forgot dialog.
        type(form, R.id.etUserName, "nobody" + System.nanoTime() + "@mail.example");
        tap(form, R.id.btnLogin);
        tapButton(waitForDialog(string(R.string.error_forgot)), string(R.string.btn_cancel));
        // Spaces around a known name still succeed, and the stub records exactly one reset mail,
        // addressed to the bare name.
        type(form, R.id.etUserName, " " + name + " ");
        tap(form, R.id.btnLogin);
        waitFor(() -> string(R.string.forgot_pwd_success).equals(toast()));
        assertEquals(1, recorded("/app/member/doRetrievePasswordOne.do", "password reset mail to " + name));

        // Back from the forgot form returns to the login form instead of closing the screen.
        user.onBackPressed();
        idle();
        assertEquals(string(R.string.login), title(user));
    }

    @Test
    public void myTabVerifiesTheStoredUserOpensEachRowAndSendsAnExpiredTokenToLogin() {
        UserInfoResponse user = newUser(PASSWORD);
        UserDBManager.insert(user);
        MainActivity main = AppStartTest.launch();
        // Offline while the My tab checks the stored user, so its failure dialog appears; the
        // retry button, pressed once online, completes the check.
        offline();
        View my = openMyTab(main).getView();
        Dialog failed = waitForDialog(string(R.string.verify_user_success));
        online();
        tapButton(failed, string(R.string.btn_try));
        waitFor(() -> user.userName.equals(text(my, R.id.tv_username)));
        assertEquals(View.GONE, my.findViewById(R.id.tv_login_tag).getVisibility());
        // newUser gives a user without VIP, so the VIP date stays hidden and the stored flag is 0
        // after the check.
        assertEquals(View.GONE, my.findViewById(R.id.tv_vip_date).getVisibility());
        assertEquals(0, UserDBManager.query().isVip);

        // Parallel arrays: tapping rows[i] must start screens[i].
        int[] rows = {R.id.view_setting, R.id.view_history, R.id.view_favorite, R.id.view_feedback, R.id.view_dl};
        Class<?>[] screens = {SettingActivity.class, HistoryActivity.class, FavoriteActivity.class, FeedbackActivity.class,
                DownloadDetailActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tap(my, rows[i]);
            assertStarted(screens[i]);
        }

        // Logging out on the server makes the stored token stale. A new launch then shows the
        // token_out_time toast, clears the name and starts login with no after-login target.
        assertEquals("1", call(LogoutResponse.class, l -> LogoutApi.INSTANCE.doHttpLogout(user.token, l)).getStatus());
        View again = openMyTab(AppStartTest.launch()).getView();
        waitFor(() -> string(R.string.token_out_time).equals(toast()));
        assertEquals(string(R.string.my_tv_login), text(again, R.id.tv_username));
        Intent toLogin = nextStarted();
        assertEquals(UserActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals(Constants.INSTANCE.getLOGIN_AFTER_TO_NOTIONG(), toLogin.getIntExtra(Constants.INSTANCE.getINTENT_KEY_TO_AFTER_LOGIN(), -1));
    }

    @Test
    public void logoutAsksFirstThenSignsOutOnTheServerAndHereAfterAFailedTry() {
        UserInfoResponse user = newUser(PASSWORD);
        UserDBManager.insert(user);
        // With a user stored, the settings page shows the logout button.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View page = settings.findViewById(R.id.settingFragmentLayout);
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnLogout).getVisibility());

        // The first tap only asks. Cancel keeps the stored token unchanged.
        tap(page, R.id.btnLogout);
        Dialog ask = waitForDialog(string(R.string.logout_faild));
        tapButton(ask, string(R.string.btn_cancel));
        assertEquals(user.token, UserDBManager.query().token);

        offline();
        tap(page, R.id.btnLogout);
        // A second tap shows the same ask dialog again.
        assertTrue(ask.isShowing());
        tapButton(ask, string(R.string.btn_confirm));
        // Offline, the confirmed logout fails. Confirming the failure dialog once online repeats
        // it, and then the button hides, the store empties and the server reports status "2" for
        // the old token.
        Dialog failed = waitForDialog(string(R.string.service_faild));
        online();
        tapButton(failed, string(R.string.btn_confirm));
        waitFor(() -> string(R.string.logout_success).equals(toast()));
        assertEquals(View.GONE, page.findViewById(R.id.btnLogout).getVisibility());
        assertNull(UserDBManager.query());
        assertEquals("2", call(UserInfoResponse.class, l -> UserVerifyApi.INSTANCE.doHttpVerifyUser(user.token, l)).status);
    }
}
