package com.ixlevio.merchant;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixlevio.merchant.activity.BaseActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.StubBackend;

/**
 * Starts the stand-in back end for each test and points the JVM's proxy at it; helpers drive the
 * screens the way a user does and wait for the main looper to deliver the answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String DEALER = "13800000001";
    protected static final String DISTRIBUTOR = "13800000002";
    protected StubBackend backend;
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    @Before
    public void startBackend() throws Exception {
        backend = new StubBackend("stubs/backend/seed.json");
        int port = backend.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Lets the requests still queued on AsyncTask's serial executor (WebService calls, image loads,
     * which have no read time-out) finish while the stand-in answers, so that none is left waiting
     * on a connection the stopping server never serves.
     */
    @After
    public void stopBackend() {
        settle();
        backend.stop();
    }

    /** Waits until the WebService calls made so far have answered and their answers are delivered. */
    protected void settle() {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        waitFor("queued requests", () -> drained.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores the login as LoginActivity does. */
    protected void loggedIn(String userId, String phone) {
        RuntimeEnvironment.getApplication().getSharedPreferences("ixlevio", Context.MODE_PRIVATE).edit()
                .putString("user_id", userId).putString("phone", phone).putString("headportrait", "").commit();
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** Opens a rebate list while the store holds no rebates, lets its first load answer, then puts them back. */
    protected <T extends Activity> T openWithoutRebates(Class<T> screen) throws Exception {
        org.json.JSONArray all = backend.store().getJSONArray("rebates");
        backend.store().put("rebates", new org.json.JSONArray());
        T opened = open(screen);
        settle();
        backend.store().put("rebates", all);
        return opened;
    }

    /** Leaves a screen opened here for another one and comes back: Android stops and restarts it. */
    protected void comeBack(Activity screen) {
        screens.get(screen).pause().stop().restart().start().resume();
    }

    protected <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent());
    }

    /** Opens the screen that intent names, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Intent intent) throws Exception {
        return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the next screen that activity starts and returns its intent. */
    protected Intent started(Activity activity, Class<?> expected) {
        Intent[] next = new Intent[1];
        waitFor(expected == null ? "an activity" : expected.getSimpleName(), () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        if (expected != null) {
            assertTrue("started " + next[0].getComponent(), next[0].getComponent() != null
                    && next[0].getComponent().getClassName().equals(expected.getName()));
        }
        return next[0];
    }

    protected void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected ListAdapter rows(Activity activity, int listId) {
        ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    protected int rowCount(Activity activity, int listId) {
        ListAdapter adapter = rows(activity, listId);
        return adapter == null ? -1 : adapter.getCount();
    }

    /** The load-more footer's text, the last view of the list. */
    protected String footer(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        return text(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), R.id.txt_footer);
    }

    protected View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        return rows(activity, listId).getView(position, null, list);
    }

    protected org.json.JSONObject stored(String table, String field, String value) throws Exception {
        org.json.JSONArray rows = backend.store().getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(field).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    protected void opens(Activity screen, int button, Class<?> next) {
        click(screen, button);
        started(screen, next);
    }

    /** Picks a date in the DatePickerFragment that tapping the field opens. */
    protected void pickDate(Activity screen, int field, int year, int month, int day) {
        click(screen, field);
        choose(shownPicker(), year, month, day);
    }

    /** Opens the field's date picker, lets Android recreate the screen with it open (a rotation), then picks there. */
    protected <T extends Activity> T pickDateAcrossRecreation(ActivityController<T> screen, int field, int year, int month, int day) {
        click(screen.get(), field);
        shownPicker();
        T recreated = screen.recreate().get();
        choose(shownPicker(), year, month, day);
        return recreated;
    }

    private DatePickerDialog shownPicker() {
        waitFor("date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    private void choose(DatePickerDialog picker, int year, int month, int day) {
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls a list to its end: BaseActivity's scroll listener then loads the next page. */
    protected void scrollToEnd(BaseActivity activity, int listId) {
        ListView end = new ListView(activity) {
            @Override
            public int getLastVisiblePosition() {
                return 0;
            }

            @Override
            public int getCount() {
                return 1;
            }
        };
        end.setId(listId);
        activity.onScrollStateChanged(end, ListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

}
