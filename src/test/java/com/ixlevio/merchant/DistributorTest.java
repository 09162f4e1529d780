package com.ixlevio.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlevio.merchant.activity.ChangePassActivity;
import com.ixlevio.merchant.activity.DealerRebatesActivityNew;
import com.ixlevio.merchant.activity.DistributorHomeActivity;
import com.ixlevio.merchant.activity.DistributorInventoryActivity;
import com.ixlevio.merchant.activity.DistributorOrderListActivity;
import com.ixlevio.merchant.activity.DistributorProductListNewActivity;
import com.ixlevio.merchant.activity.DistributorSaleDetailActivity;
import com.ixlevio.merchant.activity.DistributorSaleListActivity;
import com.ixlevio.merchant.activity.DistributorStoreActivity;
import com.ixlevio.merchant.activity.LoginActivity;
import com.ixlevio.merchant.activity.MessageListActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DistributorTest extends AppTest {

    /**
     * Runs after the back end starts, so each test sees a distributor login.
     */
    @Before
    public void distributor() {
        loggedIn("U2", DISTRIBUTOR);
    }

    /**
     * Resolves a color resource to the int that getCurrentTextColor returns, so the selected and
     * unselected menu labels can be compared.
     */
    private int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    @Test
    public void homeSwitchesMenuGroupsAndOpensEveryScreen() throws Exception {
        // Marks four seeded messages read; stored returns null for a missing id, so this throws on
        // a seed that lacks one of them.
        for (String read : new String[] {"MSG20", "MSG23", "MSG26", "MSG28"}) {
            stored("messages", "MessageId", read).put("MessageStatus", "2");
        }
        // The home group is shown by default; the badge is still expected to be visible once the
        // message answer arrives.
        DistributorHomeActivity home = open(DistributorHomeActivity.class);
        assertEquals("ID:" + DISTRIBUTOR, text(home, R.id.txt_user_id));
        waitFor("unread badge", () -> home.findViewById(R.id.iv_has_message).getVisibility() == View.VISIBLE);
        // Each opens takes the next started intent from the queue, so the buttons are checked in
        // click order.
        opens(home, R.id.btn_purchase, DistributorProductListNewActivity.class);
        opens(home, R.id.btn_purchase_detail, DistributorOrderListActivity.class);
        opens(home, R.id.btn_inventory, DistributorInventoryActivity.class);
        opens(home, R.id.btn_store, DistributorStoreActivity.class);
        opens(home, R.id.btn_menu_rebate, DealerRebatesActivityNew.class);
        opens(home, R.id.btn_information, MessageListActivity.class);

        // Switching to the invoicing group colors its label bg_title and turns the home label
        // gray; the badge view is then not found at all.
        click(home, R.id.btn_invoicing);
        assertEquals(color(R.color.bg_title), ((TextView) home.findViewById(R.id.txt_invoicing)).getCurrentTextColor());
        assertEquals(color(R.color.txt_gray), ((TextView) home.findViewById(R.id.txt_home)).getCurrentTextColor());
        assertNull(home.findViewById(R.id.iv_has_message));
        opens(home, R.id.btn_cart, DistributorCartNewActivity.class);
        // The home screen is stopped and restarted, and the invoicing group and its cart button
        // are expected to be still in place.
        comeBack(home);
        assertEquals(color(R.color.bg_title), ((TextView) home.findViewById(R.id.txt_invoicing)).getCurrentTextColor());
        assertTrue(home.findViewById(R.id.btn_cart) != null);

        click(home, R.id.btn_user_info);
        assertEquals(color(R.color.bg_title), ((TextView) home.findViewById(R.id.txt_user_info)).getCurrentTextColor());
        // The user info group shows the badge again, as visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_has_message).getVisibility());
        opens(home, R.id.btn_change_password, ChangePassActivity.class);

        click(home, R.id.btn_home);
        // Going back to the home group returns the user info label to gray.
        assertEquals(color(R.color.txt_gray), ((TextView) home.findViewById(R.id.txt_user_info)).getCurrentTextColor());
        opens(home, R.id.btn_sales, DistributorSaleListActivity.class);
        opens(home, R.id.btn_logout, LoginActivity.class);

        // A status extra of 1 opens the home screen straight into the invoicing group.
        DistributorHomeActivity invoicing = open(DistributorHomeActivity.class, new Intent().putExtra("status", "1"));
        assertEquals(color(R.color.bg_title), ((TextView) invoicing.findViewById(R.id.txt_invoicing)).getCurrentTextColor());
        assertTrue(invoicing.findViewById(R.id.btn_cart) != null);
    }

    @Test
    public void salesListFiltersPagesAndOpensOrders() throws Exception {
        DistributorSaleListActivity sales = open(DistributorSaleListActivity.class);
        // Ten orders come first and the scroll adds two more, for 12 rows.
        waitFor("first page", () -> rowCount(sales, R.id.lst_rebates) == 10);
        View newest = row(sales, R.id.lst_rebates, 0);
        assertEquals("SN20260012", text(newest, R.id.txt_order_no));
        assertEquals(sales.getString(R.string.txt_orders_status_unshipping), text(newest, R.id.txt_status));
        // The newest order's row lists one product as a single child of the lst_product layout.
        assertEquals(1, ((LinearLayout) newest.findViewById(R.id.lst_product)).getChildCount());
        scrollToEnd(sales, R.id.lst_rebates);
        waitFor("second page", () -> rowCount(sales, R.id.lst_rebates) == 12);

        click(sales, R.id.btn_bonded);
        waitFor("bonded orders", () -> rowCount(sales, R.id.lst_rebates) == 3);
        // The bonded filter sends strIsFreeShipping as 1, and three orders match.
        assertEquals("1", backend.lastRequest("GetCustomerOrders").get("strIsFreeShipping"));
        click(sales, R.id.btn_normal);
        waitFor("normal orders", () -> rowCount(sales, R.id.lst_rebates) == 10);

        pickDate(sales, R.id.txt_date_from, 2026, 10, 3);
        pickDate(sales, R.id.txt_date_to, 2026, 10, 5);
        assertEquals("2026-10-03", text(sales, R.id.txt_date_from));
        click(sales, R.id.btn_dealer_search);
        waitFor("date range", () -> rowCount(sales, R.id.lst_rebates) == 3);
        // The date range travels as a JSON string in strQueryTerms; its EndDate must be the date
        // picked for txt_date_to.
        assertEquals("2026-10-05", new JSONObject(backend.lastRequest("GetCustomerOrders").get("strQueryTerms")).getString("EndDate"));
        type(sales, R.id.edt_search, "SN20260004");
        click(sales, R.id.btn_dealer_search);
        // An order number in the search box narrows the list to that one order.
        waitFor("order number", () -> rowCount(sales, R.id.lst_rebates) == 1);

        row(sales, R.id.lst_rebates, 0).findViewById(R.id.ll_order_info).performClick();
        assertEquals("O4", started(sales, DistributorSaleDetailActivity.class).getStringExtra("OrderId"));
        click(sales, R.id.btn_home);
        // Home and user info from the sales list open the home screen with status 0 and 2
        // respectively.
        assertEquals("0", started(sales, DistributorHomeActivity.class).getStringExtra("status"));
        click(sales, R.id.btn_user_info);
        assertEquals("2", started(sales, DistributorHomeActivity.class).getStringExtra("status"));

        // Each customerOrders entry wraps its order in an Orders object; O11's pay and order
        // status are changed before a fresh list loads them.
        for (int i = 0; i < backend.store().getJSONArray("customerOrders").length(); i++) {
            JSONObject o = backend.store().getJSONArray("customerOrders").getJSONObject(i).getJSONObject("Orders");
            if (o.getString("OrderId").equals("O11")) {
                o.put("PayStatus", "1").put("OrderStatus", "2");
            }
        }
        DistributorSaleListActivity editing = open(DistributorSaleListActivity.class);
        waitFor("orders to edit", () -> rowCount(editing, R.id.lst_rebates) == 10);
        click(editing, R.id.btn_edit);
        assertEquals(View.VISIBLE, editing.findViewById(R.id.ll_delete).getVisibility());
        // In edit mode the first row's checkbox is INVISIBLE, so it cannot be picked, while the
        // second row's checkbox is clicked.
        assertEquals(View.INVISIBLE, row(editing, R.id.lst_rebates, 0).findViewById(R.id.chk_edit).getVisibility());
        row(editing, R.id.lst_rebates, 1).findViewById(R.id.chk_edit).performClick();
        click(editing, R.id.btn_delete);
        // The row count is asserted right after delete, without waiting, and must drop from ten to
        // nine.
        assertEquals(9, rowCount(editing, R.id.lst_rebates));
        // After the delete the next order moves up to position 1.
        assertEquals("SN20260010", text(row(editing, R.id.lst_rebates, 1), R.id.txt_order_no));

        // Built directly so the controller can recreate the screen while the picker is open.
        DistributorSaleListActivity rotated = pickDateAcrossRecreation(Robolectric.buildActivity(DistributorSaleListActivity.class).setup(), R.id.txt_date_to, 2026, 10, 7);
        assertEquals("2026-10-07", text(rotated, R.id.txt_date_to));
    }

    @Test
    public void saleDetailNamesTheAddressAndDeliveryShipsTheOrder() throws Exception {
        Intent order = new Intent().putExtra("OrderId", "O2");
        DistributorSaleDetailActivity detail = open(DistributorSaleDetailActivity.class, order);
        // The order number text becomes non-empty only once the detail answer is delivered.
        waitFor("order detail", () -> !"".equals(text(detail, R.id.txt_order_no)));
        // Expects the province, city, district and street joined by single spaces.
        assertEquals("广东省 广州市 天河区 天河路2号", text(detail, R.id.txt_address));
        assertEquals("120.00", text(detail, R.id.txt_order_amount));
        assertEquals("1.50", text(detail, R.id.txt_taxmoney));
        assertEquals(detail.getString(R.string.txt_orders_status_unshipping), text(detail, R.id.txt_status));
        click(detail, R.id.btn_deliver_goods);
        DistributorDeliverGoodsActivity deliver = follow(started(detail, DistributorDeliverGoodsActivity.class));

        type(deliver, R.id.et_strShippingName, "顺丰速运");
        type(deliver, R.id.et_strShipSn, "SF123");
        type(deliver, R.id.et_strShipFee, "12");
        type(deliver, R.id.et_strShipFriendName, "张三");
        click(deliver, R.id.btn_submit);
        // Submitting with the friend phone empty must give the incomplete-form toast and leave the
        // order unchanged.
        waitForToast("亲，信息要填完整哦~~");
        type(deliver, R.id.et_strShipFriendPhone, "13911112222");
        click(deliver, R.id.btn_submit);
        // Once all fields are filled, a submit returns to the sales list.
        started(deliver, DistributorSaleListActivity.class);
        waitFor("delivery", () -> backend.lastRequest("OrderDelivery") != null);
        // The delivery is expected to set OrderStatus to 1 and to store the ship number as typed.
        assertEquals("1", orderField("O2", "OrderStatus"));
        assertEquals("SF123", orderField("O2", "ShipSn"));

        DistributorSaleDetailActivity shipped = open(DistributorSaleDetailActivity.class, order);
        waitFor("shipped order", () -> shipped.getString(R.string.txt_orders_status_shipped).equals(text(shipped, R.id.txt_status)));
        // A shipped order shows its status as shipped and hides the deliver button as INVISIBLE.
        assertEquals(View.INVISIBLE, shipped.findViewById(R.id.btn_deliver_goods).getVisibility());
    }

    /**
     * A linear scan of customerOrders by OrderId that returns null when no order matches; it
     * throws if an entry has no Orders object or a listed field is missing.
     */
    private String orderField(String id, String field) throws Exception {
        org.json.JSONArray orders = backend.store().getJSONArray("customerOrders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i).getJSONObject("Orders");
            if (o.getString("OrderId").equals(id)) {
                return o.getString(field);
            }
        }
        return null;
    }

    @Test
    public void inventoryByTypeNameAndPage() {
        DistributorInventoryActivity inventory = open(DistributorInventoryActivity.class);
        // Ten products come first and the scroll adds three, for 13 rows.
        waitFor("first page", () -> rowCount(inventory, R.id.lst_products_inventory) == 10);
        assertEquals("正品商品01", text(row(inventory, R.id.lst_products_inventory, 0), R.id.txt_product));
        scrollToEnd(inventory, R.id.lst_products_inventory);
        waitFor("second page", () -> rowCount(inventory, R.id.lst_products_inventory) == 13);
        click(inventory, R.id.btn_bonded);
        waitFor("bonded", () -> rowCount(inventory, R.id.lst_products_inventory) == 3);
        // The third bonded product shows an inventory of 15.
        assertEquals("15", text(row(inventory, R.id.lst_products_inventory, 2), R.id.txt_inventory));
        click(inventory, R.id.btn_normal);
        waitFor("normal again", () -> rowCount(inventory, R.id.lst_products_inventory) == 10);
        // A name search for 05 leaves the single product whose name ends in 05.
        type(inventory, R.id.edt_search, "05");
        click(inventory, R.id.btn_dealer_search);
        waitFor("by name", () -> rowCount(inventory, R.id.lst_products_inventory) == 1);
        assertEquals("正品商品05", text(row(inventory, R.id.lst_products_inventory, 0), R.id.txt_product));
    }

    @Test
    public void storeShowsLocatesAndSaves() throws Exception {
        // The permission and the last known GPS fix are set up before the screen opens, so
        // locating can read that fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(113.2643851);
        here.setLatitude(23.1291121);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // City and County codes are put on merchant M2 before loading; the spinners must show the
        // matching names, and saving must keep the codes unchanged.
        stored("merchants", "MerchantId", "M2").put("City", "14").put("County", "16");
        DistributorStoreActivity store = open(DistributorStoreActivity.class);
        waitFor("merchant", () -> "天河母婴店".equals(text(store, R.id.edt_store_name)));
        // Lets any work posted while the form was filled run before the spinner selections are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("广东省", ((Spinner) store.findViewById(R.id.edt_store_province)).getSelectedItem());
        assertEquals("深圳市", ((Spinner) store.findViewById(R.id.edt_store_city)).getSelectedItem());
        assertEquals("福田区", ((Spinner) store.findViewById(R.id.edt_store_district)).getSelectedItem());
        click(store, R.id.btn_location);
        // The fix is shown to six decimals: 113.2643851 becomes 113.264385 and 23.1291121 becomes
        // 23.129112.
        waitFor("position", () -> "113.264385".equals(text(store, R.id.edt_store_longitude)));
        assertEquals("23.129112", text(store, R.id.edt_store_latitude));

        type(store, R.id.edt_store_address, "");
        // An empty detail address blocks the save with the fill-everything toast.
        click(store, R.id.btn_save);
        waitForToast("请确认所有信息都已经填写！");
        type(store, R.id.edt_store_address, "珠江新城 6 号");
        click(store, R.id.btn_save);
        // A successful save goes to the home screen with the merchant-updated toast as the latest
        // toast.
        started(store, DistributorHomeActivity.class);
        assertEquals(store.getString(R.string.msg_info_merchant_updated), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        JSONObject merchant = stored("merchants", "MerchantId", "M2");
        assertEquals("珠江新城 6 号", merchant.getString("DetailAddress"));
        assertEquals("113.264385", merchant.getString("Longitude"));
        assertEquals("14", merchant.getString("City"));
        assertEquals("16", merchant.getString("County"));
        // The save also puts the sms_shopinfo_changed text into the distributor's outbox.
        assertTrue(backend.outbox(DISTRIBUTOR).contains(store.getString(R.string.sms_shopinfo_changed)));
    }
}
