package com.ixlevio.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixlevio.merchant.activity.ChangePassActivity;
import com.ixlevio.merchant.activity.DealerHomeActivity;
import com.ixlevio.merchant.activity.DealerInformationActivity;
import com.ixlevio.merchant.activity.DealerRebatesActivity;
import com.ixlevio.merchant.activity.DealerRebatesSearchActivity;
import com.ixlevio.merchant.activity.LoginActivity;
import com.ixlevio.merchant.activity.MessageActivity;
import com.ixlevio.merchant.activity.MessageDetailActivity;
import com.ixlevio.merchant.activity.MessageListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DealerTest extends AppTest {

    @Before
    public void dealer() {
        loggedIn("U1", DEALER);
    }

    @Test
    public void dealerHomeAndInformationShowTheUserAndOpenEachScreen() throws Exception {
        // Sets MessageStatus to 2 on four seeded messages before any screen loads; stored returns
        // null for an id that is not in the seed, so this line throws on a seed without one of
        // them.
        for (String read : new String[] {"MSG6", "MSG9", "MSG12", "MSG14"}) {
            stored("messages", "MessageId", read).put("MessageStatus", "2");
        }
        DealerHomeActivity home = open(DealerHomeActivity.class);
        assertEquals("ID:" + DEALER, text(home, R.id.txt_dealer_id));
        assertNull(home.findViewById(R.id.btn_return));
        // The badge is still expected to show with these four read, so the check waits for the
        // answer rather than reading the view at once.
        waitFor("unread badge", () -> home.findViewById(R.id.iv_has_message).getVisibility() == View.VISIBLE);
        // Each opens consumes the next started intent from the shadow's queue, so the buttons must
        // be checked in the order they are clicked.
        opens(home, R.id.btn_rebates_info, DealerRebatesActivity.class);
        opens(home, R.id.btn_rebates, DealerRebatesActivity.class);
        opens(home, R.id.btn_information, MessageListActivity.class);
        opens(home, R.id.btn_change_password, ChangePassActivity.class);
        opens(home, R.id.btn_user_info, DealerInformationActivity.class);
        opens(home, R.id.btn_logout, LoginActivity.class);
        assertTrue(home.isFinishing());

        // With one more message marked read, the information screen expects the badge to be
        // INVISIBLE.
        stored("messages", "MessageId", "MSG3").put("MessageStatus", "2");
        DealerInformationActivity info = open(DealerInformationActivity.class);
        assertEquals("ID:" + DEALER, text(info, R.id.txt_user_id));
        assertNull(info.findViewById(R.id.btn_return));
        // A recorded request alone is not enough, because its answer is delivered later on the
        // main looper, so the badge state is part of the condition.
        waitFor("message list answer", () -> backend.lastRequest("GetMessageInfo") != null
                && info.findViewById(R.id.iv_has_message).getVisibility() == View.INVISIBLE);
        opens(info, R.id.btn_change_password, ChangePassActivity.class);
        opens(info, R.id.btn_dealer_home, DealerHomeActivity.class);
        opens(info, R.id.btn_rebates, DealerRebatesActivity.class);
        opens(info, R.id.btn_information, MessageListActivity.class);
        opens(info, R.id.btn_logout, LoginActivity.class);
    }

    @Test
    public void messagesPageMarkReadOpenAndDelete() throws Exception {
        MessageListActivity list = open(MessageListActivity.class);
        // Paging is by positions: ten rows come first, and scrolling asks for positions 11 to 16,
        // of which four exist, giving 14 rows.
        waitFor("first page", () -> rowCount(list, R.id.lst_messages) == 10);
        View newest = row(list, R.id.lst_messages, 0);
        assertEquals("通知14：新品上架", text(newest, R.id.txt_msg));
        assertEquals(list.getResources().getColor(R.color.txt_red), ((TextView) newest.findViewById(R.id.txt_go)).getCurrentTextColor());
        scrollToEnd(list, R.id.lst_messages);
        waitFor("second page", () -> rowCount(list, R.id.lst_messages) == 14);
        assertEquals("11", backend.lastRequest("GetMessageInfo").get("strStartNumber"));
        assertEquals("16", backend.lastRequest("GetMessageInfo").get("strEndNumber"));

        // The click goes to the row view fetched before paging; the test expects MSG14's status in
        // the store to be 2 once the detail intent is out.
        newest.performClick();
        Intent detail = started(list, MessageDetailActivity.class);
        assertEquals("MSG14", detail.getStringExtra("MessageId"));
        assertEquals("2", stored("messages", "MessageId", "MSG14").getString("MessageStatus"));
        MessageDetailActivity shown = follow(detail);
        waitFor("detail", () -> "通知14：新品上架".equals(text(shown, R.id.txt_title)));
        assertEquals("2026-11-14 09:13:00", text(shown, R.id.txt_time));
        click(shown, R.id.btn_return);
        assertTrue(shown.isFinishing());

        click(list, R.id.btn_edit);
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_delete).getVisibility());
        assertEquals(View.VISIBLE, row(list, R.id.lst_messages, 3).findViewById(R.id.chk_edit).getVisibility());
        ((CheckBox) list.findViewById(R.id.chk_select_all)).setChecked(true);
        click(list, R.id.btn_delete);
        waitFor("empty list", () -> rowCount(list, R.id.lst_messages) == 0);
        assertEquals(null, stored("messages", "UserId", "U1"));
    }

    @Test
    public void dealerRebatesFilterPageRequestDeleteAndView() throws Exception {
        // The first load answers with no rebates, and the store is filled again afterwards, so the
        // unrebated tab must make a fresh request to reach four rows.
        DealerRebatesActivity none = openWithoutRebates(DealerRebatesActivity.class);
        click(none, R.id.btn_menu_unrebated);
        waitFor("unrebated after an empty first load", () -> rowCount(none, R.id.lst_rebates) == 4);

        DealerRebatesActivity rebates = open(DealerRebatesActivity.class);
        waitFor("first page", () -> rowCount(rebates, R.id.lst_rebates) == 10);
        scrollToEnd(rebates, R.id.lst_rebates);
        waitFor("second page", () -> rowCount(rebates, R.id.lst_rebates) == 14);
        row(rebates, R.id.lst_rebates, 0).findViewById(R.id.btn_view).performClick();
        // Row 0 of the first page carries RebateTotalId R1, which the view button passes on.
        Intent view = started(rebates, DealerRebatesSearchActivity.class);
        assertEquals("R1", view.getStringExtra("RebateTotalId"));

        click(rebates, R.id.btn_menu_unrebated);
        waitFor("unrebated tab", () -> rowCount(rebates, R.id.lst_rebates) == 4);
        assertEquals(rebates.getString(R.string.menu_unrebated), text(row(rebates, R.id.lst_rebates, 3), R.id.txt_rebate_status));
        row(rebates, R.id.lst_rebates, 0).findViewById(R.id.btn_request_rebate).performClick();
        Intent message = started(rebates, MessageActivity.class);
        // The request confirmation is read from the opened MessageActivity's intent extra msg.
        assertEquals(rebates.getString(R.string.txt_msg_req), follow(message).getIntent().getStringExtra("msg"));
        assertEquals("2", stored("rebates", "RebateTotalId", "R1").getString("RebateStatus"));
        assertTrue(backend.outbox(DEALER).contains(rebates.getString(R.string.sms_rebate_request)));
        click(rebates, R.id.btn_request_all);
        started(rebates, MessageActivity.class);
        // Request-all is expected to move the remaining unrebated batches R2 to R4 to status 2, as
        // R1 was by the single request.
        for (String id : new String[] {"R2", "R3", "R4"}) {
            assertEquals("2", stored("rebates", "RebateTotalId", id).getString("RebateStatus"));
        }

        click(rebates, R.id.btn_menu_rebated);
        // Both tabs hold four rows, so a row count cannot show that the tab switched; the first
        // row's status text is checked instead.
        waitFor("rebated tab", () -> rebates.getString(R.string.menu_rebated).equals(text(row(rebates, R.id.lst_rebates, 0), R.id.txt_rebate_status)));
        assertEquals(4, rowCount(rebates, R.id.lst_rebates));
        click(rebates, R.id.btn_edit);
        // Edit mode hides the tab bar until edit is tapped again.
        assertEquals(View.GONE, rebates.findViewById(R.id.ll_tab_bar).getVisibility());
        row(rebates, R.id.lst_rebates, 0).findViewById(R.id.chk_edit).performClick();
        click(rebates, R.id.btn_delete);
        waitFor("one rebated row deleted", () -> rowCount(rebates, R.id.lst_rebates) == 3);
        // After a delete the screen stays in edit mode: the button still reads cancel and the
        // checkboxes stay visible.
        assertEquals(rebates.getString(R.string.txt_cancel), text(rebates, R.id.btn_edit));
        assertEquals(View.VISIBLE, row(rebates, R.id.lst_rebates, 0).findViewById(R.id.chk_edit).getVisibility());
        ((CheckBox) rebates.findViewById(R.id.chk_select_all)).setChecked(true);
        click(rebates, R.id.btn_delete);
        waitFor("rebated rows deleted", () -> rowCount(rebates, R.id.lst_rebates) == 0);
        // Expects no row with RebateStatus 3 left in the store after the rebated rows are deleted.
        assertEquals(null, stored("rebates", "RebateStatus", "3"));
        click(rebates, R.id.btn_edit);
        assertEquals(View.VISIBLE, rebates.findViewById(R.id.ll_tab_bar).getVisibility());
        // Rows in status 2 from the requests above must survive, because the delete applied only
        // to the rebated tab.
        assertNotNull(stored("rebates", "RebateStatus", "2"));
    }

    @Test
    public void rebateDetailsPageDatePickersAndRequestTheBatch() throws Exception {
        // Empty ApplyTime and RebateTime extras stand for a batch that has not yet been requested
        // or paid.
        Intent batch = new Intent().putExtra("RebateStatus", "1").putExtra("RebateTotalId", "R1").putExtra("RebateMoney", "100.00")
                .putExtra("ApplyTime", "").putExtra("RebateTime", "");
        DealerRebatesSearchActivity details = open(DealerRebatesSearchActivity.class, batch);
        assertEquals("100.00", text(details, R.id.txt_curr_rebate));
        waitFor("first page", () -> rowCount(details, R.id.lst_rebates) == 10);
        View first = row(details, R.id.lst_rebates, 0);
        assertEquals("SOR101", text(first, R.id.txt_order_no));
        // Expects the rebate amount shown with the currency sign and two decimals.
        assertEquals("￥5.00", text(first, R.id.txt_rebate_account));
        assertEquals(details.getString(R.string.menu_unrebated), text(first, R.id.txt_rebate_status));
        scrollToEnd(details, R.id.lst_rebates);
        // Ten rows come first, then the scroll adds the last two orders of the batch, for 12 rows.
        waitFor("second page", () -> rowCount(details, R.id.lst_rebates) == 12);

        // The month is passed 1-based; choose subtracts one for DatePickerDialog's 0-based month,
        // so 1 becomes 0 here, and the field then shows a zero-padded year-month-day.
        pickDate(details, R.id.txt_date_from, 2026, 1, 5);
        assertEquals("2026-01-05", text(details, R.id.txt_date_from));

        click(details, R.id.btn_request_all);
        waitFor("batch requested", () -> backend.lastRequest("SubmitRebateApply") != null);
        assertEquals("R1", backend.lastRequest("SubmitRebateApply").get("strRebateTotalId"));
        assertEquals("2", stored("rebates", "RebateTotalId", "R1").getString("RebateStatus"));
        // The message screen is checked only after the request is recorded, and the outbox after
        // that.
        started(details, MessageActivity.class);
        assertTrue(backend.outbox(DEALER).contains(details.getString(R.string.sms_rebate_request)));

        // Built directly with Robolectric.buildActivity because pickDateAcrossRecreation needs the
        // controller, which open keeps private; the picker must still set the field on the
        // recreated instance.
        DealerRebatesSearchActivity rotated = pickDateAcrossRecreation(Robolectric.buildActivity(DealerRebatesSearchActivity.class, batch).setup(), R.id.txt_date_to, 2026, 2, 8);
        assertEquals("2026-02-08", text(rotated, R.id.txt_date_to));
    }
}
