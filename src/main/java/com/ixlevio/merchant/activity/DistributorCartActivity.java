/*
 * Shows a distributor's purchase cart as a paged list, lets rows be edited, deleted, re-counted
 * and submitted as an order, and keeps a counter and total in step with the server. Every server
 * request goes through WebService.call with a numeric id, and every reply comes back to
 * onWebServiceCallBack, which branches on that id: 0 loads the first window, 4 appends the next, 1
 * deletes, 3 changes a quantity and 2 submits, while 5 and 6 are follow-up loads sent from the
 * reply handler. The row list shoppingCartList is shared by the activity, the adapter and each row
 * view, and all three write flags and quantities straight into its JSON objects. Paging state
 * lives in mStartNumber and mEndNumber, which makeSearchParams reads, so a window must be set
 * before a request is built.
 */
package com.ixlevio.merchant.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevio.merchant.R;
import com.ixlevio.merchant.webservice.WebService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is registered as the click listener for its buttons and as the list's scroll
 * listener. endPositionEvent is overridden to fetch the next window of rows.
 */
public class DistributorCartActivity extends BaseActivity {

    /**
     * Holds the last TotalQuantity read from a reply; here it only decides the counter text.
     */
    private int maxSize = 0;

    /**
     * First position of the window, sent as strStartNumber; full loads and deletes reset it to 1.
     */
    private int mStartNumber = 1;
    /**
     * Last position of the window; a full load asks for 1 to 10.
     */
    private int mEndNumber = 10;
    /**
     * Added to the new start to get the next end, so every page after the first spans six
     * positions, e.g. 11 to 16.
     */
    private int mAddCount = 5;

    /**
     * Null until the first reply for id 0 or 6. Each element is a server row plus the local keys
     * editFlg and checked, and the adapter and row views read and write these same objects.
     */
    private List<JSONObject> shoppingCartList = null;

    /**
     * Created by the first load. Later, id 0 replaces it, while ids 4, 6 and 10 only notify it.
     */
    private ProductListAdapter mCartListAdapter = null;

    /**
     * Copied into each row's editFlg whenever rows are built or edit mode is toggled.
     */
    private boolean editMode = false;

    /**
     * Read from shared preferences on create; null when "user_id" was never stored. Every request
     * sends it as strUserId.
     */
    private String userId;

    /**
     * One client bound to "ShoppingCartManage" serves the click, paging and quantity requests;
     * follow-up loads 5 and 6 each use a fresh instance.
     */
    private WebService webService;

