/*
 * Drives the distributor's purchasing screens under Robolectric against the test backend, with
 * user U2 logged in before each test. The screens covered are product categories and lists, two
 * cart screens, purchase orders and their detail, Alipay and WeChat payment, rebates and the older
 * product list. Each test opens a screen, waits for lists to fill or toasts to appear, and acts
 * through clicks, typing and scrolling. It then checks both what is shown and what the backend's
 * store and recorded requests hold. Tests change the store in place; the helpers read cart lines,
 * accept dialogs and parse shown amounts.
 */
package com.ixlevio.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.merchant.activity.BaseActivity;
import com.ixlevio.merchant.activity.DealerRebatesActivityNew;
import com.ixlevio.merchant.activity.DistributorAlipayResultActivity;
import com.ixlevio.merchant.activity.DistributorCartActivity;
import com.ixlevio.merchant.activity.DistributorHomeActivity;
import com.ixlevio.merchant.activity.DistributorOrderDetailActivity;
import com.ixlevio.merchant.activity.DistributorOrderListActivity;
import com.ixlevio.merchant.activity.DistributorPayActivity;
import com.ixlevio.merchant.activity.DistributorPayNewActivity;
import com.ixlevio.merchant.activity.DistributorProductDetailActivity;
import com.ixlevio.merchant.activity.DistributorProductListActivity;
import com.ixlevio.merchant.activity.DistributorProductListNewActivity;

