/*
 * Checks rules the app keeps outside any one screen. These are WebService toasts for a busy,
 * failing or unreachable call, and province, city and county lookups from the divisions asset. The
 * tests also cover MD5 hashing and request signing, Alipay status parsing with the screen and
 * message each status leads to, and how sale rows pick their status label.
 */
package com.ixlevio.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixlevio.merchant.activity.DistributorAlipayResultActivity;
import com.ixlevio.merchant.activity.DistributorSaleListActivity;
import com.ixlevio.merchant.activity.LoginActivity;
import com.ixlevio.merchant.activity.MessageActivity;
import com.ixlevio.merchant.model.AlipayResult;
import com.ixlevio.merchant.util.MD5;
import com.ixlevio.merchant.util.StringUtils;
import com.ixlevio.merchant.webservice.WebService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RulesTest extends AppTest {

    @Test
    public void webServiceReportsBusyFaultsAndAnUnreachableServer() {
        MessageActivity screen = open(MessageActivity.class);
        WebService service = new WebService(screen, "OtherManage");
        Map<String, String> version = Collections.singletonMap("strSoftwareType", "1");
        // A second call on the same WebService while the first is still running is refused with
        // the busy toast.
        service.call(0, "GetVersion", version);
        service.call(1, "GetVersion", version);
        waitForToast("正在与服务器通信!请耐心等待！");

        ShadowToast.reset();
        // An unknown method name and a stopped backend both end in the same network-failure toast.
        new WebService(screen, "OtherManage").call(0, "NoSuchMethod", version);
        waitForToast("网络通信失败!");

        ShadowToast.reset();
        backend.stop();
        new WebService(screen, "OtherManage").call(0, "GetVersion", version);
        waitForToast("网络通信失败!");
    }

    @Test
    public void divisionsAreListedLevelByLevelInFileOrder() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("divisions.json");
        JSONObject divisions = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        // Provinces come back as parallel code and name lists in file order. Cities are found by
        // province code, and counties by province code and then city code.
        Map<String, java.util.List<String>> provinces = StringUtils.getProvinces(divisions);
        assertEquals(Arrays.asList("1", "6", "10", "17"), provinces.get("code"));
        assertEquals(Arrays.asList("北京市", "上海市", "广东省", "浙江省"), provinces.get("name"));
        assertEquals(Arrays.asList("11", "14"), StringUtils.getCities(divisions, "10").get("code"));
        assertEquals(Arrays.asList("南山区", "福田区"), StringUtils.getCounties(divisions, "10", "14").get("name"));
        // An unknown province code must throw JSONException. The AssertionError is not of that
        // type, so a lookup that returns normally fails the test.
        try {
            StringUtils.getCities(divisions, "99");
            throw new AssertionError("unknown province");
        } catch (JSONException expected) {
        }
        // isNull is true for null and the empty string but false for a single space, so blanks are
        // not trimmed.
        assertTrue(StringUtils.isNull(null) && StringUtils.isNull(""));
        assertTrue(!StringUtils.isNull(" "));
    }

    @Test
    public void passwordsAreMd5HexAndRequestsAreSigned() {
        // Md5 gives lowercase hex, and getTimeStamp gives Unix seconds, allowed to differ by 2
        // from the clock.
        assertEquals("e14fcd72fc01736928c70c08a0328de5", MD5.Md5("123456"));
        assertEquals("43e2398185b0a7e17a0530a969bf87f4", MD5.Md5("奶粉"));
        assertTrue(Math.abs(Long.parseLong(MD5.getTimeStamp()) - System.currentTimeMillis() / 1000) <= 2);

        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.edt_phone, DEALER);
        type(login, R.id.edt_password, "123456");
        click(login, R.id.btn_login);
        waitFor("login", () -> backend.lastRequest("/api/Login") != null);
        Map<String, String> sent = backend.lastRequest("/api/Login");
        // Sign is the MD5 of every sent parameter plus Key, as name=value pairs in name order
        // joined by &. The password inside is already hashed, and Ts is read back from the request
        // so the check does not depend on timing.
        assertEquals(MD5.Md5("DeviceToken=&DeviceType=0&Key=API_KEY_PLACEHOLDER&Password=e14fcd72fc01736928c70c08a0328de5&RegisterPhone="
                + DEALER + "&Ts=" + sent.get("Ts")), sent.get("Sign"));

        open(DistributorProductListListNewActivity.class, new Intent().putExtra("text_search", "奶粉"));
        waitFor("search", () -> backend.lastRequest("/api/Purchase/ProductSearchList") != null);
        Map<String, String> search = backend.lastRequest("/api/Purchase/ProductSearchList");
        assertEquals("奶粉", search.get("Name"));
        // The search screen signs the same way, over Key, Name, PageIndex 1 and Ts.
        assertEquals(MD5.Md5("Key=YOUR_API_KEY&Name=奶粉&PageIndex=1&Ts=" + search.get("Ts")), search.get("Sign"));
    }

    @Test
    public void alipayStatusesChooseTheResultShown() {
        // AlipayResult takes the value in braces after resultStatus=; a null input, or text
        // without that field, gives null.
        assertEquals("9000", new AlipayResult("resultStatus={9000};memo={};result={ok}").getResultStatus());
        assertEquals("6001", new AlipayResult("resultStatus={6001};memo={用户中途取消};result={}").getResultStatus());
        assertNull(new AlipayResult(null).getResultStatus());
        assertNull(new AlipayResult("not an answer").getResultStatus());
        loggedIn("U2", DISTRIBUTOR);

        DistributorAlipayResultActivity paid = open(DistributorAlipayResultActivity.class,
                new Intent().putExtra("alipayResult", "resultStatus={9000};memo={};result={}"));
        // Status 9000 shows success and sends exactly one message, the success one, to the
        // distributor.
        waitFor("paid", () -> paid.getString(R.string.txt_pay_success).equals(text(paid, R.id.txt_msg)));
        assertEquals(Collections.singletonList(paid.getString(R.string.sms_pay_success)), backend.outbox(DISTRIBUTOR));

        DistributorAlipayResultActivity pending = open(DistributorAlipayResultActivity.class,
                new Intent().putExtra("alipayResult", "resultStatus={8000};memo={};result={}"));
        // Status 8000 shows the warning, checked right away without waiting.
        assertEquals(pending.getString(R.string.txt_pay_warning), text(pending, R.id.txt_msg));

        DistributorAlipayResultActivity unknown = open(DistributorAlipayResultActivity.class);
        // With no result extra at all, the error is shown; the outbox then holds 2 messages after
        // the success, pending and failure screens.
        waitFor("failed", () -> unknown.getString(R.string.txt_pay_error).equals(text(unknown, R.id.txt_msg)));
        assertEquals(2, backend.outbox(DISTRIBUTOR).size());
    }

    @Test
    public void saleStatusLabelsFollowPaymentThenOrderStatus() throws Exception {
        loggedIn("U2", DISTRIBUTOR);
        // Each row is {OrderId, PayStatus, OrderStatus}, and rows 0 to 4 are expected to be O12
        // down to O8. PayStatus "0" gives unpaid whatever the OrderStatus. With PayStatus "1",
        // OrderStatus 1, 6, 2 and 0 give shipped, complete, canceled and unshipping.
        String[][] statuses = {{"O12", "0", "0"}, {"O11", "1", "1"}, {"O10", "1", "6"}, {"O9", "1", "2"}, {"O8", "1", "0"}};
        for (String[] s : statuses) {
            for (int i = 0; i < backend.store().getJSONArray("customerOrders").length(); i++) {
                JSONObject order = backend.store().getJSONArray("customerOrders").getJSONObject(i).getJSONObject("Orders");
                if (order.getString("OrderId").equals(s[0])) {
                    order.put("PayStatus", s[1]).put("OrderStatus", s[2]);
                }
            }
        }
        DistributorSaleListActivity sales = open(DistributorSaleListActivity.class);
        waitFor("orders", () -> rowCount(sales, R.id.lst_rebates) == 10);
        int[] labels = {R.string.txt_orders_status_unpaid, R.string.txt_orders_status_shipped, R.string.txt_orders_status_complete,
                R.string.txt_orders_status_canceled, R.string.txt_orders_status_unshipping};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(sales.getString(labels[i]), text(row(sales, R.id.lst_rebates, i), R.id.txt_status));
        }
    }
}
