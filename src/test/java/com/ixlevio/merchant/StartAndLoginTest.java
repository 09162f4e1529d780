/*
 * Drives the start and login screens under Robolectric against the back end held in `backend`. The
 * version check either goes straight to login or raises an update dialog. That dialog's two
 * buttons lead either to login or to an install intent for the downloaded package. A login per
 * user level must open that level's home and keep the phone and password for the next login
 * screen. The tests change the back end's store beforehand or read its logged request parameters
 * afterwards.
 */
package com.ixlevio.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.ixlevio.merchant.activity.DealerHomeActivity;
import com.ixlevio.merchant.activity.DistributorHomeActivity;
import com.ixlevio.merchant.activity.LoginActivity;
import com.ixlevio.merchant.activity.StartActivity;
import com.ixlevio.merchant.util.MD5;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartAndLoginTest extends AppTest {

    @Test
    public void sameVersionOpensLogin() {
        StartActivity start = open(StartActivity.class);
        started(start, LoginActivity.class);
        System.out.println("StartActivity landed on LoginActivity");
        // The GetVersion parameters are read back from the back end's request log, which keeps the
        // latest call under each method name.
        assertEquals("1", backend.lastRequest("GetVersion").get("strSoftwareType"));
    }

    @Test
    public void newerVersionOffersTheUpdate() throws Exception {
        // Raising the version in the store that GetVersion answers with is what makes the start
        // screen show the dialog waited for below.
        backend.store().getJSONObject("version").put("UpdateSoftwareVersion", 2);
        StartActivity later = open(StartActivity.class);
        waitFor("update notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        started(later, LoginActivity.class);

        // Without the reset, the second wait would pass at once on the dialog already dismissed
        // above instead of the new activity's own.
        ShadowAlertDialog.reset();
        StartActivity update = open(StartActivity.class);
        waitFor("update notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = started(update, null);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // 64 × 1024 is the size of the package the back end serves, so the file the intent points
        // at must be the whole download.
        assertEquals(64 * 1024, new File(install.getData().getPath()).length());
    }

    @Test
    public void loginOpensEachLevelsHomeAndKeepsTheFields() {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.edt_phone, DEALER);
        type(login, R.id.edt_password, "123456");
        click(login, R.id.btn_login);
        started(login, DealerHomeActivity.class);
        Map<String, String> sent = backend.lastRequest("/api/Login");
        // The password travels as its MD5 hash, so the stored password must be that hash for this
        // login to succeed.
        assertEquals(MD5.Md5("123456"), sent.get("Password"));

        // A fresh login screen must show the fields of the last successful login.
        LoginActivity again = open(LoginActivity.class);
        assertEquals(DEALER, text(again, R.id.edt_phone));
        assertEquals("123456", text(again, R.id.edt_password));
        // Only the phone changes, so the remembered password is reused for the distributor.
        type(again, R.id.edt_phone, DISTRIBUTOR);
        click(again, R.id.btn_login);
        started(again, DistributorHomeActivity.class);
    }

    @Test
    public void loginFailuresSayWhy() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.btn_login);
        waitForToast(login.getString(R.string.msg_err_userinfo_required));
        // Each row gives a phone, a password and the toast expected for it; the last row's message
        // comes from the app's own string resource.
        String[][] cases = {{DEALER, "wrong", "密码不正确！"}, {"13800000004", "123456", "用户已停用"},
                {"13800000005", "123456", "待审核！"}, {"13900000000", "123456", "用户不存在！"},
                {"13800000003", "123456", login.getString(R.string.the_customer_people_is_not_longin)}};
        for (String[] c : cases) {
            type(login, R.id.edt_phone, c[0]);
            type(login, R.id.edt_password, c[1]);
            click(login, R.id.btn_login);
            waitForToast(c[2]);
        }
        // No failed attempt may start another activity.
        assertTrue(org.robolectric.Shadows.shadowOf(login).getNextStartedActivity() == null);
    }
}
