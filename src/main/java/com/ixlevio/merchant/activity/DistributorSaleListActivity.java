/*
 * Shows a distributor's sales orders in a paged list, fetched through the "GetCustomerOrders" call
 * of the OrdersManage web service. search sets a row window and a mode (0 first load, 1 condition
 * search, 2 load more), and makeSearchParams reads the date and text filters plus the product
 * type. onWebServiceCallBack receives the same mode and uses it to replace or extend
 * mSalesModelList. SalesListAdapter builds one SalesListItem per row from that shared list. Each
 * row's JSON object also carries "checked" and "editFlg" keys, which the edit and delete buttons
 * toggle and read.
 */
package com.ixlevio.merchant.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.merchant.R;
import com.ixlevio.merchant.fragment.DatePickerFragment;
import com.ixlevio.merchant.util.ScreenManager;
import com.ixlevio.merchant.webservice.WebService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistributorSaleListActivity extends BaseActivity {
    
    /**
     * Order status codes as strings; setEditFlg compares the row's OrderStatus against the
     * canceled and invalid values, and the home and return paths pass the unconfirmed value as the
     * "status" extra.
     */
    public static final String STATUS_UNCONFIRMED = "0";
    public static final String STATUS_CONFIRMED = "1";
    public static final String STATUS_CANCELED = "2";
    public static final String STATUS_INVALID = "3";
    public static final String STATUS_RETURNS = "4";
    
    /**
     * Used only by setProductTypeBtnStatus to pick the selected or unselected colors for the
     * product-type buttons.
     */
    private static final String PRODUCT_TYPE_STATUS_SELECTED = "1";
    private static final String PRODUCT_TYPE_STATUS_UNSELECTED = "2";
    
    private WebService mWebService;
    
    private SalesListAdapter mSalesAdapter = null;
    /**
     * Rows from the server in display order, shared by the adapter, the edit and delete handlers
     * and the callback; it stays null until the first non-empty result or an empty condition
     * search arrives.
     */
    private List<JSONObject> mSalesModelList = null;
    
    /**
     * Flipped by btn_edit and copied into every row's "editFlg" so each rebuilt item knows whether
     * to show its checkbox.
     */
    private boolean editMode = false;
    
    private ListView mLvSale;
    private Button mBtnNormal;
    private Button mBtnBonded;
    
    /**
     * Row window sent to the server; it starts at 1..10 and search moves it, so these must only
     * change through search to keep paging consistent.
     */
    private int mStartNumber = 1;
    private int mEndNumber = 10;
    /**
     * Step used for load-more: after 1..10 the next window is 11..16, since end becomes start plus
     * this value.
     */
    private int mAddCount = 5;
    
    // 产品类型(正品：0, 保税品：1)
    private String mProductType = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distributor_sale_list);
        mWebService = new WebService(this, "OrdersManage");
        // 返回按钮
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);
        // 经销商检索按钮
        findViewById(R.id.btn_dealer_search).setOnClickListener(this);
        mBtnNormal = (Button)findViewById(R.id.btn_normal);
        mBtnNormal.setOnClickListener(this);
        mBtnBonded = (Button)findViewById(R.id.btn_bonded);
        mBtnBonded.setOnClickListener(this);
        
        findViewById(R.id.txt_date_from).setOnClickListener(this);
        findViewById(R.id.txt_date_to).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);
        findViewById(R.id.btn_user_info).setOnClickListener(this);
        
        mLvSale = (ListView)findViewById(R.id.lst_rebates);
        // The footer comes from BaseActivity and must be added before the adapter is set; the
        // activity itself is the scroll listener that drives load-more.
        mLvSale.addFooterView(mLoadMoreFooter);
        mLvSale.setOnScrollListener(this);
        
        // 0: 初次检索, 1: 条件检索, 2: 加载更多
        search(0);
    }

    /**
     * Load-more hook inherited from BaseActivity; it ignores viewId and always requests the next
     * window in mode 2.
     */
    @Override
    protected void endPositionEvent(int viewId) {
        search(2);
    }
    
    /**
     * Builds the request map from the current window, product type and on-screen filters. The date
     * and order filters travel as one JSON string under "strQueryTerms". If JSONObject.put throws,
     * the error is shown, and the partly filled map is still returned and sent.
     */
    private Map<String, String> makeSearchParams(){
        Map<String, String> param = new HashMap<String, String>();
        try{
            // 当前登录的商家ID
            param.put("strUserId", getLoginUserId());
            // 每次加载的范围
            param.put("strStartNumber", String.valueOf(mStartNumber));
            param.put("strEndNumber", String.valueOf(mEndNumber));
            // 产品类型
            param.put("strIsFreeShipping", mProductType);
            // 检索条件
            String dateFrom = ((TextView)this.findViewById(R.id.txt_date_from)).getText().toString();
            String dateTo = ((TextView)this.findViewById(R.id.txt_date_to)).getText().toString();
            String orderInfo = ((TextView)this.findViewById(R.id.edt_search)).getText().toString();

            JSONObject query = new JSONObject();
            query.put("StartDate", dateFrom);
            query.put("EndDate", dateTo);
            query.put("OrderInfo", orderInfo);

            // The query object is serialized here, so later edits to the text fields only take
            // effect on the next search.
            param.put("strQueryTerms", query.toString());
            
            // The SKU name filter is always sent empty from this screen.
            param.put("strProductSKUName", "");
            
        }catch (Exception e){
            this.showSysErr();
        }
        return param;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        Intent intent = new Intent();
        switch (viewId){
            case R.id.btn_return:
                this.backward();
                break;
            case R.id.btn_user_info:
                // Opens the home screen with a "status" extra, then removes this activity from
                // ScreenManager's stack so it is not returned to.
                intent.putExtra("status", "2");
                this.forward(DistributorHomeActivity.class, intent);
                ScreenManager.getScreenManager().popActivity(this);
                break;
            case R.id.btn_edit:
                try {
                    // Toggles the mode and pushes it into every row, so items rebuilt by
                    // notifyDataSetChanged show or hide their checkboxes to match; the delete bar
                    // and button label follow the same flag.
                    this.editMode = !this.editMode;
                    for (JSONObject model : this.mSalesModelList) {
                        model.put("editFlg", this.editMode);
                    }
                    this.findViewById(R.id.ll_delete).setVisibility(
                            this.editMode?View.VISIBLE:View.GONE);
                    ((TextView)this.findViewById(R.id.btn_edit)).setText(
                            this.editMode?R.string.txt_cancel:R.string.txt_edit);
                    this.mSalesAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    this.showSysErr();
                }
                break;
            case R.id.btn_home:
                intent.putExtra("status", STATUS_UNCONFIRMED);
                this.forward(DistributorHomeActivity.class, intent);
                ScreenManager.getScreenManager().popActivity(this);
                break;
            case R.id.btn_delete:
                try {
                    // Walks backwards so removing index i does not shift the rows still to be
                    // checked. For example, with rows 0..3 and rows 1 and 3 checked, 3 is removed
                    // first and then 1, with no skips.
                    for (int i = this.mSalesModelList.size() - 1; i >= 0 ; i--) {
                        if (this.mSalesModelList.get(i).getBoolean("checked")){
                            this.mSalesModelList.remove(i);
                        }
                    }
                    this.mSalesAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    this.showSysErr();
                }
                break;
            case R.id.txt_date_from:
                // Each date field gets its own picker bound to that TextView; the chosen date is
                // read back as text by makeSearchParams.
                DatePickerFragment dpf = new DatePickerFragment((TextView)this.findViewById(R.id.txt_date_from));
                dpf.show(getFragmentManager(), "datepicker");
                break;
            case R.id.txt_date_to:
                DatePickerFragment dpf2 = new DatePickerFragment((TextView)this.findViewById(R.id.txt_date_to));
                dpf2.show(getFragmentManager(), "datepicker");
                break;
            case R.id.btn_dealer_search:
                search(1);
                break;
            case R.id.btn_normal:
                // Sets the type sent as "strIsFreeShipping", restyles both buttons so only one
                // looks selected, and reloads from row 1 in mode 1.
                this.mProductType = "0";
                this.setProductTypeBtnStatus(mBtnNormal, PRODUCT_TYPE_STATUS_SELECTED);
                this.setProductTypeBtnStatus(mBtnBonded, PRODUCT_TYPE_STATUS_UNSELECTED);
                search(1);
                break;
            case R.id.btn_bonded:
                this.mProductType = "1";
                this.setProductTypeBtnStatus(mBtnNormal, PRODUCT_TYPE_STATUS_UNSELECTED);
                this.setProductTypeBtnStatus(mBtnBonded, PRODUCT_TYPE_STATUS_SELECTED);
                search(1);
                break;
        }

    }
    
    /**
     * Any status other than the selected constant, including null, falls to the unselected colors.
     */
    private void setProductTypeBtnStatus(Button button, String status){
        if (PRODUCT_TYPE_STATUS_SELECTED.equals(status)){
            button.setTextColor(getResources().getColor(R.color.txt_white));
            button.setBackgroundColor(getResources().getColor(R.color.bg_title));
        } else {
            button.setTextColor(getResources().getColor(R.color.btn_text));
            button.setBackgroundColor(getResources().getColor(R.color.txt_white));
        }
    }

    /**
     * id is the mode passed to search, so the same result array replaces the list in modes 0 and 1
     * and is appended in mode 2. A result that is not a JSONArray throws here, and the catch shows
     * the system error.
     */
    @Override
    public void onWebServiceCallBack(int id, Object result) {

        try{
            JSONArray dataArray = (JSONArray)result;
            
            if(dataArray != null && dataArray.length() > 0){
                List<JSONObject> dataList = new ArrayList<JSONObject>();

                for(int i=0; i< dataArray.length(); i++){
                    JSONObject data = dataArray.getJSONObject(i);
                    
                    // Every incoming row starts unchecked and not in edit layout, whatever
                    // editMode currently is.
                    data.put("checked", false);
                    data.put("editFlg", false);

                    dataList.add(data);
                }
                 
                switch(id){
                    case 0:
                        mSalesModelList = dataList;
                        // The first load always builds a fresh adapter, because the list instance
                        // has just been replaced.
                        mSalesAdapter = new SalesListAdapter(this);
                        mLvSale.setAdapter(mSalesAdapter);
                        break;
                    case 1:
                        mSalesModelList = dataList;

                        // A condition search may arrive before any adapter exists, for example if
                        // the first load returned nothing. In that case an adapter is created;
                        // otherwise the existing one is refreshed against the new list.
                        if(mSalesAdapter == null){
                            mSalesAdapter = new SalesListAdapter(this);
                            mLvSale.setAdapter(mSalesAdapter);
                        }else{
                            mSalesAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 2:
                        if(dataList != null && !dataList.isEmpty()){
                            // Appends to the existing list in place, so the adapter, which reads
                            // mSalesModelList, sees the new rows after the notify.
                            mSalesModelList.addAll(dataList);
                            mSalesAdapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        break;
                }
            }else{
                // An empty result from a condition search clears the list so stale rows disappear.
                // An empty result in any mode switches the footer to "no more".
                if(id == 1){
                    // Assigns a new empty list instead of clearing, so an adapter created here
                    // does not hit a null list in getCount.
                    mSalesModelList = new ArrayList<JSONObject>();
                    
                    if(mSalesAdapter == null){
                        mSalesAdapter = new SalesListAdapter(this);
                        mLvSale.setAdapter(mSalesAdapter);
                    }else{
                        mSalesAdapter.notifyDataSetChanged();
                    }                
                }
                
                setLoadMoreFooterStatus(FOOTER_STATUS_NO_MORE);
            }
        }catch (Exception e){
           showSysErr();
        }

    }

    /**
     * Reads mSalesModelList directly instead of holding its own copy, so replacing or changing
     * that field changes what the list shows after a notify.
     */
    class SalesListAdapter extends BaseAdapter{

        private final Context mContext;

        public SalesListAdapter(Context context){
            this.mContext = context;
        }

        public int getCount() {
          return mSalesModelList.size();
        }

        /**
         * Returns the position rather than the row; row data is taken from mSalesModelList by
         * position.
         */
        public Object getItem(int position) {
          return position;
        }

        public long getItemId(int position) {
          return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new item is inflated for every call and convertView is not used. A fresh checkbox
            // listener therefore never writes into a different row.
            SalesListItem salesListItem = new SalesListItem(mContext);
            try {
                JSONObject model = mSalesModelList.get(position).getJSONObject("Orders");
                // setStatus must run before setEditFlg, because setEditFlg checks the order status
                // stored here. Any missing key throws, and the catch shows the error while
                // returning the partly filled item.
                salesListItem.setStatus(model.getString("OrderStatus"), model.getString("PayStatus"));
                salesListItem.setAmount(model.getString("OrderAmount"));
                salesListItem.setDate(model.getString("CreateTime"));
                salesListItem.setOrderNo(model.getString("OrderSn"), model.getString("OrderId"));
                salesListItem.setBuyerNo(model.getString("RegisterPhone"));
                salesListItem.setProductsList(mSalesModelList.get(position).getJSONArray("OrderProducts"));

                // The checkbox shows in edit mode and writes its state into the row, which
                // btn_delete reads.
                final JSONObject row = mSalesModelList.get(position);
                salesListItem.setEditFlg(row.getBoolean("editFlg"));
                CheckBox chkEdit = (CheckBox) salesListItem.findViewById(R.id.chk_edit);
                // The state is restored before the listener is attached, so restoring it does not
                // trigger a write back.
                chkEdit.setChecked(row.getBoolean("checked"));
                chkEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            row.put("checked", isChecked);
                        } catch (Exception e) {
                            showSysErr();
                        }
                    }
                });
            } catch (Exception e) {
                showSysErr();
            }
            return salesListItem;
        }

    }

    /**
     * One order row; the fields set by the setters are read later by setEditFlg and by the click
     * listener.
     */
    class SalesListItem extends LinearLayout{

        private String mOrderStatus;
        private String orderId;

        public SalesListItem(final Context context) {
            super(context);
            inflate(this.getContext(), R.layout.item_sales_search, this);
            // orderId is read when the tap happens, not when the listener is made, so it sees the
            // value that setOrderNo sets later.
            this.findViewById(R.id.ll_order_info).setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("OrderId", orderId);
                    forward(DistributorSaleDetailActivity.class, intent);
                }
            });
        }

        /**
         * Picks the status label and color from the two codes. An unpaid order ("0") shows unpaid
         * whatever its order status. For a paid order, "0", "1" and "6" choose unshipping, shipped
         * and complete, and any other code shows canceled. For example, payStatus "1" with
         * orderStatus "4" shows the canceled label. A payStatus other than "0" or "1" leaves the
         * label as inflated.
         */
        public void setStatus(String orderStatus, String payStatus) {
            mOrderStatus = orderStatus;
            if("0".equals(payStatus)){
                ((TextView)this.findViewById(R.id.txt_status)).setText(R.string.txt_orders_status_unpaid);
                ((TextView)this.findViewById(R.id.txt_status)).setTextColor(Color.argb(255, 254, 130, 8));
            }else if("1".equals(payStatus)){
                if("0".equals(orderStatus)){
                    ((TextView)this.findViewById(R.id.txt_status)).setText(R.string.txt_orders_status_unshipping);
                    ((TextView)this.findViewById(R.id.txt_status)).setTextColor(Color.argb(255, 254, 130, 8));
                }else if("1".equals(orderStatus)){
                    ((TextView)this.findViewById(R.id.txt_status)).setText(R.string.txt_orders_status_shipped);
                    ((TextView)this.findViewById(R.id.txt_status)).setTextColor(Color.argb(255, 162, 198, 109));
                }else if("6".equals(orderStatus)){
                    ((TextView)this.findViewById(R.id.txt_status)).setText(R.string.txt_orders_status_complete);
                    ((TextView)this.findViewById(R.id.txt_status)).setTextColor(Color.argb(255, 206, 206, 206));
                }else{
                    ((TextView)this.findViewById(R.id.txt_status)).setText(R.string.txt_orders_status_canceled);
                    ((TextView)this.findViewById(R.id.txt_status)).setTextColor(Color.argb(255, 206, 206, 206));
                }                
            }
        }

        /**
         * Null or empty leaves the layout's text. A non-numeric value throws NumberFormatException
         * out to getView's catch.
         */
        public void setAmount(String amount) {
            if (amount != null && !"".equals(amount)) {
                // 保留两位
                double dbAccount = Double.parseDouble(amount);
                // Two fixed decimals with digit grouping, so "1234.5" becomes "1,234.50" where the
                // default locale groups with commas.
                DecimalFormat df = new DecimalFormat("#,###,###,##0.00");
                ((TextView) this.findViewById(R.id.txt_order_amount)).setText(df.format(dbAccount));
            }
        }

        public void setDate(String date) {
            if (date != null && !"".equals(date)) {
                ((TextView) this.findViewById(R.id.txt_create_time)).setText(date);
            }
        }

        /**
         * In edit mode only canceled ("2") or invalid ("3") orders get a visible checkbox, so only
         * those can be marked for delete. Others use INVISIBLE, which keeps the row aligned, while
         * GONE outside edit mode frees the space.
         */
        public void setEditFlg(boolean isDelete) {
            if (isDelete) {
                if(STATUS_CANCELED.equals(mOrderStatus)
                        || STATUS_INVALID.equals(mOrderStatus)){
                    this.findViewById(R.id.chk_edit).setVisibility(View.VISIBLE);
                }else{
                    this.findViewById(R.id.chk_edit).setVisibility(View.INVISIBLE);
                }
            } else {
                this.findViewById(R.id.chk_edit).setVisibility(View.GONE);
            }
        }

        public void setOrderNo(String orderNo, String orderId) {
            this.orderId = orderId;
            ((TextView) this.findViewById(R.id.txt_order_no)).setText(orderNo);
        }

        public void setBuyerNo(String buyerNo) {
            ((TextView) this.findViewById(R.id.txt_buyer_no)).setText(buyerNo);
        }

        /**
         * Adds one inflated view per product into lst_product. Each item is new, so products are
         * not duplicated across rebuilds. A bad product entry stops the loop, and earlier products
         * stay shown.
         */
        public void setProductsList(JSONArray products){
            try {
                LinearLayout lstProducts = (LinearLayout)this.findViewById(R.id.lst_product);
                for (int i = 0; i < products.length(); i++) {
                    // Final so each click listener keeps its own product when the loop moves on.
                    final JSONObject product = products.getJSONObject(i);
                    LinearLayout productView = new LinearLayout(DistributorSaleListActivity.this);
                    View.inflate(this.getContext(), R.layout.item_order_product, productView);
                    ((TextView)productView.findViewById(R.id.txt_product_name)).setText(product.getString("ProductSKU"));
                    ((TextView)productView.findViewById(R.id.txt_product_price)).setText("￥" + product.getString("ProductPrice"));
                    ((TextView)productView.findViewById(R.id.txt_product_count)).setText("x" +product.getString("BuyCount"));  
                    setImageFromUrl(product.getString("ThumbnailsUrl"), (ImageView)productView.findViewById(R.id.iv_product));
                    
                    productView.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent();
                                intent.putExtra("ProductSKUId", product.getString("ProductSKUId"));
                                // The detail screen always gets product type "1" from here,
                                // whichever product-type tab is selected.
                                intent.putExtra("ProductType", "1");
                                forward(DistributorProductDetailActivity.class, intent);
                            } catch (Exception e) {
                                showSysErr();
                            }
                        }
                    });
                    
                    lstProducts.addView(productView);
                }
            } catch (Exception e) {
                showSysErr();
            }
        }

    }

    /**
     * Return goes to the home screen with the unconfirmed status, like btn_home, and drops this
     * activity from ScreenManager.
     */
    @Override
    protected void backward() {
        Intent intent = new Intent();
        intent.putExtra("status", STATUS_UNCONFIRMED);
        forward(DistributorHomeActivity.class, intent);
        ScreenManager.getScreenManager().popActivity(this);
    }

    /**
     * Mode 0 keeps the current window, 1..10 on first load. Mode 1 resets it to 1..10. Mode 2
     * moves it past the last end, so 1..10 is followed by 11..16 and then 17..22. The mode is
     * passed as the call id so onWebServiceCallBack knows whether to replace or append.
     */
    private void search(int id) {
        switch(id){
            case 1:
                this.mStartNumber = 1;
                this.mEndNumber = 10;
                break;
            case 2:
                this.mStartNumber = this.mEndNumber + 1;
                this.mEndNumber = this.mStartNumber  + this.mAddCount;
                break;
            default:
                break;
        }

        mWebService.call(id, "GetCustomerOrders", makeSearchParams());
    }
}