import java.time.Duration;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PurchaseTest extends AppTest {

    /**
     * Runs before every test, so each one starts as the distributor U2, the same user whose cart
     * the cart helper reads.
     */
    @Before
    public void distributor() {
        loggedIn("U2", DISTRIBUTOR);
    }

    /**
     * Reads U2's cart lines from the backend store at each call, so its length is the number of
     * lines at that moment; one test also puts a line into it directly.
     */
    private JSONArray cart() throws Exception {
        return backend.store().getJSONObject("carts").getJSONArray("U2");
    }

    /**
     * Waits for an alert dialog, presses its positive button, then idles the main looper so work
     * posted by the click runs before the test goes on. ShadowAlertDialog.reset clears the latest
     * dialog, so the next confirm waits for a new dialog instead of clicking this one again.
     */
    private void confirm() {
        waitFor("confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
    }

    @Test
    public void purchaseEntryListsCategoriesProductsAndDetail() throws Exception {
        DistributorProductListNewActivity entry = open(DistributorProductListNewActivity.class);
        // The entry screen lists three categories.
        waitFor("categories", () -> rowCount(entry, R.id.lst_product_cate) == 3);
        assertEquals("纸尿裤", rows(entry, R.id.lst_product_cate).getItem(0));
        assertEquals("奶粉", rows(entry, R.id.lst_product_cate).getItem(2));
        ListView categories = entry.findViewById(R.id.lst_product_cate);
        // Clicking the first category starts the product list with that category's id, C2 here.
        categories.performItemClick(categories, 0, 0);
        Intent products = started(entry, DistributorProductListListNewActivity.class);
        assertEquals("C2", products.getStringExtra("ProductCategoryId"));

        DistributorProductListListNewActivity list = follow(products);
        // Products load ten to a page: the first page shows 10 rows, a scroll to the end brings
        // the last 2 for 12, and a further scroll loads nothing and turns the footer into the
        // no-more text.
        waitFor("first page", () -> rowCount(list, R.id.lv_product_list) == 10);
        assertEquals("纸尿裤01", text(row(list, R.id.lv_product_list, 0), R.id.txt_product_name));
        assertEquals("￥74.40", text(row(list, R.id.lv_product_list, 0), R.id.txt_sell_price));
        scrollToEnd(list, R.id.lv_product_list);
        waitFor("second page", () -> rowCount(list, R.id.lv_product_list) == 12);
        scrollToEnd(list, R.id.lv_product_list);
        assertEquals(list.getString(R.string.txt_footer_no_more), footer(list, R.id.lv_product_list));
        row(list, R.id.lv_product_list, 0).performClick();
        Intent detail = started(list, DistributorProductDetailActivity.class);
        DistributorProductDetailActivity product = follow(detail);
        waitFor("product", () -> "纸尿裤01".equals(text(product, R.id.txt_product_name)));
        // The detail screen shows ￥62.00 for the same product whose list row showed ￥74.40, so
        // each screen reads its own price field.
        assertEquals("￥62.00", text(product, R.id.txt_product_price));

        // An empty search box gives the empty-search toast; with text in the box, search opens a
        // new list screen, which finds 3 matches for this term.
        click(entry, R.id.btn_search);
        waitForToast(entry.getString(R.string.msg_err_sales_empty));
        type(entry, R.id.edt_search, "奶粉");
        click(entry, R.id.btn_search);
        DistributorProductListListNewActivity found = follow(started(entry, DistributorProductListListNewActivity.class));
        waitFor("search", () -> rowCount(found, R.id.lv_product_list) == 3);
    }

    @Test
    public void purchaseCartDeletesClearsAndOrders() throws Exception {
        DistributorCartNewActivity cart = open(DistributorCartNewActivity.class);
        waitFor("cart", () -> rowCount(cart, R.id.lst_product) == 10);
        scrollToEnd(cart, R.id.lst_product);
        waitFor("every line", () -> rowCount(cart, R.id.lst_product) == 12);
        // Expected total of all twelve lines: line k adds (50 + 3k) × (2 + k % 3) + (2 + k % 3) ×
        // (1 + k % 2). For k = 1 that is 53 × 3 + 3 × 2 = 165, and the twelve lines add up to
        // 2544, checked as "2544.00". The quantities 2 + k % 3 alone sum to 36.
        double total = 0;
        for (int k = 1; k <= 12; k++) {
            total += (50 + 3 * k) * (2 + k % 3) + (2 + k % 3) * (1 + k % 2);
        }
        // The total covers every line, so it is compared only after the second page is in.
        assertEquals(String.format("%.2f", total), text(cart, R.id.txt_order_price));
        assertEquals("奶粉01", text(row(cart, R.id.lst_product, 0), R.id.txt_product_name));
        // Coming back to the screen reloads the cart from its first page of 10 rows.
        comeBack(cart);
        waitFor("first page again", () -> rowCount(cart, R.id.lst_product) == 10);

        // In edit mode, checking rows 0 and 1 and confirming sends both ids in one DeleteList
        // request as "S1,S2". This leaves 10 of the 12 stored lines, and the screen restarts
        // itself.
        click(cart, R.id.btn_edit);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.edit_bar).getVisibility());
        row(cart, R.id.lst_product, 0).findViewById(R.id.chk_edit).performClick();
        row(cart, R.id.lst_product, 1).findViewById(R.id.chk_edit).performClick();
        click(cart, R.id.btn_delete);
        confirm();
        started(cart, DistributorCartNewActivity.class);
        assertEquals(10, cart().length());
        assertEquals("S1,S2", backend.lastRequest("/api/PShoppingCart/DeleteList").get("Ids"));

        // A fresh screen is opened because the previous one restarted after the delete.
        DistributorCartNewActivity again = open(DistributorCartNewActivity.class);
        waitFor("cart again", () -> rowCount(again, R.id.lst_product) == 10);
        View line = row(again, R.id.lst_product, 0);
        // Gives the row a parent before the long click, since Android's long-click handling can
        // pass the event up to a parent.
        new FrameLayout(again).addView(line);
        line.performLongClick();
        confirm();
        started(again, DistributorCartNewActivity.class);
        // The long click deletes one line through the single Delete endpoint. With S1 and S2 gone,
        // row 0 holds S3, and the 10 stored lines become 9.
        assertEquals("S3", backend.lastRequest("/api/PShoppingCart/Delete").get("SkuId"));
        assertEquals(9, cart().length());

        DistributorCartNewActivity ordering = open(DistributorCartNewActivity.class);
        waitFor("nine lines", () -> rowCount(ordering, R.id.lst_product) == 9);
        // The price shown in the cart is carried unchanged to the order confirmation screen, and
        // then to the pay screen as "￥" + price + "元".
        String price = text(ordering, R.id.txt_order_price);
        click(ordering, R.id.btn_order);
        DistributorPayNewActivity confirmOrder = follow(started(ordering, DistributorPayNewActivity.class));
        assertEquals(price, text(confirmOrder, R.id.txt_order_price));
        assertEquals("纸尿裤01", text(confirmOrder, R.id.txt_product_name));
        click(confirmOrder, R.id.btn_pay);
        DistributorPayActivity pay = follow(started(confirmOrder, DistributorPayActivity.class));
        waitFor("order amounts", () -> ("￥" + price + "元").equals(text(pay, R.id.txt_product_price)));
        // Placing the order empties the stored cart, so a confirmation screen opened afterwards
        // refuses to pay and shows the empty-cart toast.
        assertEquals(0, cart().length());
        DistributorPayNewActivity empty = open(DistributorPayNewActivity.class);
        click(empty, R.id.btn_pay);
        waitForToast("购物车是空的");

        // Puts one line, S5 with quantity 3, straight into the stored cart, so clearing has
        // exactly one row to remove.
        cart().put(new JSONObject().put("ProductSKUId", "S5").put("Quantity", 3));
        DistributorCartNewActivity clear = open(DistributorCartNewActivity.class);
        waitFor("one line", () -> rowCount(clear, R.id.lst_product) == 1);
        // Clearing the cart needs confirmation, and it empties the stored cart rather than just
        // the screen.
        click(clear, R.id.tv_clear_cart);
        confirm();
        started(clear, DistributorCartNewActivity.class);
        assertEquals(0, cart().length());
    }

    @Test
    public void purchaseOrderTabsListOnlyTheirOrdersAndPage() throws Exception {
        // Orders are newest first: row 0 is PO20260014 and row 13 is PO20260001, with the 14
        // orders loaded as 10 and then 4.
        DistributorOrderListActivity orders = open(DistributorOrderListActivity.class);
        waitFor("first page", () -> rowCount(orders, R.id.lst_orders) == 10);
        assertEquals("PO20260014", text(row(orders, R.id.lst_orders, 0), R.id.txt_order_sn));
        scrollToEnd(orders, R.id.lst_orders);
        waitFor("second page", () -> rowCount(orders, R.id.lst_orders) == 14);

        // The unpaid tab holds 4 orders, each labelled unpaid, and the paid tab holds 7, whose
        // rows hide the pay button. Switching back to all starts again at the first page of 10.
        click(orders, R.id.txt_unpaid);
        waitFor("unpaid", () -> rowCount(orders, R.id.lst_orders) == 4);
        for (int i = 0; i < 4; i++) {
            assertEquals(orders.getString(R.string.txt_order_list_unpaid), text(row(orders, R.id.lst_orders, i), R.id.txt_order_status));
        }
        click(orders, R.id.txt_paid);
        waitFor("paid", () -> rowCount(orders, R.id.lst_orders) == 7);
        assertEquals(View.GONE, row(orders, R.id.lst_orders, 0).findViewById(R.id.btn_pay).getVisibility());
        click(orders, R.id.txt_all);
        waitFor("all again", () -> rowCount(orders, R.id.lst_orders) == 10);
        scrollToEnd(orders, R.id.lst_orders);
        waitFor("all, second page", () -> rowCount(orders, R.id.lst_orders) == 14);
        // Sets OrderStatus "0" on all fourteen stored orders, so the paid tab can only come back
        // empty if it asks the backend again rather than keeping its earlier rows.
        for (int i = 0; i < 14; i++) {
            backend.store().getJSONArray("purchaseOrders").getJSONObject(i).put("OrderStatus", "0");
        }
        click(orders, R.id.txt_paid);
        waitFor("no paid orders", () -> rowCount(orders, R.id.lst_orders) == 0);
        click(orders, R.id.txt_all);
        waitFor("all once more", () -> rowCount(orders, R.id.lst_orders) == 10);
        scrollToEnd(orders, R.id.lst_orders);
        waitFor("all, second page again", () -> rowCount(orders, R.id.lst_orders) == 14);
        // Once all 14 rows are in, another scroll loads nothing and the footer shows the no-more
        // text.
        scrollToEnd(orders, R.id.lst_orders);
        assertEquals(orders.getString(R.string.txt_footer_no_more), footer(orders, R.id.lst_orders));

        // Row 13, the oldest order, opens its detail with id P1. The home and user-info buttons
        // both lead to the home screen.
        row(orders, R.id.lst_orders, 13).findViewById(R.id.btn_view).performClick();
        Intent view = started(orders, DistributorOrderDetailActivity.class);
        assertEquals("P1", view.getStringExtra("PurchaseOrderId"));
        opens(orders, R.id.btn_home, DistributorHomeActivity.class);
        opens(orders, R.id.btn_user_info, DistributorHomeActivity.class);

        DistributorOrderDetailActivity detail = follow(view);
        assertEquals("PO20260001", text(detail, R.id.txt_order_no));
        assertEquals(detail.getString(R.string.txt_orders_status_unpaid), text(detail, R.id.txt_status));
        waitFor("lines", () -> rowCount(detail, R.id.lv_product_list) == 10);
        scrollToEnd(detail, R.id.lv_product_list);
        waitFor("more lines", () -> rowCount(detail, R.id.lv_product_list) == 12);
        scrollToEnd(detail, R.id.lv_product_list);
        assertEquals(detail.getString(R.string.txt_footer_no_more), footer(detail, R.id.lv_product_list));
        assertEquals("单价：￥53.00", text(row(detail, R.id.lv_product_list, 0), R.id.txt_product_price));
        click(detail, R.id.btn_pay);
        assertEquals("P1", started(detail, DistributorPayActivity.class).getStringExtra("PurchaseOrderId"));
    }

    @Test
    public void purchaseOrderEditModeDeletesTheCheckedCanceledOrder() throws Exception {
        DistributorOrderListActivity orders = open(DistributorOrderListActivity.class);
        waitFor("first page", () -> rowCount(orders, R.id.lst_orders) == 10);
        click(orders, R.id.btn_edit);
        assertEquals(View.VISIBLE, orders.findViewById(R.id.ll_delete).getVisibility());
        // In edit mode, row 1's checkbox is invisible, while row 2, the canceled PO20260012, can
        // be checked.
        assertEquals(View.INVISIBLE, row(orders, R.id.lst_orders, 1).findViewById(R.id.chk_edit).getVisibility());
        View canceled = row(orders, R.id.lst_orders, 2);
        assertEquals("PO20260012", text(canceled, R.id.txt_order_sn));
        canceled.findViewById(R.id.chk_edit).performClick();
        click(orders, R.id.btn_delete);
        // Deleting reloads the list so that PO20260011 moves up into row 2. It removes P12 from
        // the store and leaves edit mode, hiding the delete bar and the checkboxes.
        waitFor("reloaded without it", () -> "PO20260011".equals(text(row(orders, R.id.lst_orders, 2), R.id.txt_order_sn)));
        assertNull(stored("purchaseOrders", "PurchaseOrderId", "P12"));
        assertEquals(View.GONE, orders.findViewById(R.id.ll_delete).getVisibility());
        assertEquals(View.GONE, row(orders, R.id.lst_orders, 2).findViewById(R.id.chk_edit).getVisibility());
    }

    @Test
    public void purchaseListsPulledAfterAFailedFirstLoadAskForTheirFirstPageAgain() throws Exception {
        // With the backend stopped, each of the three screens fails its first load. Pulling its
        // list at the end must then make another request.
        backend.stop();
        pullAfterAFailedFirstLoad(() -> open(DistributorOrderListActivity.class), R.id.lst_orders);
        pullAfterAFailedFirstLoad(() -> open(DistributorOrderDetailActivity.class, new Intent().putExtra("PurchaseOrderId", "P1").putExtra("amount", "0")),
                R.id.lv_product_list);
        pullAfterAFailedFirstLoad(() -> open(DistributorProductListListNewActivity.class, new Intent().putExtra("ProductCategoryId", "C2")),
                R.id.lv_product_list);
    }

    /**
     * Clears the log first, so the counts belong to this screen alone. Exactly one entry under tag
     * "ss" marks the failed load, and a second must appear only after the scroll to the end.
     */
    private void pullAfterAFailedFirstLoad(Supplier<BaseActivity> opening, int listId) {
        ShadowLog.clear();
        BaseActivity screen = opening.get();
        waitFor("a failed first load", () -> ShadowLog.getLogsForTag("ss").size() == 1);
        scrollToEnd(screen, listId);
        waitFor("the first page asked again", () -> ShadowLog.getLogsForTag("ss").size() == 2);
    }

    @Test
    public void payByAlipayFailsUnpaidAndWeChatGetsThePrepayData() throws Exception {
        Intent order = new Intent().putExtra("PurchaseOrderId", "P1");
        DistributorPayActivity pay = open(DistributorPayActivity.class, order);
        waitFor("order", () -> "PO20260001".equals(text(pay, R.id.txt_purchase_order_id)));
        // The pay screen shows the stored OrderAmount as "￥" + amount + "元". Paying without
        // choosing WeChat passes a result that begins with resultStatus={6001} to the result
        // screen.
        String amount = stored("purchaseOrders", "PurchaseOrderId", "P1").getString("OrderAmount");
        assertEquals("￥" + amount + "元", text(pay, R.id.txt_pay_price));
        click(pay, R.id.btn_pay);
        Intent result = started(pay, DistributorAlipayResultActivity.class);
        assertTrue(result.getStringExtra("alipayResult").startsWith("resultStatus={6001}"));
        DistributorAlipayResultActivity shown = follow(result);
        // The result screen shows the pay error and puts the payment-failed message in the
        // distributor's outbox.
        waitFor("failure", () -> shown.getString(R.string.txt_pay_error).equals(text(shown, R.id.txt_msg)));
        assertTrue(backend.outbox(DISTRIBUTOR).contains(shown.getString(R.string.sms_pay_failed)));
        // Advances main-looper time by 2.1 s, within which the result screen must have moved on to
        // the cart screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        started(shown, DistributorCartNewActivity.class);

        DistributorPayActivity wechat = open(DistributorPayActivity.class, order);
        waitFor("order", () -> "PO20260001".equals(text(wechat, R.id.txt_purchase_order_id)));
        // With WeChat checked, pay sends CreateWeixinOrder for P1 and the screen finishes, while
        // the stored order keeps OrderStatus "0".
        click(wechat, R.id.chk_weixinpay);
        click(wechat, R.id.btn_pay);
        waitFor("WeChat request", wechat::isFinishing);
        assertEquals("P1", backend.lastRequest("CreateWeixinOrder").get("strOrderId"));
        // ORs the match over every WXAPI log entry, so one entry holding both the prepay id and
        // "unpaid" is enough.
        boolean handed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WXAPI")) {
            handed |= item.msg.contains("prepayId=wx") && item.msg.contains("unpaid");
        }
        assertTrue(handed);
        assertEquals("0", stored("purchaseOrders", "PurchaseOrderId", "P1").getString("OrderStatus"));

        // An unknown order id, P404, gives the not-found toast on load, and pressing pay then
        // gives the system-exception toast.
        DistributorPayActivity unknown = open(DistributorPayActivity.class, new Intent().putExtra("PurchaseOrderId", "P404"));
        waitForToast("订单不存在");
        click(unknown, R.id.btn_pay);
        assertEquals(unknown.getString(R.string.msg_system_exception), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void distributorRebatesFilterPageAndDelete() throws Exception {
        // The screen's first load finds no rebates, yet switching to the unrebated tab must still
        // fetch and show 6 rows.
        DealerRebatesActivityNew none = openWithoutRebates(DealerRebatesActivityNew.class);
        click(none, R.id.btn_menu_unrebated);
        waitFor("unrebated after an empty first load", () -> rowCount(none, R.id.lst_rebates) == 6);

        // 12 rebates page as 10 and then 2. Of them, 6 are unrebated, down to the last row's
        // label, and rebated rows hide the view button.
        DealerRebatesActivityNew rebates = open(DealerRebatesActivityNew.class);
        waitFor("first page", () -> rowCount(rebates, R.id.lst_rebates) == 10);
        scrollToEnd(rebates, R.id.lst_rebates);
        waitFor("second page", () -> rowCount(rebates, R.id.lst_rebates) == 12);
        click(rebates, R.id.btn_menu_unrebated);
        waitFor("unrebated", () -> rowCount(rebates, R.id.lst_rebates) == 6);
        assertEquals(rebates.getString(R.string.menu_unrebated), text(row(rebates, R.id.lst_rebates, 5), R.id.txt_rebate_status));
        click(rebates, R.id.btn_menu_rebated);
        waitFor("rebated", () -> rebates.getString(R.string.menu_rebated).equals(text(row(rebates, R.id.lst_rebates, 0), R.id.txt_rebate_status)));
        assertEquals(View.GONE, row(rebates, R.id.lst_rebates, 0).findViewById(R.id.btn_view).getVisibility());
        // Deleting the checked rebated row drops R21 from the store and leaves 5 rows. Edit mode
        // stays on, so a second check and delete works without pressing edit again and leaves 4.
        click(rebates, R.id.btn_edit);
        assertEquals(View.VISIBLE, rebates.findViewById(R.id.ll_delete).getVisibility());
        row(rebates, R.id.lst_rebates, 0).findViewById(R.id.chk_edit).performClick();
        click(rebates, R.id.btn_delete);
        waitFor("deleted", () -> rowCount(rebates, R.id.lst_rebates) == 5);
        assertNull(stored("rebates", "RebateTotalId", "R21"));
        row(rebates, R.id.lst_rebates, 0).findViewById(R.id.chk_edit).performClick();
        click(rebates, R.id.btn_delete);
        waitFor("deleted in the same edit mode", () -> rowCount(rebates, R.id.lst_rebates) == 4);
    }

    /** Home, 进货, then the entry's button, as a distributor reaches the older product list. */
    private DistributorProductListActivity productList() throws Exception {
        DistributorHomeActivity home = open(DistributorHomeActivity.class);
        click(home, R.id.btn_purchase);
        DistributorProductListNewActivity entry = follow(started(home, DistributorProductListNewActivity.class));
        click(entry, R.id.btn_product_list);
        return follow(started(entry, DistributorProductListActivity.class));
    }

    @Test
    public void olderProductListByTypeCategoryNameAndCart() throws Exception {
        DistributorProductListActivity list = productList();
        // The first category shows 10 products, and the badge starts at 36, the sum of the
        // quantities 2 + k % 3 from the cart total loop.
        waitFor("products of the first category", () -> rowCount(list, R.id.lst_products) == 10);
        assertEquals("纸尿裤01", text(row(list, R.id.lst_products, 0), R.id.txt_good_name));
        waitFor("cart badge", () -> "36".equals(text(list, R.id.txt_cart_count)));

        // The first add raises the badge from 36 to 40 and leaves S4 at 7 in the store. Later
        // steps on the same row move the badge by 2: to 42 with S4 at 9, back to 40, to 38, then
        // up to 40 with S4 at 7 again.
        row(list, R.id.lst_products, 0).findViewById(R.id.btn_add_count).performClick();
        waitFor("added to cart", () -> "40".equals(text(list, R.id.txt_cart_count)));
        assertEquals(7, stored2("S4"));
        scrollToEnd(list, R.id.lst_products);
        waitFor("second page", () -> rowCount(list, R.id.lst_products) == 12);
        // After the second page loads, row 0 is drawn again and shows 4 in its count field, and
        // its buttons still act on S4.
        View drawnAgain = row(list, R.id.lst_products, 0);
        assertEquals("4", text(drawnAgain, R.id.txt_product_count));
        drawnAgain.findViewById(R.id.btn_add_count).performClick();
        waitFor("added again", () -> "42".equals(text(list, R.id.txt_cart_count)));
        assertEquals(9, stored2("S4"));
        drawnAgain.findViewById(R.id.btn_del_count).performClick();
        waitFor("one step back", () -> "40".equals(text(list, R.id.txt_cart_count)));
        drawnAgain.findViewById(R.id.btn_del_count).performClick();
        waitFor("back at the minimum", () -> "38".equals(text(list, R.id.txt_cart_count)));
        drawnAgain.findViewById(R.id.btn_add_count).performClick();
        waitFor("one step up", () -> "40".equals(text(list, R.id.txt_cart_count)));
        assertEquals(7, stored2("S4"));
        comeBack(list);
        waitFor("first window again", () -> rowCount(list, R.id.lst_products) == 10);
        assertEquals("纸尿裤01", text(row(list, R.id.lst_products, 0), R.id.txt_good_name));

        ListView categories = list.findViewById(R.id.lst_product_cate);
        // The second category holds 2 products. Adding the first, S16, raises the badge to 44 and
        // stores quantity 4.
        categories.performItemClick(categories, 1, 1);
        waitFor("second category", () -> rowCount(list, R.id.lst_products) == 2);
        assertEquals("米粉01", text(row(list, R.id.lst_products, 0), R.id.txt_good_name));
        row(list, R.id.lst_products, 0).findViewById(R.id.btn_add_count).performClick();
        waitFor("other category added", () -> "44".equals(text(list, R.id.txt_cart_count)));
        assertEquals(4, stored2("S16"));

        // A search by name pages like a category, 10 and then 12, with 纸尿裤12 last. The term 积木
        // matches nothing under the current type but shows 3 products after switching to normal.
        type(list, R.id.edt_search, "纸尿裤");
        click(list, R.id.btn_search);
        waitFor("by name", () -> rowCount(list, R.id.lst_products) == 10);
        scrollToEnd(list, R.id.lst_products);
        waitFor("next window of the search", () -> rowCount(list, R.id.lst_products) == 12);
        assertEquals("纸尿裤12", text(row(list, R.id.lst_products, 11), R.id.txt_good_name));
        type(list, R.id.edt_search, "积木");
        click(list, R.id.btn_search);
        waitFor("no bonded match", () -> rowCount(list, R.id.lst_products) == 0);

        click(list, R.id.btn_normal);
        waitFor("normal categories", () -> rowCount(list, R.id.lst_products) == 3);
        assertEquals("积木01", text(row(list, R.id.lst_products, 0), R.id.txt_good_name));
        // The first category row, drawn again through the adapter, must be a TextView reading 玩具
        // with a ColorDrawable background in txt_gray; either cast throws if its type differs.
        View first = rows(list, R.id.lst_product_cate).getView(0, null, categories);
        assertEquals("玩具", ((TextView) first).getText().toString());
        assertEquals(list.getResources().getColor(R.color.txt_gray), ((ColorDrawable) first.getBackground()).getColor());
        opens(list, R.id.iv_car, DistributorCartActivity.class);
    }

    @Test
    public void olderProductListShowsAnEmptyCategoryAndATypeWithoutCategories() throws Exception {
        JSONArray categories = backend.store().getJSONArray("categories");
        // Removes every category whose IsFreeShipping is "0", going backwards so that a removal
        // never shifts an index still to be visited. This leaves the normal type with no
        // categories.
        for (int i = categories.length() - 1; i >= 0; i--) {
            if ("0".equals(categories.getJSONObject(i).getString("IsFreeShipping"))) {
                categories.remove(i);
            }
        }
        // Adding K9 gives 4 categories, and the first one shown has no products.
        categories.put(new JSONObject().put("ProductCategoryId", "K9").put("ProductCategoryName", "新品").put("ShowOrder", 10).put("IsFreeShipping", "1"));
        DistributorProductListActivity list = productList();
        waitFor("empty first category", () -> rowCount(list, R.id.lst_product_cate) == 4 && rowCount(list, R.id.lst_products) == 0);
        ListView cates = list.findViewById(R.id.lst_product_cate);
        // The category at position 3 shows 3 products, and a name search for 米粉 within this type
        // gives 2.
        cates.performItemClick(cates, 3, 3);
        waitFor("奶粉", () -> rowCount(list, R.id.lst_products) == 3);
        type(list, R.id.edt_search, "米粉");
        click(list, R.id.btn_search);
        waitFor("by name", () -> rowCount(list, R.id.lst_products) == 2);
        assertEquals("米粉01", text(row(list, R.id.lst_products, 0), R.id.txt_good_name));

        click(list, R.id.btn_normal);
        waitFor("no normal categories", () -> rowCount(list, R.id.lst_product_cate) == 0 && rowCount(list, R.id.lst_products) == 0);
        click(list, R.id.btn_bonded);
        waitFor("bonded again", () -> rowCount(list, R.id.lst_product_cate) == 4);
        // The reload's own product search must answer first: a second call while it runs is dropped.
        settle();
        // After the wait, clicking category 1 must show its 10 products without a system-exception
        // toast.
        cates.performItemClick(cates, 1, 1);
        waitFor("纸尿裤", () -> rowCount(list, R.id.lst_products) == 10);
        assertFalse(list.getString(R.string.msg_system_exception).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Returns the quantity of the first stored cart line with that SKU, or 0 when there is none,
     * so a deleted line and an absent one read the same. getString throws on a line without
     * ProductSKUId.
     */
    private int stored2(String sku) throws Exception {
        JSONArray lines = cart();
        for (int i = 0; i < lines.length(); i++) {
            if (lines.getJSONObject(i).getString("ProductSKUId").equals(sku)) {
                return lines.getJSONObject(i).getInt("Quantity");
            }
        }
        return 0;
    }

    /**
     * Strips every ￥ and comma before parsing, so "￥1,234.50" gives 1234.5; any other character,
     * such as a trailing 元, makes parseDouble throw.
     */
    private static double money(String shown) {
        return Double.parseDouble(shown.replaceAll("[￥,]", ""));
    }

    @Test
    public void olderCartChangesQuantityDeletesAndOrders() throws Exception {
        DistributorProductListActivity list = productList();
        click(list, R.id.iv_car);
        DistributorCartActivity cart = follow(started(list, DistributorCartActivity.class));
        waitFor("cart", () -> rowCount(cart, R.id.lst_product) == 10);
        assertEquals("36", text(cart, R.id.txt_cart_count));
        View atMinimum = row(cart, R.id.lst_product, 0);
        // Row 0's minus button is disabled at its minimum. Adding raises the badge from 36 to 38
        // and S1 to 5 in the store, and it enables the minus button.
        assertFalse(atMinimum.findViewById(R.id.btn_del_count).isEnabled());
        atMinimum.findViewById(R.id.btn_add_count).performClick();
        waitFor("quantity", () -> "38".equals(text(cart, R.id.txt_cart_count)));
        assertEquals(5, stored2("S1"));
        assertTrue(row(cart, R.id.lst_product, 0).findViewById(R.id.btn_del_count).isEnabled());

        scrollToEnd(cart, R.id.lst_product);
        waitFor("every line", () -> rowCount(cart, R.id.lst_product) == 12);
        // Quantity changes and paging put nothing in the distributor's outbox.
        assertTrue(backend.outbox(DISTRIBUTOR).isEmpty());
        comeBack(cart);
        waitFor("first window again", () -> rowCount(cart, R.id.lst_product) == 10);
        scrollToEnd(cart, R.id.lst_product);
        waitFor("every line again", () -> rowCount(cart, R.id.lst_product) == 12);
        click(cart, R.id.btn_edit);
        // Checks rows 1 and 11, so S2 and S12 are deleted. Their quantities, 4 and 2 by the cart
        // total formula, take the badge from 38 to 32, and 10 lines remain.
        row(cart, R.id.lst_product, 1).findViewById(R.id.chk_edit).performClick();
        row(cart, R.id.lst_product, 11).findViewById(R.id.chk_edit).performClick();
        click(cart, R.id.btn_delete);
        waitFor("deleted", () -> "32".equals(text(cart, R.id.txt_cart_count)));
        waitFor("remaining lines", () -> rowCount(cart, R.id.lst_product) == 10);
        assertEquals(0, stored2("S2") + stored2("S12"));

        String total = text(cart, R.id.txt_order_price);
        // The newer cart screen reads the same store, so it must agree: a total quantity of 32, 10
        // rows and the same amount within 0.001.
        DistributorCartNewActivity same = open(DistributorCartNewActivity.class);
        waitFor("same cart", () -> "32".equals(text(same, R.id.tv_actualtotalquantity)));
        assertEquals(10, rowCount(same, R.id.lst_product));
        assertEquals(money(total), money(text(same, R.id.txt_order_price)), 0.001);

        // Ordering from the older cart goes straight to the pay screen with a new order id. The
        // stored order is unpaid ("0"), its amount is the cart total, and the cart is emptied.
        click(cart, R.id.btn_order);
        String orderId = started(cart, DistributorPayActivity.class).getStringExtra("PurchaseOrderId");
        JSONObject order = stored("purchaseOrders", "PurchaseOrderId", orderId);
        assertEquals("0", order.getString("OrderStatus"));
        assertEquals(money(total), order.getDouble("OrderAmount"), 0.001);
        assertEquals(0, cart().length());

        // Offline, the cart shows the network-failure toast, and edit on the resulting empty cart
        // shows the_cart_is_null toast.
        backend.stop();
        DistributorCartActivity offline = open(DistributorCartActivity.class);
        waitForToast("网络通信失败!");
        click(offline, R.id.btn_edit);
        assertEquals(offline.getString(R.string.the_cart_is_null), ShadowToast.getTextOfLatestToast());
    }
}
