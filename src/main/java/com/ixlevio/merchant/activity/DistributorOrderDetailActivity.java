/*
 * Shows one distributor purchase order: the header fields come from the launching Intent, and the
 * product lines are fetched page by page from a signed HTTP GET. onCreate fills the header through
 * init, then requests page 1. Scrolling to the end calls endPositionEvent, which advances mPgIndex
 * using the page count that parse stored from the last response. parse appends each page's records
 * to mProductList, which ProductAdapter renders as ProductListItem rows. Tapping a row opens the
 * product detail screen, and the pay button opens the payment screen for the same order.
 */
package com.ixlevio.merchant.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.merchant.R;
import com.ixlevio.merchant.util.MD5;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DistributorOrderDetailActivity extends BaseActivity {

    //订单状态：未支付
    public final static String STATUS_UNPAID = "0";
    //订单状态：已支付
    public final static String STATUS_PAID = "1";
    //订单状态：已取消
    public final static String STATUS_CANCEL = "2";


    /**
     * Gets the load-more footer and this activity as scroll listener, so reaching the end triggers
     * endPositionEvent.
     */
    private ListView mLvProduct;

    /**
     * 1-based page number of the next request; it only grows in endPositionEvent.
     */
    private int mPgIndex = 1;

    /**
     * Stays null until the first non-empty page is parsed; later pages are appended to it.
     */
    private List<JSONObject> mProductList = null;

    private ProductAdapter mProductAdapter;

    /**
     * Total page count and current page as strings from the last response's Paging object;
     * mAllPages stays null until a response parses.
     */
    private String mAllPages;
    private String mNowPage;
    private String orderId;
    private String userId;


    // 状态：0未付款；1已付款；2已取消
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distributor_order_detail);

        userId = getLoginUserId();


        orderId = getIntent().getStringExtra("PurchaseOrderId");


        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_pay).setOnClickListener(this);

        mLvProduct = (ListView) findViewById(R.id.lv_product_list);


        mLvProduct.addFooterView(mLoadMoreFooter);
        mLvProduct.setOnScrollListener(this);


        init();


        getOrderDetail(mPgIndex);

    }

    /**
     * Until a response has set mAllPages this re-requests the current page. Below the last page it
     * moves to the next one, and on the last page it shows the no-more footer without a request.
     */
    @Override
    protected void endPositionEvent(int viewId) {
        if (mAllPages == null) {
            // 第一页尚未加载成功时重新加载第一页
        } else if (mPgIndex < Integer.valueOf(mAllPages)) {
            mPgIndex++;
        } else if (mPgIndex == Integer.valueOf(mAllPages)) {
            setLoadMoreFooterStatus(FOOTER_STATUS_NO_MORE);
            return;
        }
        getOrderDetail(mPgIndex);
    }

    /**
     * The "amount" extra must be a numeric string, or parseDouble throws; for example "12345.6" is
     * shown as "12,345.60".
     */
    private void init() {
        Intent intent = getIntent();
        String orderStatus = intent.getStringExtra("status");
        String orderAmount = intent.getStringExtra("amount");

        String orderSn = intent.getStringExtra("orderSn");
        String date = intent.getStringExtra("date");

        DecimalFormat df = new DecimalFormat("#,###,###,##0.00");

        ((TextView) findViewById(R.id.txt_order_no)).setText(orderSn);
        ((TextView) findViewById(R.id.txt_create_time)).setText(date);
        double dbAmount = Double.parseDouble(orderAmount);
        ((TextView) findViewById(R.id.txt_order_amount)).setText(df.format(dbAmount));

        // Only an unpaid order keeps the pay button visible; a status outside the three constants
        // leaves both the label and the button as laid out.
        if (STATUS_UNPAID.equals(orderStatus)) {
            ((TextView) findViewById(R.id.txt_status)).setText(R.string.txt_orders_status_unpaid);
            ((TextView) findViewById(R.id.txt_status)).setTextColor(Color.argb(255, 254, 130, 8));
        } else if (STATUS_PAID.equals(orderStatus)) {
            findViewById(R.id.btn_pay).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.txt_status)).setText(R.string.txt_orders_status_paid);
            ((TextView) findViewById(R.id.txt_status)).setTextColor(Color.argb(255, 162, 198, 109));
        } else if (STATUS_CANCEL.equals(orderStatus)) {
            findViewById(R.id.btn_pay).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.txt_status)).setText(R.string.txt_orders_status_canceled);
            ((TextView) findViewById(R.id.txt_status)).setTextColor(Color.argb(255, 206, 206, 206));
        }

    }

    /**
     * The signature is an MD5 of every parameter joined as key=value in ascending key order. Key
     * is signed but not sent, while Sign and Ts go in the query.
     */
    public void getOrderDetail(int pageIndex) {

        String Ts = MD5.getTimeStamp();
        // The TreeMap sorts keys with String.compareTo, giving Key, OrderId, PageIndex, Ts; for
        // order 42 on page 2 the signed text is "Key=<key>&OrderId=42&PageIndex=2&Ts=<ts>".
        Map<String, String> map = new TreeMap<String, String>(new Comparator<String>() {
            public int compare(String obj1, String obj2) {
                // 升序排序
                return obj1.compareTo(obj2);
            }
        });
        map.put("OrderId", orderId);
        map.put("PageIndex", String.valueOf(pageIndex));
        map.put("Key", "YOUR_API_KEY");
        map.put("Ts", Ts);
        StringBuffer stringBuffer = new StringBuffer();
        Set<String> keySet = map.keySet();
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            stringBuffer.append(key).append("=").append(map.get(key)).append("&");
        }
        // The map always has four entries, so there is always a trailing ampersand to remove.
        stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        String Sign = MD5.Md5(stringBuffer.toString());

        String url = "http://api.shop.example/api/Purchase/OrderProductList?OrderId=" + orderId + "&PageIndex=" + pageIndex + "&Sign=" + Sign + "&Ts=" + Ts;

        RequestParams params = new RequestParams(url);
        x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String Result = jsonObject.getString("Result");
                    // Responses whose Result is not "1" are dropped without any message; a JSON
                    // error is only printed.
                    if (Result.equals("1")) {
                        parse(result);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network errors and cancellations are only logged, so the list and footer stay as
                // they were.
                Log.i("ss", String.valueOf(ex.getMessage()));
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Log.i("ss", String.valueOf(cex.getMessage()));
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Paging is stored before the records are checked, so an empty page still updates the page
     * count that endPositionEvent reads.
     */
    private void parse(String result) {
        try {
            JSONObject jo = new JSONObject(result);
            JSONObject joD = jo.getJSONObject("Data");
            JSONArray dataArray = joD.getJSONArray("Records");

            JSONObject paging = joD.getJSONObject("Paging");

            mAllPages = paging.getString("Pages");
            mNowPage = paging.getString("PageIndex");

            if (dataArray != null && dataArray.length() > 0) {

                List<JSONObject> dataList = new ArrayList<JSONObject>();

                JSONObject data;
                for (int i = 0; i < dataArray.length(); i++) {
                    data = dataArray.getJSONObject(i);
                    dataList.add(data);
                }

                if (mProductAdapter == null) {
                    mProductAdapter = new ProductAdapter(this);
                }

                // On later pages the list already belongs to the adapter, so appending and
                // notifying is enough. The adapter is attached only once, after mProductList is
                // set, because getCount reads it.
                if (mProductList != null) {
                    mProductList.addAll(dataList);
                    mProductAdapter.notifyDataSetChanged();
                    return;
                }

                mProductList = dataList;

                mProductAdapter.notifyDataSetChanged();

                mLvProduct.setAdapter(mProductAdapter);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return:
                backward();
                break;
            case R.id.btn_pay:
                Intent intent = new Intent();
                // Passes on the same order id that this screen was opened with.
                intent.putExtra("PurchaseOrderId", getIntent().getStringExtra("PurchaseOrderId"));
                forward(DistributorPayActivity.class, intent);
                break;
            default:
                break;
        }
    }

    /**
     * Each item comes straight from mProductList; getItem and getItemId both return the position
     * itself.
     */
    class ProductAdapter extends BaseAdapter {
        private final Context mContext;

        public ProductAdapter(Context context) {
            super();
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return mProductList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is built on every call instead of reusing convertView. A missing JSON key
         * stops filling that row, and the row is still returned.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProductListItem viewItem = new ProductListItem(mContext);
            try {
                JSONObject model = mProductList.get(position);

                viewItem.setProductSKUId(model.getString("ProductSKUId"));
                viewItem.setProductName(model.getString("ProductSKUName"));

                viewItem.setCount(model.getString("BuyCount"));

                viewItem.setSellPrice(model.getString("ProductPrice"));

                viewItem.setThumbnail(model.getString("ThumbnailsUrl"));

                // Each row gets a quarter of the list's measured height, so about four rows fill
                // the visible list.
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        parent.getMeasuredHeight() / 4);

                // 重设布局大小
                viewItem.setLayoutParams(layoutParams);

            } catch (Exception e) {
            }

            return viewItem;
        }
    }

    /**
     * A row view that inflates item_order_product into itself and opens the product detail screen
     * for its SKU id when clicked.
     */
    class ProductListItem extends LinearLayout {

        private String productSKUId;

        public ProductListItem(Context context) {
            super(context);

            inflate(getContext(), R.layout.item_order_product, this);

            // Reads productSKUId at click time, so setProductSKUId must have run first or the
            // extra is null.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("ProductSKUId", productSKUId);
                    forward(DistributorProductDetailActivity.class, intent);
                }
            });
        }

        public void setProductSKUId(String productSKUId) {
            this.productSKUId = productSKUId;
        }

        public void setProductName(String productName) {
            ((TextView) findViewById(R.id.txt_product_name)).setText(productName);
        }

        /**
         * Prefixes the count with "x", so "3" shows as "x3"; a layout without the count view is
         * skipped.
         */
        public void setCount(String count) {
            if (findViewById(R.id.txt_product_count) != null) {
                ((TextView) findViewById(R.id.txt_product_count)).setText("x" + count);
            }

        }

        /**
         * Parses the price through BigDecimal and formats it to two decimals with grouping, so
         * "1234.5" shows as "单价：￥1,234.50"; a non-numeric price throws.
         */
        public void setSellPrice(String sellPrice) {
            DecimalFormat df = new DecimalFormat("#,##0.00");
            ((TextView) findViewById(R.id.txt_product_price)).setText("单价：￥"
                    + df.format(new BigDecimal(sellPrice).doubleValue()));
        }

        public void setThumbnail(String thumbnail) {
            setImageFromUrl(thumbnail, (ImageView) findViewById(R.id.iv_product));
        }
    }
}
