/*
 * Shows a distributor's purchasable products in a category column and a paged product list, and
 * lets each product row add to or remove from the shopping cart. Every request goes out through a
 * WebService with an opr code, and onWebServiceCallBack uses that code to route the reply: it
 * replaces or extends mProductList or mProductCateList and notifies the adapters, which read those
 * fields directly. Paging uses mStartNumber and mEndNumber, which category requests and name
 * searches share. Whether the category column is visible decides which of the two a scroll page
 * asks for. The free-shipping buttons reload the categories, and an empty add-to-cart reply starts
 * a new cart-total request.
 */
package com.ixlevio.merchant.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.merchant.R;
import com.ixlevio.merchant.webservice.WebService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributorProductListActivity extends BaseActivity {
    /**
     * Passed to setProductTypeBtnStatus, which only compares against "1", so any other value draws
     * the button as unselected.
     */
    private static final String PRODUCT_TYPE_STATUS_SELECTED = "1";
    private static final String PRODUCT_TYPE_STATUS_UNSELECTED = "2";

    /**
     * Carries the product list requests (opr 0 to 3), while the next field carries category
     * requests (opr 10 and 11) and the third carries cart requests (opr 20 and 21).
     */
    private WebService mWebService;
    private WebService mWebServiceCate;
    private WebService mShoppingCartManage;

    private ListView mLvProductCate;
    /**
     * ProductCategoryId of the selected category, sent by makeSearchParams; it is set by reply
     * cases 10 and 11 and by a category click.
     */
    private String mCurrProductCate;

    private TextView mCartCount;
    /**
     * Moves by one on each add or remove click in any row.
     */
    private int cartCount = 0;
    /**
     * Moves by recruitment * price on each click; with recruitment 5 and price 2.50, an add raises
     * it by 12.50.
     */
    private double totalAmount;
    // 商品分类数据列表
    private List<JSONObject> mProductCateList = null;
    // 商品分类Adapter
    private ProductCateAdapter mCateAdapter = null;

    // 商品数据列表
    private List<JSONObject> mProductList = null;
    // 商品Adapter
    private ProductAdapter mProductAdapter = null;
    private ListView mLvProduct;

    private Button mBtnNormal;
    private Button mBtnBonded;

    /**
     * Inclusive row window sent to the server. After the first page 1..10, a scroll page becomes
     * 11..16 and then 17..22, so every later page holds mAddCount + 1 rows.
     */
    private int mStartNumber = 1;
    private int mEndNumber = 10;
    private int mAddCount = 5;

    /**
     * Starts at "1", which matches the bonded button; the normal button sets "0". Both category
     * and product requests send it.
     */
    private String mIsFreeShipping = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_distributor_product_list);

        // Categories get their own PurchaseManage instance, so category and product requests go
        // through different objects.
        mWebService = new WebService(this, "PurchaseManage");
        mWebServiceCate = new WebService(this, "PurchaseManage");
        mShoppingCartManage = new WebService(this, "ShoppingCartManage");

        // These clicks are handled in onClick below, which is chosen by view id.
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.iv_car).setOnClickListener(this);
        findViewById(R.id.btn_selected).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
        mBtnNormal = (Button) findViewById(R.id.btn_normal);
        mBtnNormal.setOnClickListener(this);
        mBtnBonded = (Button) findViewById(R.id.btn_bonded);
        mBtnBonded.setOnClickListener(this);
        mCartCount = (TextView) findViewById(R.id.txt_cart_count);

        mLvProductCate = (ListView) findViewById(R.id.lst_product_cate);
        mLvProductCate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Marks only the clicked row as selected; ProductCateAdapter draws that row
                    // gray.
                    for (int i = 0; i < mProductCateList.size(); i++) {
                        mProductCateList.get(i).put("selected", i == position);
                    }

                    mCateAdapter.notifyDataSetChanged();

                    mCurrProductCate = mProductCateList.get(position).getString("ProductCategoryId");
                    // Empties the list before the request so the previous category's products
                    // vanish while the new page loads.
                    mProductList = new ArrayList<JSONObject>();

                    // No product reply may have arrived yet, so the adapter is created here if
                    // needed; reply cases 1 to 3 need it to exist.
                    if (mProductAdapter == null) {
                        mProductAdapter = new ProductAdapter(DistributorProductListActivity.this);
                        mLvProduct.setAdapter(mProductAdapter);
                    } else {
                        mProductAdapter.notifyDataSetChanged();
                    }

                    // Type 1 resets the window to rows 1..10, and reply case 1 replaces the list.
                    search(1);
                } catch (Exception e) {
                    showSysErr();
                }
            }
        });

        mLvProduct = (ListView) findViewById(R.id.lst_products);
        // The activity itself is the scroll listener, and endPositionEvent below asks for the next
        // page with search(2).
        mLvProduct.addFooterView(mLoadMoreFooter);
        mLvProduct.setOnScrollListener(this);
    }

    @Override
    protected void onStart() {
        // Runs on every start, so coming back from the cart reloads the categories through case
        // 10, which selects the first one and rebuilds the product adapter, and also refreshes the
        // cart badge.
        super.onStart();

        searchProdCate(10);
        searchShoppingCart();

        ((EditText) findViewById(R.id.edt_search)).setText("");
        // Showing the column again makes search() send category requests instead of name searches.
        findViewById(R.id.lst_product_cate).setVisibility(View.VISIBLE);
    }

    /**
     * Asks for cart type "2" rows 1..100000, the whole cart in practice; reply case 20 reads the
     * total from it.
     */
    private void searchShoppingCart() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("strUserId", getLoginUserId());
        params.put("strCartType", "2");
        params.put("strStartNumber", "1");
        params.put("strEndNumber", "100000");

        mShoppingCartManage.call(20, "GetShoppingCartInfo", params);
    }

    @Override
    protected void endPositionEvent(int viewId) {
        search(2);
    }

    /**
     * Built from the current category, window and free-shipping flag, so search() must set the
     * window before calling it.
     */
    private Map<String, String> makeSearchParams() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("strUserId", "1");
        param.put("strProductCategoryId", mCurrProductCate);
        param.put("strStartNumber", String.valueOf(mStartNumber));
        param.put("strEndNumber", String.valueOf(mEndNumber));
        param.put("strIsFreeShipping", mIsFreeShipping);

        return param;
    }

    @Override
    public void onWebServiceCallBack(int opr, Object result) {
        try {
            JSONArray dataArray = (JSONArray) result;

            if (dataArray != null && dataArray.length() > 0) {
                List<JSONObject> dataList = new ArrayList<JSONObject>();

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject data = dataArray.getJSONObject(i);
                    dataList.add(data);
                }

                // The opr code says which request this result answers: 0 first product page, 1
                // reset to the first page, 2 next page appended, 3 name search, 10 first category
                // load, 11 category reload, 20 cart total, 21 add-to-cart reply. Cases 1, 2 and 3
                // reuse mProductAdapter, so they expect an earlier case 0, empty answer or category
                // click to have created it.
                switch (opr) {
                    // 初期化 设置商品列表
                    case 0: {
                        // Only case 0 replaces the adapter; the others keep the existing one and
                        // notify it.
                        mProductList = dataList;
                        mProductAdapter = new ProductAdapter(this);
                        mLvProduct.setAdapter(mProductAdapter);
                    }
                    break;

                    case 1: {
                        mProductList = dataList;
                        mProductAdapter.notifyDataSetChanged();
                    }
                    break;

                    // 根据分页滚动添加商品列表
                    case 2: {
                        if (dataList != null && !dataList.isEmpty()) {
                            // Appends the next window to the rows already shown.
                            mProductList.addAll(dataList);
                            mProductAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                    case 3: {

                        mProductList = dataList;
                        mProductAdapter.notifyDataSetChanged();
                        // Hiding the column makes later scroll pages go through searchByProdNm, so
                        // paging continues the name search.
                        findViewById(R.id.lst_product_cate).setVisibility(View.GONE);
                    }
                    break;
                    // 获取初期商品分类 并选中第一条分类 根据分类查询商品列表
                    case 10: {
                        // Sorting by ShowOrder, highest first, before marking index 0 means the
                        // category with the highest ShowOrder is the one selected.
                        sortProdCate(dataList);

                        for (int i = 0; i < dataList.size(); i++) {
                            JSONObject data = dataList.get(i);

                            data.put("selected", i == 0);
                        }

                        mProductCateList = dataList;
                        mCateAdapter = new ProductCateAdapter(this);

                        mLvProductCate.setAdapter(mCateAdapter);

                        mCurrProductCate = dataList.get(0).getString("ProductCategoryId");
                        // Type 0 makes reply case 0 create a new product adapter for the first
                        // category.
                        search(0);
                    }
                    break;
                    // 刷新商品分类 并选中第一条分类
                    case 11: {
                        sortProdCate(dataList);
                        for (int i = 0; i < dataList.size(); i++) {
                            JSONObject data = dataList.get(i);

                            data.put("selected", i == 0);
                        }

                        mProductCateList = dataList;
                        // Reuses the adapter from case 10, so a refresh expects case 10 to have
                        // been answered first.
                        mCateAdapter.notifyDataSetChanged();

                        mCurrProductCate = dataList.get(0).getString("ProductCategoryId");
                        search(1);
                    }
                    break;

                    case 20: {
                        // The total sits in the first object's TotalShoppingCart array, first
                        // entry, as a string field TotalQuantity, and is parsed to an int.
                        int totalQuantity = Integer.parseInt(dataArray.getJSONObject(0).getJSONArray("TotalShoppingCart").getJSONObject(0).getString("TotalQuantity"));
                        if (totalQuantity > 0) {
                            mCartCount.setVisibility(View.VISIBLE);
                            // The badge shows at most two digits: 150 shows "99+", and 42 shows
                            // "42".
                            if (totalQuantity > 99) {
                                mCartCount.setText("99+");
                            } else {
                                mCartCount.setText(totalQuantity + "");
                            }

                            // The order-amount text is hidden while the cart holds items and shown
                            // when the total is zero.
                            findViewById(R.id.txt_order_amount).setVisibility(View.INVISIBLE);
                        } else {
                            findViewById(R.id.txt_order_amount).setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // An empty reply to an add-to-cart call starts a new cart-total request (opr 20)
                // with the same parameters as searchShoppingCart, on a new ShoppingCartManage
                // instance.
                if (opr == 21) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("strUserId", getLoginUserId());
                    params.put("strCartType", "2");
                    params.put("strStartNumber", "1");
                    params.put("strEndNumber", "100000");
                    WebService webService = new WebService(this, "ShoppingCartManage");
                    webService.call(20, "GetShoppingCartInfo", params);
                } else if (opr == 20) {
                    // An empty cart reply shows "0" on the badge.
                    mCartCount.setText("0");
                    findViewById(R.id.txt_order_amount).setVisibility(View.VISIBLE);
                } else if (opr == 0 || opr == 1 || opr == 3 || opr == 10 || opr == 11) {
                    // An empty first page of a category or of a search shows an empty list. A
                    // goods type without categories empties the category list as well.
                    mProductList = new ArrayList<JSONObject>();
                    if (mProductAdapter == null) {
                        mProductAdapter = new ProductAdapter(this);
                        mLvProduct.setAdapter(mProductAdapter);
                    } else {
                        mProductAdapter.notifyDataSetChanged();
                    }

                    if (opr == 10 || opr == 11) {
                        mProductCateList = new ArrayList<JSONObject>();
                        if (mCateAdapter == null) {
                            mCateAdapter = new ProductCateAdapter(this);
                            mLvProductCate.setAdapter(mCateAdapter);
                        } else {
                            mCateAdapter.notifyDataSetChanged();
                        }
                    }
                }
                // Any empty or null reply sets the footer to "no more", including an empty scroll
                // page for opr 2; nonempty replies don't touch the footer here.
                setLoadMoreFooterStatus(FOOTER_STATUS_NO_MORE);
            }
        } catch (Exception e) {
            showSysErr();
        }
    }

    private void sortProdCate(List<JSONObject> cateList) {
        Collections.sort(cateList, new SortShowOrder());
    }

    private void search(int searchType) {

        // Types 0 and 1 restart at rows 1..10, and type 2 moves to the next window. Type 3 sends
        // whatever range is current.
        switch (searchType) {
            case 0:
            case 1:
                mStartNumber = 1;
                mEndNumber = 10;
                break;

            case 2:
                mStartNumber = mEndNumber + 1;
                mEndNumber = mStartNumber + mAddCount;
                break;
            default:
                break;
        }

        // While a name search's results hide the category column, the window is the search's.
        if (findViewById(R.id.lst_product_cate).getVisibility() == View.GONE) {
            searchByProdNm(searchType);
            return;
        }
        // Passing searchType as the opr code sends the reply to the matching case in
        // onWebServiceCallBack.
        mWebService.call(searchType, "GetPurchaseProductList", makeSearchParams());
    }

    private void searchByProdNm(int searchType) {
        Map<String, String> param = new HashMap<String, String>();
        // A new name search (type 3) asks for rows 1..10; a scroll page (type 2) keeps the window
        // that search() moved on, and case 2 appends it.
        if (searchType == 3) {
            mStartNumber = 1;
            mEndNumber = 10;
        }

        param.put("strUserId", "1");
        // Reads the search box when the call is made, so a scroll page uses whatever text the box
        // holds at that moment.
        param.put("strProductName", ((TextView) findViewById(R.id.edt_search)).getText().toString());
        param.put("strStartNumber", String.valueOf(mStartNumber));
        param.put("strEndNumber", String.valueOf(mEndNumber));
        param.put("strIsFreeShipping", mIsFreeShipping);
        // The opr code is 3 for a new search and 2 for a scroll page, so the reply either replaces
        // the list or extends it.
        mWebService.call(searchType, "GetPurchaseProductSearch", param);
    }

    /**
     * Always asks for product type "2" with the current free-shipping flag; opr 10 is the first
     * load and 11 is a refresh.
     */
    private void searchProdCate(int searchType) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("strUserId", "1");
        param.put("strProductType", "2");
        param.put("strIsFreeShipping", mIsFreeShipping);
        mWebServiceCate.call(searchType, "GetProductCatorgory", param);
    }

    /**
     * Selected draws white text on the title color; anything else draws button-text color on
     * white.
     */
    private void setProductTypeBtnStatus(Button btnButton, String status) {
        if (PRODUCT_TYPE_STATUS_SELECTED.equals(status)) {
            btnButton.setTextColor(getResources().getColor(R.color.txt_white));
            btnButton.setBackgroundColor(getResources().getColor(R.color.bg_title));
        } else {
            btnButton.setTextColor(getResources().getColor(R.color.btn_text));
            btnButton.setBackgroundColor(getResources().getColor(R.color.txt_white));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.btn_return:
                backward();
                break;

            case R.id.btn_normal:

                setProductTypeBtnStatus(mBtnNormal, PRODUCT_TYPE_STATUS_SELECTED);
                setProductTypeBtnStatus(mBtnBonded, PRODUCT_TYPE_STATUS_UNSELECTED);

                // "0" for the normal type and "1" for the bonded type; the category request below
                // and every later product request carry it.
                mIsFreeShipping = "0";

                // Reply case 11 selects the first category of the new list and reloads its
                // products from row 1.
                searchProdCate(11);
                // Leaves name-search mode, so scroll pages go back to category requests.
                findViewById(R.id.lst_product_cate).setVisibility(View.VISIBLE);

                break;

            case R.id.btn_bonded:

                setProductTypeBtnStatus(mBtnNormal, PRODUCT_TYPE_STATUS_UNSELECTED);
                setProductTypeBtnStatus(mBtnBonded, PRODUCT_TYPE_STATUS_SELECTED);

                mIsFreeShipping = "1";

                searchProdCate(11);
                findViewById(R.id.lst_product_cate).setVisibility(View.VISIBLE);

                break;
            case R.id.btn_search: {
                // Reply case 3 replaces the list and hides the category column.
                searchByProdNm(3);
            }
            break;
            case R.id.iv_car: {
                forward(DistributorCartActivity.class);
            }
            break;
            case R.id.btn_selected: {
                forward(DistributorCartActivity.class);
            }
            break;
        }
    }

    /**
     * Orders categories by ShowOrder, highest first: for ShowOrder 3 and 7, compare returns 7 - 3
     * = 4, so 7 comes first. A missing field gives 0, which ranks the pair as equal.
     */
    class SortShowOrder implements Comparator<JSONObject> {
        // 按显示顺序降序排列

        @Override
        public int compare(JSONObject arg0, JSONObject arg1) {
            int result = 0;
            try {
                int type1 = arg0.getInt("ShowOrder");
                int type2 = arg1.getInt("ShowOrder");

                result = type2 - type1;

            } catch (Exception e) {
                showSysErr();
            }
            return result;
        }

    }

    /**
     * Reads mProductCateList each time it is asked, so replacing that field and notifying is
     * enough to redraw it; getItem and getItemId both return the position.
     */
    class ProductCateAdapter extends BaseAdapter {
        private final Context mContext;

        public ProductCateAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return mProductCateList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new TextView on each call and styles it from the row's JSON.
            TextView txtProductCate = new TextView(mContext);
            try {
                JSONObject productCate = mProductCateList.get(position);

                txtProductCate.setTextColor(getResources().getColor(R.color.txt_black));
                txtProductCate.setTextSize(16f);
                txtProductCate.setBackgroundColor(getResources().getColor(productCate.getBoolean("selected") ? R.color.txt_gray : R.color.txt_white));
                txtProductCate.setGravity(Gravity.CENTER);
                txtProductCate.setText(productCate.getString("ProductCategoryName"));

                // Each row is one ninth of the list's measured height, so a 900px list gives 100px
                // rows.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight() / 9);
                txtProductCate.setLayoutParams(params);
            } catch (JSONException e) {
                showSysErr();
            }

            return txtProductCate;
        }
    }

    /**
     * Counts and draws mProductList as it stands when asked, so reply handlers swap that field and
     * then notify.
     */
    class ProductAdapter extends BaseAdapter {
        private final Context mContext;

        public ProductAdapter(Context context) {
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Creates a new row view on each call, and each new row reads its count again from the
            // row's JSON.
            ProductListItem itemView = new ProductListItem(mContext);

            try {
                JSONObject product = mProductList.get(position);
                itemView.setProductName(product.getString("ProductSKUName"));
                itemView.setPrice(product.getString("MerchantPrice"));
                itemView.setProductImage(product.getString("ProductThumbnail"));
                itemView.setProductSKUId(product.getString("ProductSKUId"));
                itemView.setRecruitment(product.getString("MerchantRecruitment"));
                itemView.setInitiaQuantity(product);
                // Each row is a quarter of the list's measured height, so an 800px list gives
                // 200px rows.
                AbsListView.LayoutParams params = new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight() / 4);
                itemView.setLayoutParams(params);
            } catch (JSONException e) {
                // On a missing field the row is still returned, filled only up to the field that
                // failed.
                e.printStackTrace();
            }

            return itemView;
        }

    }

    // 产品列表单元项视图
    class ProductListItem extends LinearLayout {

        /**
         * Set by setPrice; it stays 0 when MerchantPrice is empty.
         */
        private double price;
        /**
         * Step size for the add and remove buttons, taken from MerchantRecruitment.
         */
        private int recruitment;
        /**
         * Lowest count the remove button allows, taken from MerchantInitiaQuantity.
         */
        private int initiaQuantity;
        private int productCount = 0;
        private String productSKUId;
        /**
         * The same JSONObject held in mProductList, so a count stored on it is still there when
         * the row is drawn again.
         */
        private JSONObject itemModel;
        /**
         * Two decimals with grouping: 1234.5 formats as "1,234.50".
         */
        DecimalFormat format = null;

        public ProductListItem(Context context) {
            super(context);

            inflate(getContext(), R.layout.item_purchase_product, this);

            format = new DecimalFormat("#,###,###,##0.00");

            findViewById(R.id.iv_product).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("ProductSKUId", productSKUId);
                    intent.putExtra("ProductType", "2");
                    // Opens the detail screen for this row's SKU with product type "2".
                    forward(DistributorProductDetailActivity.class, intent);
                }
            });

            // Steps the count down by recruitment. With initiaQuantity 10 and recruitment 5, going
            // from 15 to 10 sends -5 to the cart; going down from 10 gives 5, which is below the
            // minimum, so the count snaps back to 10 and nothing is sent.
            findViewById(R.id.btn_del_count).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cartCount--;
                    productCount -= recruitment;
                    totalAmount -= recruitment * price;
                    if (productCount < initiaQuantity) {
                        productCount = initiaQuantity;
                    } else {
                        setCartCount(-1 * recruitment);
                    }

                    ((TextView) findViewById(R.id.txt_product_count)).setText(String.valueOf(productCount));
                }
            });

            findViewById(R.id.btn_add_count).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cartCount++;
                    productCount += recruitment;
                    totalAmount += recruitment * price;
                    ((TextView) findViewById(R.id.txt_product_count)).setText(String.valueOf(productCount));
                    // The first add sends initiaQuantity + recruitment as one amount, and later
                    // adds send only recruitment, also after going back down to initiaQuantity.
                    // With initiaQuantity 10 and recruitment 5, the first click shows 15 and sends
                    // 15, and the second shows 20 and sends 5.
                    if (itemModel.has("productCount")) {
                        setCartCount(recruitment);
                    } else {
                        setCartCount(initiaQuantity + recruitment);
                    }
                }
            });
        }

        /**
         * Stores the shown count on the row's JSON, then sends number as the change to the cart
         * with cart type "2" and source "4".
         */
        private void setCartCount(int number) {
            try {
                // The shown count is kept on the row's JSON, so that a row drawn again shows it.
                itemModel.put("productCount", productCount);
            } catch (JSONException e) {
                showSysErr();
            }
            Map<String, String> param = new HashMap<String, String>();
            param.put("strUserId", getLoginUserId());
            param.put("strCartType", "2");
            param.put("strProductSKUId", productSKUId);
            param.put("strNumber", String.valueOf(number));
            param.put("strCartSource", "4");
            param.put("strLoginfo", getLogInfo("商品列表"));

            // The reply comes back as opr 21; an empty reply refreshes the cart badge.
            mShoppingCartManage.call(21, "AddShoppingCartInfo", param);
        }

        /**
         * A null or empty price leaves both the label and price unchanged; "12.5" shows as "单价
         * ：￥12.50".
         */
        public void setPrice(String account) {

            if (account != null && !"".equals(account)) {
                double dbAccount = Double.parseDouble(account);
                TextView txtAmount = (TextView) findViewById(R.id.txt_good_price);
                txtAmount.setText("单价 ：￥" + format.format(dbAccount));
                this.price = dbAccount;
            }

        }

        public void setProductName(String productName) {
            ((TextView) findViewById(R.id.txt_good_name)).setText(productName);
        }

        public void setProductImage(String url) {
            setImageFromUrl(url, (ImageView) findViewById(R.id.iv_product));
        }

        public void setMonthly(String monthly) {
            ((TextView) findViewById(R.id.txt_monthly)).setText("月销量：" + monthly);
        }

        public void setProductSKUId(String ProductSKUId) {
            this.productSKUId = ProductSKUId;
        }

        public void setProductCount(String productCount) {
            ((TextView) findViewById(R.id.txt_product_count)).setText(productCount);
        }

        /**
         * Parses MerchantRecruitment as an int; this sets the step size for the buttons.
         */
        public void setRecruitment(String number) {
            this.recruitment = Integer.parseInt(number);
        }

        public void setInitiaQuantity(JSONObject product) throws JSONException {
            // The shown count starts at the minimum quantity, or the count kept on the row's JSON,
            // and the add and remove buttons step from there.
            itemModel = product;
            this.initiaQuantity = product.getInt("MerchantInitiaQuantity");
            // Falls back to the minimum quantity when the row has no stored count yet.
            productCount = product.optInt("productCount", initiaQuantity);
            ((TextView) findViewById(R.id.txt_product_count)).setText(String.valueOf(productCount));
        }
    }
}