    private ListView mLvCartProduct;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distributor_cart);

        SharedPreferences sp = getSharedPreferences("ixlevio", MODE_PRIVATE);
        userId = sp.getString("user_id", null);

        webService = new WebService(DistributorCartActivity.this, "ShoppingCartManage");

        findViewById(R.id.btn_return).setOnClickListener(this);

        //Edit button
        findViewById(R.id.btn_edit).setOnClickListener(this);

        //CheckBox select all
        CheckBox chkSelectAll = findViewById(R.id.chk_select_all);
        // Ticking select all writes the same checked value into every row and redraws. Before the
        // first load the list is null, so the loop throws and the catch shows the system error.
        chkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    for (JSONObject model : shoppingCartList) {
                        model.put("checked", isChecked);
                    }

                    mCartListAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    showSysErr();
                }
            }
        });

        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_order).setOnClickListener(this);

        mLvCartProduct = findViewById(R.id.lst_product);
        // The load-more footer is attached here, while the adapter is set only later, when the id
        // 0 reply arrives.
        mLvCartProduct.addFooterView(mLoadMoreFooter);
        mLvCartProduct.setOnScrollListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs each time the activity comes to the foreground, so returning from the pay screen
        // reloads the cart from the first window.
        try {
            getCartProductData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current window fields, so callers move mStartNumber and mEndNumber before calling
     * this.
     */
    private Map<String, String> makeSearchParams() {
        Map<String, String> param = new HashMap<>();

        //用户ID
        param.put("strUserId", userId);
        //购物车类型 2:采购
        param.put("strCartType", "2");
        //开始位置
        param.put("strStartNumber", String.valueOf(mStartNumber));
        //结束位置
        param.put("strEndNumber", String.valueOf(mEndNumber));

        return param;
    }

    @Override
    protected void endPositionEvent(int viewId) {

        // Moves the window past the last one: after 1 to 10 comes 11 to 16, then 17 to 22. The
        // reply returns as id 4 and is appended, or switches the footer to no-more when empty.
        mStartNumber = mEndNumber + 1;
        mEndNumber = mStartNumber + mAddCount;

        webService.call(4, "GetShoppingCartInfo", makeSearchParams());
    }

    /**
     * Call id 0 is a full load from the first window, which replaces the rows and creates a new
     * adapter.
     */
    private void getCartProductData() throws JSONException {
        // Resetting the window here means a later endPositionEvent continues from 11.
        mStartNumber = 1;
        mEndNumber = 10;
        webService.call(0, "GetShoppingCartInfo", makeSearchParams());
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        switch (viewId) {
            case R.id.btn_return:
                backward();
                break;
            case R.id.btn_edit:
                // Before the cart has loaded there are no rows to edit.
                if (shoppingCartList == null) {
                    showToast(getString(R.string.the_cart_is_null));
                    return;
                }
                // Flips edit mode; the edit button's label and the visible bar, order or edit,
                // swap to match.
                editMode = !editMode;

                if (editMode == true) {
                    TextView txt = (TextView) v;
                    txt.setText(R.string.txt_cancel);

                    findViewById(R.id.order_bar).setVisibility(View.GONE);
                    findViewById(R.id.edit_bar).setVisibility(View.VISIBLE);
                } else {
                    TextView txt = (TextView) v;
                    txt.setText(R.string.txt_edit);

                    findViewById(R.id.order_bar).setVisibility(View.VISIBLE);
                    findViewById(R.id.edit_bar).setVisibility(View.GONE);
                }

                // Every row enters or leaves edit mode unchecked, so a selection never survives a
                // toggle.
                try {
                    for (JSONObject model : shoppingCartList) {
                        model.put("editFlg", editMode);
                        model.put("checked", false);
                    }
                } catch (JSONException e) {
                }

                mCartListAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_delete:
                // Joins the SKU ids of checked rows with commas, e.g. rows A1 and B2 checked give
                // "A1,B2". getBoolean relies on every row having a checked key, which the reply
                // handler and the edit toggle add.
                StringBuffer deletedId = new StringBuffer();
                try {
                    for (JSONObject model : shoppingCartList) {
                        if (model.getBoolean("checked")) {
                            if (deletedId.length() > 0) {
                                deletedId.append(",");
                            }

                            deletedId.append(model.getString("ProductSKUId"));
                        }
                    }
                } catch (JSONException e) {

                }

                // Leaves edit mode through the edit button's own handler, which also clears every
                // checked flag; that is why the ids are gathered before this call.
                onClick(findViewById(R.id.btn_edit));

                // With nothing checked no request is sent, although edit mode has still been left.
                if (deletedId.length() > 0) {
                    // The reload after the delete starts at the first window.
                    mStartNumber = 1;
                    mEndNumber = 10;
                    Map<String, String> param = new HashMap<>();
                    //用户ID
                    param.put("strUserId", userId);
                    //购物车类型 2:采购
                    param.put("strCartType", "2");
                    //SKU id
                    param.put("strProductSKUId", deletedId.toString());
                    //记录日志
                    param.put("strLoginfo", getLogInfo("购物车"));

                    // The reply comes back as id 1. A non-empty reply triggers a full reload as id
                    // 0, and an empty one a reload as id 6 using the window set just above.
                    webService.call(1, "DeleteShoppingCartInfo", param);
                }
                break;
            case R.id.btn_order:
                try {
                    if (shoppingCartList == null || shoppingCartList.isEmpty()) {
                        showToast("购物车是空的。");
                        return;
                    }

                    Map<String, String> param = new HashMap<>();
                    //用户ID
                    param.put("strUserId", userId);
                    //购物车类型
                    param.put("strCartType", "2");
                    //仓库ID
                    param.put("strWarehouseId", "");
                    //记录日志
                    param.put("strLoginfo", getLogInfo("购物车"));

                    // The reply, id 2, is a single JSONObject whose OrderId opens the pay screen.
                    webService.call(2, "SubmitShoppingCartInfo", param);
                } catch (Exception ex) {
                    showSysErr();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onWebServiceCallBack(int id, Object result) throws JSONException {
        JSONObject resultData;

        // The submit reply is a JSONObject rather than an array, so it is handled before the
        // branch below casts results to JSONArray. OrderId is passed to DistributorPayActivity as
        // PurchaseOrderId.
        if (id == 2) {
            resultData = (JSONObject) result;
            if (resultData.has("OrderId")) {
                String purchaseOrderId = resultData.getString("OrderId");

                Intent intent = new Intent();
                intent.putExtra("PurchaseOrderId", purchaseOrderId);
                forward(DistributorPayActivity.class, intent);
            } else {
                Toast.makeText(this, "订单号取得失败", Toast.LENGTH_SHORT).show();
            }
        } else if (result != null && ((JSONArray) result).length() > 0) {
            resultData = ((JSONArray) result).getJSONObject(0);
            DecimalFormat df;
            switch (id) {
                case 0:
                    if (resultData.has("TotalShoppingCart")) {
                        JSONObject resultTotal = resultData.getJSONArray("TotalShoppingCart").getJSONObject(0);

                        maxSize = resultTotal.getInt("TotalQuantity");
                        // The counter shows the exact quantity up to 99 and "99+" above it: 42
                        // shows "42", and 120 shows "99+".
                        if (maxSize > 99) {
                            ((TextView) findViewById(R.id.txt_cart_count)).setText("99+");
                        } else {
                            ((TextView) findViewById(R.id.txt_cart_count)).setText(resultTotal.getString("TotalQuantity"));
                        }

                        double dbProductAmount = resultTotal.getDouble("ProductAmount");
                        // Groups thousands and keeps two decimals, so 1234567.5 becomes
                        // "￥1,234,567.50" and 0 becomes "￥0.00".
                        df = new DecimalFormat("#,###,##0.00");
                        ((TextView) findViewById(R.id.txt_order_price)).setText("￥" + df.format(dbProductAmount));
                    } else {
                        Toast.makeText(this, "购物车信息取得失败", Toast.LENGTH_SHORT).show();
                    }

                    if (resultData.has("ShoppingCart")) {
                        JSONArray shoppingCartArray = resultData.getJSONArray("ShoppingCart");

                        // A full load replaces the list and builds a new adapter, which drops
                        // appended pages. Each row takes the current edit mode and starts
                        // unchecked.
                        shoppingCartList = new ArrayList<>();

                        for (int i = 0; i < shoppingCartArray.length(); i++) {
                            JSONObject productItem = shoppingCartArray.getJSONObject(i);
                            productItem.put("editFlg", editMode);
                            productItem.put("checked", false);

                            shoppingCartList.add(productItem);
                        }

                        mCartListAdapter = new ProductListAdapter(DistributorCartActivity.this);

                        mLvCartProduct.setAdapter(mCartListAdapter);
                    } else {
                        Toast.makeText(this, "购物车信息取得失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    try {
                        // A delete whose reply is non-empty reloads the cart from the first window
                        // as id 0.
                        getCartProductData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    if (resultData.has("OrderId")) {
                        String purchaseOrderId = resultData.getString("OrderId");

                        Intent intent = new Intent();
                        intent.putExtra("PurchaseOrderId", purchaseOrderId);
                        forward(DistributorPayActivity.class, intent);
                    } else {
                        Toast.makeText(this, "订单号取得失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                //更新了数量
                case 5:
                    // Id 5 follows a quantity change and refreshes only the counter and total. The
                    // rows stay as the row views already updated them.
                    if (resultData.has("TotalShoppingCart")) {
                        JSONObject resultTotal = resultData.getJSONArray("TotalShoppingCart").getJSONObject(0);

                        maxSize = resultTotal.getInt("TotalQuantity");
                        if (maxSize > 99) {
                            ((TextView) findViewById(R.id.txt_cart_count)).setText("99+");
                        } else {
                            ((TextView) findViewById(R.id.txt_cart_count)).setText(resultTotal.getString("TotalQuantity"));
                        }

                        double dbProductAmount = resultTotal.getDouble("ProductAmount");
                        df = new DecimalFormat("#,###,##0.00");
                        ((TextView) findViewById(R.id.txt_order_price)).setText("￥" + df.format(dbProductAmount));
                    } else {
                        Toast.makeText(this, "购物车信息取得失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 6:
                    // Id 6 follows a delete whose reply was empty. It replaces totals and rows but
                    // notifies the existing adapter instead of creating one, because the adapter
                    // reads shoppingCartList on every call.
                    if (resultData.has("TotalShoppingCart")) {
                        JSONObject resultTotal = resultData.getJSONArray("TotalShoppingCart").getJSONObject(0);
                        maxSize = resultTotal.getInt("TotalQuantity");
                        if (maxSize > 99) {
                            ((TextView) findViewById(R.id.txt_cart_count)).setText("99+");
                        } else {
                            ((TextView) findViewById(R.id.txt_cart_count)).setText(resultTotal.getString("TotalQuantity"));
                        }

                        double dbProductAmount = resultTotal.getDouble("ProductAmount");
                        df = new DecimalFormat("#,###,##0.00");
                        ((TextView) findViewById(R.id.txt_order_price)).setText("￥" + df.format(dbProductAmount));
                    } else {
                        Toast.makeText(this, "购物车信息取得失败", Toast.LENGTH_SHORT).show();
                    }

                    if (resultData.has("ShoppingCart")) {
                        JSONArray shoppingCartArray = resultData.getJSONArray("ShoppingCart");

                        shoppingCartList = new ArrayList<JSONObject>();

                        for (int i = 0; i < shoppingCartArray.length(); i++) {
                            JSONObject productItem = shoppingCartArray.getJSONObject(i);
                            productItem.put("editFlg", editMode);
                            productItem.put("checked", false);

                            shoppingCartList.add(productItem);
                        }

                        mCartListAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, "购物车信息取得失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 4:
                case 10:
                    // No totals are read for these ids; only rows are added.
                    if (resultData.has("ShoppingCart")) {
                        JSONArray shoppingCartArray = resultData.getJSONArray("ShoppingCart");

                        for (int i = 0; i < shoppingCartArray.length(); i++) {
                            JSONObject productItem = shoppingCartArray.getJSONObject(i);
                            productItem.put("editFlg", editMode);
                            productItem.put("checked", false);

                            // Ids 4 (the next page) and 10 append to the current list instead of
                            // replacing it, so earlier pages stay visible.
                            shoppingCartList.add(productItem);
                        }

                        mCartListAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, "购物车信息取得失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } else {
            // Handles null or empty replies, switching on the same ids.
            switch (id) {
                case 4:
                    // The next page returned nothing, so the footer now shows that there are no
                    // more rows.
                    setLoadMoreFooterStatus(FOOTER_STATUS_NO_MORE);
                    break;
                case 6:
                case 0:
                    // A full load or post-delete reload with no rows shows an empty list, a
                    // counter of "0" and a blank total. An adapter is created only if none exists
                    // yet.
                    shoppingCartList = new ArrayList<JSONObject>();

                    if (mCartListAdapter != null) {
                        mCartListAdapter.notifyDataSetChanged();
                    } else {
                        mCartListAdapter = new ProductListAdapter(DistributorCartActivity.this);
                        mLvCartProduct.setAdapter(mCartListAdapter);
                    }
                    ((TextView) findViewById(R.id.txt_cart_count)).setText("0");
                    ((TextView) findViewById(R.id.txt_order_price)).setText("");
                    break;
                case 1:
                    // A delete with an empty reply reloads through a new WebService instance as id
                    // 6, using the window that onClick already reset to 1 to 10.
                    WebService webServices = new WebService(this, "ShoppingCartManage");
                    webServices.call(6, "GetShoppingCartInfo", makeSearchParams());
                    break;
                case 3:
                    // An update with an empty reply re-reads positions 1 up to the current
                    // mEndNumber as id 5, and that reply refreshes only the totals.
                    Map<String, String> param = new HashMap<String, String>();
                    //用户ID
                    param.put("strUserId", userId);
                    //购物车类型 2:采购
                    param.put("strCartType", "2");
                    //开始位置
                    param.put("strStartNumber", String.valueOf(1));
                    //结束位置
                    param.put("strEndNumber", String.valueOf(mEndNumber));

                    WebService webServiceCart = new WebService(DistributorCartActivity.this, "ShoppingCartManage");

                    webServiceCart.call(5, "GetShoppingCartInfo", param);
                    break;
            }
        }
    }

    /**
     * Reads the shoppingCartList field at each call, so assigning a new list and notifying is
     * enough to show new rows.
     */
    class ProductListAdapter extends BaseAdapter {
        private final Context mContext;

        public ProductListAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            // There is no null check here; the activity creates the adapter only after assigning
            // the list.
            return shoppingCartList.size();
        }

        @Override
        public Object getItem(int position) {
            // Both getItem and getItemId return the position, not the row object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProductListItem item = null;
            try {
                // A fresh row view is built on each call from the row object at that position.
                JSONObject model = shoppingCartList.get(position);
                item = new ProductListItem(mContext, model);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return item;
        }
    }

    /**
     * Inflates the cart item layout into itself and keeps the same JSONObject held by the list, so
     * quantity and checked changes made here are seen by the activity's delete logic.
     */
    class ProductListItem extends LinearLayout {
        private JSONObject itemModel;

        public ProductListItem(Context context, JSONObject model) throws JSONException {
            super(context);

            inflate(getContext(), R.layout.item_cart_product, this);

            itemModel = model;

            // A null model leaves the inflated children invisible and skips binding and listeners.
            if (model == null) {
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).setVisibility(View.INVISIBLE);
                }
                return;
            }

            // The row must carry checked, ProductSKUName, SellPrice, Quantity, editFlg and
            // MerchantInitiaQuantity; a missing key throws JSONException out of the constructor.
            setSelect(model.getBoolean("checked"));
            setProductName(model.getString("ProductSKUName"));
            setProductPrice(model.getString("SellPrice"));
            setProductCount(model.getInt("Quantity"));

            setEditFlg(model.getBoolean("editFlg"));
            // A line already at its minimum starts with the minus button disabled.
            setDelCountEnabled(model.getInt("Quantity"));

            // Plus adds one MerchantRecruitment step, and minus below subtracts the same step.
            findViewById(R.id.btn_add_count).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        updateProductCount(itemModel.getInt("MerchantRecruitment"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            findViewById(R.id.btn_del_count).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        updateProductCount(itemModel.getInt("MerchantRecruitment") * -1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Stores the tick in the row object, where the delete button looks for it.
            findViewById(R.id.chk_edit).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        itemModel.put("checked", ((CheckBox) v).isChecked());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public void setProductName(String productName) {
            TextView txtProductName = findViewById(R.id.txt_product_name);
            txtProductName.setText(productName);
        }

        /**
         * Empty or null text shows "￥0.00", and "12.5" shows "￥12.50".
         */
        public void setProductPrice(String productPrice) {
            double dbProductPrice = 0;
            if (!TextUtils.isEmpty(productPrice)) {
                dbProductPrice = Double.valueOf(productPrice);
            }

            DecimalFormat df = new DecimalFormat("￥0.00");
            TextView txtProductPrice = findViewById(R.id.txt_product_price);
            txtProductPrice.setText(df.format(dbProductPrice));
        }

        /**
         * Applies the signed step locally first, to quantity, label and minus button, then sends
         * only the step as strNumber, not the new total. With Quantity 10 and step 5, plus gives
         * 15 and sends "5", and minus gives 5 and sends "-5". The reply arrives as id 3.
         */
        private void updateProductCount(int productCount) {
            try {
                int count = itemModel.getInt("Quantity");
                count += productCount;
                itemModel.put("Quantity", count);

                TextView txtProductCount = findViewById(R.id.txt_product_count);
                txtProductCount.setText(String.valueOf(count));
                setDelCountEnabled(count);

                Map<String, String> param = new HashMap<String, String>();
                //用户ID
                param.put("strUserId", userId);
                //购物车类型 2:采购
                param.put("strCartType", "2");
                //SKU id
                param.put("strProductSKUId", itemModel.getString("ProductSKUId"));
                //数量
                param.put("strNumber", String.valueOf(productCount));
                //来源
                param.put("strCartSource", "4");
                //记录日志
                param.put("strLoginfo", getLogInfo("购物车"));

                webService.call(3, "UpdateShoppingCartInfo", param);
            } catch (Exception ex) {
                showSysErr();
            }
        }

        /**
         * Minus is disabled at or below MerchantInitiaQuantity: with a minimum of 5, count 5
         * disables it and 6 enables it. The icon and the enabled state always change together.
         */
        private void setDelCountEnabled(int count) throws JSONException {
            if (count <= itemModel.getInt("MerchantInitiaQuantity")) {
                ((ImageView) findViewById(R.id.btn_del_count)).setImageResource(R.drawable.cart_del_disable);
                ((ImageView) findViewById(R.id.btn_del_count)).setEnabled(false);
            } else {
                ((ImageView) findViewById(R.id.btn_del_count)).setImageResource(R.drawable.cart_del_enable);
                ((ImageView) findViewById(R.id.btn_del_count)).setEnabled(true);
            }
        }

        /**
         * Only sets the label; Quantity in the model is not touched.
         */
        public void setProductCount(int productCount) throws JSONException {
            TextView txtProductCount = findViewById(R.id.txt_product_count);
            txtProductCount.setText(String.valueOf(productCount));
        }

        /**
         * Writes the flag back into the model as well as ticking the box.
         */
        public void setSelect(boolean selected) throws JSONException {
            itemModel.put("checked", selected);

            CheckBox chkEdit = findViewById(R.id.chk_edit);
            chkEdit.setChecked(selected);
        }

        public void setEditFlg(boolean isEditModel) {
            if (isEditModel == true) {
                // In edit mode the right padding becomes width*-3 in int, divided by 35.5 as a
                // double and truncated, so a width of 710 gives -2130/35.5 = -60. A view not yet
                // laid out reports width 0, which gives a right padding of 0.
                int savePadding = findViewById(R.id.product_listitem).getPaddingTop();
                int itemWidth = findViewById(R.id.product_listitem).getWidth();

                findViewById(R.id.chk_edit).setVisibility(View.VISIBLE);
                findViewById(R.id.product_listitem).setPadding(savePadding, savePadding, Double.valueOf(itemWidth * -3 / 35.5).intValue(), savePadding);
            } else {
                // Outside edit mode all four sides take the current top padding.
                int savePadding = findViewById(R.id.product_listitem).getPaddingTop();

                findViewById(R.id.chk_edit).setVisibility(View.GONE);
                findViewById(R.id.product_listitem).setPadding(savePadding, savePadding, savePadding, savePadding);
            }
        }
    }

}
