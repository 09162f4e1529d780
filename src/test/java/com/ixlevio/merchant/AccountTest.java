/*
 * End-to-end Robolectric tests of the account screens, run through helpers inherited from AppTest.
 * They cover resetting a forgotten password by SMS code, registering and filling the merchant form
 * with its cascading region spinners, and changing a password. Each test checks both what the
 * screens show and what the backend ends up holding: stored records and sent SMS.
 */
package com.ixlevio.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.ixlevio.merchant.activity.ChangePassActivity;
import com.ixlevio.merchant.activity.DealerHomeActivity;
import com.ixlevio.merchant.activity.LoginActivity;
import com.ixlevio.merchant.activity.MessageAutoCloseActivity;
import com.ixlevio.merchant.activity.VerifyActivity;
import com.ixlevio.merchant.util.MD5;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends AppTest {

    /** Asks for the SMS code on a verify screen (tapping twice before the answer) and returns the code the phone received. */
    private String requestCode(VerifyActivity screen, String phone) {
        // Two taps before the reply check that the second tap still leads to one success toast and
        // a usable code.
        type(screen, R.id.edt_phone, phone);
        click(screen, R.id.btn_security);
        click(screen, R.id.btn_security);
        waitForToast(screen.getString(R.string.msg_info_verify_sended));
        List<String> sms = backend.outbox(phone);
        // The first six-digit run of the latest SMS is the code, since VerifyActivity pads it to
        // six digits.
        Matcher m = Pattern.compile("\\d{6}").matcher(sms.get(sms.size() - 1));
        assertTrue(m.find());
        return m.group();
    }

    @Test
    public void forgottenPasswordIsResetBySmsCode() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.btn_forget_pass);
        VerifyActivity verify = follow(started(login, VerifyActivity.class));

        // OK before any code was sent must be refused.
        click(verify, R.id.btn_ok);
        waitForToast(verify.getString(R.string.msg_err_verify_unrequest));
        // Seven digits fail the eleven-digit rule.
        type(verify, R.id.edt_phone, "1380000");
        click(verify, R.id.btn_security);
        waitForToast(verify.getString(R.string.msg_err_invalid_phone));
        String code = requestCode(verify, DEALER);
        // Chooses a six-digit guess that is certainly different from the real code.
        type(verify, R.id.edt_security, code.equals("000000") ? "111111" : "000000");
        click(verify, R.id.btn_ok);
        waitForToast(verify.getString(R.string.msg_err_verify_wrong));
        type(verify, R.id.edt_security, code);
        type(verify, R.id.edt_new_pass, "654321");
        // The confirmation differs only in its last digit, so only the equality check fails.
        type(verify, R.id.edt_confirm_pass, "654320");
        click(verify, R.id.btn_ok);
        waitForToast(verify.getString(R.string.msg_err_confirm));
        type(verify, R.id.edt_confirm_pass, "654321");
        // Success runs the chain ResetPassword, confirmation SMS, then the auto-closing message
        // screen.
        click(verify, R.id.btn_ok);
        MessageAutoCloseActivity done = follow(started(verify, MessageAutoCloseActivity.class));
        assertEquals(verify.getString(R.string.txt_msg_pass_reset), text(done, R.id.txt_msg));
        assertTrue(backend.outbox(DEALER).contains(verify.getString(R.string.sms_pwd_reset)));

        // Logging in with the new password must reach the dealer home screen.
        LoginActivity again = open(LoginActivity.class);
        type(again, R.id.edt_phone, DEALER);
        type(again, R.id.edt_password, "654321");
        click(again, R.id.btn_login);
        started(again, DealerHomeActivity.class);
    }

    @Test
    public void registrationVerifiesThePhoneThenApplies() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.btn_register);
        DistributorRegistrationActivity registration = follow(started(login, DistributorRegistrationActivity.class));
        String phone = "13700000009";
        // Registration reuses the same code request but has no password fields, because its
        // onVerified opens the form directly.
        type(registration, R.id.edt_security, requestCode(registration, phone));
        click(registration, R.id.btn_ok);
        Intent apply = started(registration, DistributorApplyNewAccount.class);
        assertEquals(phone, apply.getStringExtra("phone"));

        DistributorApplyNewAccount form = follow(apply);
        // The form is prefilled with the verified phone.
        assertEquals(phone, text(form, R.id.edt_phone));
        Spinner province = form.findViewById(R.id.edt_store_province);
        // Before any choice the first province and its first county are selected.
        assertEquals("北京市", province.getSelectedItem());
        Spinner city = form.findViewById(R.id.edt_store_city);
        Spinner county = form.findViewById(R.id.edt_store_district);
        assertEquals("东城区", county.getSelectedItem());
        // idle() runs the posted selection callbacks so the dependent spinners refresh before the
        // next assertion.
        county.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Changing the province resets city and county to the first entries of the new province.
        province.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("广州市", city.getSelectedItem());
        assertEquals("天河区", county.getSelectedItem());
        // Changing the city alone reloads only the county list.
        city.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("南山区", county.getSelectedItem());
        county.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        type(form, R.id.edt_store_name, "新开母婴店");
        type(form, R.id.edt_store_pic, "李四");
        type(form, R.id.edt_store_address, "体育西路 8 号");
        type(form, R.id.edt_store_password, "abc123");
        type(form, R.id.edt_store_passwords, "abc124");
        click(form, R.id.btn_up);
        // Mismatched passwords stop the submission with this toast.
        waitForToast("两次密码不一致！");
        type(form, R.id.edt_store_passwords, "abc123");
        click(form, R.id.btn_up);
        // A successful submit returns to login with the submitted toast.
        started(form, LoginActivity.class);
        assertEquals(form.getString(R.string.content_is_submit), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The new merchant is expected at index 1 of the backend's merchants, carrying the region
        // codes of the last selections.
        JSONObject merchant = backend.store().getJSONArray("merchants").getJSONObject(1);
        assertEquals("新开母婴店", merchant.getString("ShopName"));
        assertEquals("体育西路 8 号", merchant.getString("DetailAddress"));
        assertEquals("10", merchant.getString("Province"));
        assertEquals("14", merchant.getString("City"));
        assertEquals("16", merchant.getString("County"));

        LoginActivity review = open(LoginActivity.class);
        type(review, R.id.edt_phone, phone);
        type(review, R.id.edt_password, "abc123");
        click(review, R.id.btn_login);
        // A new account cannot log in until it is reviewed.
        waitForToast("待审核！");

        // DISTRIBUTOR's phone is already registered, so the backend refuses this second
        // application.
        DistributorApplyNewAccount twice = open(DistributorApplyNewAccount.class, new Intent().putExtra("phone", DISTRIBUTOR));
        type(twice, R.id.edt_store_name, "重复");
        type(twice, R.id.edt_store_pic, "重复");
        type(twice, R.id.edt_store_address, "重复");
        type(twice, R.id.edt_store_password, "x");
        type(twice, R.id.edt_store_passwords, "x");
        click(twice, R.id.btn_up);
        waitForToast("手机号已注册！");
    }

    @Test
    public void changePasswordChecksThenChanges() throws Exception {
        loggedIn("U1", DEALER);
        ChangePassActivity screen = open(ChangePassActivity.class);
        // Each row pairs a field with the toast shown while it is the first empty field.
        int[][] steps = {{R.id.edt_old_pass, R.string.msg_err_oldpass_required}, {R.id.edt_new_pass, R.string.msg_err_newpass_required},
                {R.id.edt_confirm_pass, R.string.msg_err_confirm_required}};
        for (int[] step : steps) {
            click(screen, R.id.btn_ok);
            waitForToast(screen.getString(step[1]));
            // The old password gets "bad", while the new and confirm fields get texts ending in
            // different ids, so they never match.
            type(screen, step[0], step[0] == R.id.edt_old_pass ? "bad" : "newpass" + step[0]);
        }
        click(screen, R.id.btn_ok);
        // Both passwords are filled but differ, so the mismatch toast follows.
        waitForToast(screen.getString(R.string.msg_err_confirm));
        type(screen, R.id.edt_new_pass, "newpass");
        type(screen, R.id.edt_confirm_pass, "newpass");
        click(screen, R.id.btn_ok);
        // The backend rejects the wrong old password.
        waitForToast("原密码不正确");
        type(screen, R.id.edt_old_pass, "123456");
        click(screen, R.id.btn_ok);
        MessageAutoCloseActivity done = follow(started(screen, MessageAutoCloseActivity.class));
        // The backend stores the MD5 hex of the new password.
        assertEquals(MD5.Md5("newpass"), backend.store().getJSONArray("users").getJSONObject(0).getString("Password"));
        assertTrue(backend.outbox(DEALER).contains(screen.getString(R.string.sms_pwd_changed)));
        assertEquals(screen.getString(R.string.txt_info_pass_change), text(done, R.id.txt_info));
        // 2100 ms moves the clock past the 2000 ms auto-close delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(done.isFinishing());
    }
}
