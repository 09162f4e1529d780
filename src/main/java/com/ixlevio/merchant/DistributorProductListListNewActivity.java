/*
 * Shows a paged product list from a signed HTTP API, either for a category or for a search term
 * taken from the launching intent. onCreate picks the mode and requests page 1, and
 * endPositionEvent advances pageIndex and requests further pages until the server's page count is
 * reached. Both request methods sign a key-sorted parameter string with MD5 and pass a successful
 * response to parse. parse appends records to mProductList, the list that ProductAdapter renders.
 * Each row is a ProductListItem that fills its views from one JSON record and opens the detail
 * screen when tapped.
 */
package com.ixlevio.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.merchant.activity.BaseActivity;
import com.ixlevio.merchant.activity.DistributorProductDetailActivity;
import com.ixlevio.merchant.util.MD5;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.MessageFormat;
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
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DistributorProductListListNewActivity extends BaseActivity {
    /**
     * Null until the first non-empty page arrives, after which each later page's records are
     * appended. ProductAdapter reads it directly, so the adapter is attached only once it is set.
     */
    private List<JSONObject> mProductList = null;
    private ProductAdapter mProductAdapter = null;
    private ListView mLvProduct;
    /**
     * Replaced by the intent extra in onCreate, so it is null when no category id was passed, and
     * that switches every request to search mode.
     */
    private String mCId = "";
    private String mSearchName;
    /**
     * One-based page to request next; only endPositionEvent increments it.
     */
    private int pageIndex = 1 ;
    /**
     * Server's total page count as a string, null until a page parses; endPositionEvent compares
     * pageIndex against it.
     */
    private String mAllPages;
    private String mNowPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distributor_product_list_list_new);
        Intent intent = getIntent();
        mCId = intent.getStringExtra("ProductCategoryId");
        mSearchName = intent.getStringExtra("text_search");
        findViewById(R.id.btn_return).setOnClickListener(this);
        mLvProduct = (ListView) findViewById(R.id.lv_product_list);
        // The footer is added before any adapter is set; endPositionEvent switches it to the
        // no-more status on the last page.
        mLvProduct.addFooterView(mLoadMoreFooter);
        mLvProduct.setOnScrollListener(this);
        // A category id takes precedence; otherwise the search text from the intent is used.
        if (mCId!=null){
            getProductListContent(mCId,pageIndex);
        }else {
            getProductListContentSearch(mSearchName,pageIndex);
        }

    }

    @Override
    protected void endPositionEvent(int viewId) {
        if (mAllPages==null){
            // 第一页尚未加载成功时重新加载第一页
        }else if (pageIndex<Integer.valueOf(mAllPages)){
            pageIndex++;
        }else  if (pageIndex==Integer.valueOf(mAllPages)){
            setLoadMoreFooterStatus(FOOTER_STATUS_NO_MORE);
            return;
        }
        // Same mode as chosen in onCreate, since mCId is not changed after it.
        if (mCId!=null){
        getProductListContent(mCId,pageIndex);
        }else {
            getProductListContentSearch(mSearchName,pageIndex);
        }
    }


    /**
     * Requests one page of a category listing. Key is part of the signed string but is not sent in
     * the URL.
     */
    public void getProductListContent(String CId, int pageIndex){
        String Ts = MD5.getTimeStamp();
        // Natural String order is case-sensitive and gives CId, Key, PageIndex, Ts; the signed
        // string depends on this order.
        Map<String,String> params = new TreeMap<String,String>(new Comparator<String>() {
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);
            }
        });
        params.put("CId",mCId);
        params.put("PageIndex", String.valueOf(pageIndex));
        params.put("Key", "YOUR_API_KEY");
        params.put("Ts",Ts);
        // Sign is the MD5 of the key-sorted parameters joined as key=value&...
        StringBuffer stringBuffer = new StringBuffer();
        Set<String> s = params.keySet();
        Iterator<String> iter = s.iterator();
        while(iter.hasNext()){
            String key  = iter.next();
            stringBuffer.append(key + "=" + params.get(key) + "&");
        }
        // Drops the trailing ampersand, leaving e.g. CId=5&Key=...&PageIndex=2&Ts=...
        stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        String Sign = MD5.Md5(stringBuffer.toString());
        // The URL carries mCId, the same value that was signed, plus the signature and timestamp.
        String url = "http://api.store.example//api/Purchase/ProductList?CId=" + mCId + "&PageIndex=" + pageIndex + "&Sign=" + Sign + "&Ts=" + Ts;

         RequestParams rParams = new RequestParams(url);

        x.http().get(rParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String s = jsonObject.getString("Result");
                    // Only Result "1" reaches parse; any other value is ignored, and a body
                    // without Result ends in the printed JSONException.
                    if (s.equals("1")){
                        parse(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i("ss",String.valueOf(ex.getMessage()));

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Log.i("ss",String.valueOf(cex.getMessage()));

            }

            @Override
            public void onFinished() {

            }



        });
    }

    /**
     * Same flow as getProductListContent against the search endpoint; its keys sort as Key, Name,
     * PageIndex, Ts.
     */
    public void getProductListContentSearch(String Name, int pageIndex){
        String Ts = MD5.getTimeStamp();
        Map<String,String> params = new TreeMap<String,String>(new Comparator<String>() {
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);
            }
        });
        params.put("PageIndex", String.valueOf(pageIndex));
        params.put("Name",Name);
        params.put("Key", "YOUR_API_KEY");
        params.put("Ts",Ts);
        StringBuffer stringBuffer = new StringBuffer();
        Set<String> s = params.keySet();
        Iterator<String> iter = s.iterator();
        while(iter.hasNext()){
            String key  = iter.next();
            stringBuffer.append(key + "=" + params.get(key) + "&");
        }
        stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        // The signature uses the raw Name, so it is computed before Name is URL-encoded below; the
        // encoding affects only the URL.
        String Sign = MD5.Md5("Key=YOUR_API_KEY&Name=" + Name + "&PageIndex=" + String.valueOf(pageIndex) + "&Ts=" + Ts);
        try {
            // UTF-8 URL encoding turns spaces into plus signs and non-ASCII text into percent
            // escapes, so the name fits in the query string.
            Name = URLEncoder.encode(Name,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = "http://api.store.example/api/Purchase/ProductSearchList?PageIndex=" + String.valueOf(pageIndex) + "&Name=" + Name + "&Sign=" + Sign + "&Ts=" + Ts;
        RequestParams rParams = new RequestParams(url);

        x.http().get(rParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("success",result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String s = jsonObject.getString("Result");
                    if (s.equals("1")) {
                        parse(result);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i("ss", String.valueOf(ex.getMessage()));
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Log.i("ss", String.valueOf(cex.getMessage()));
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Handles one page response: reads Paging into mAllPages and the current page shown in the
     * toast, then adds the Records. An empty Records array still updates the paging fields but
     * leaves the list and adapter untouched.
     */
    public void parse(String jsonStr){
        JSONArray dataArray;
        try {
            JSONObject jsonOb = new JSONObject(jsonStr);
            JSONObject joD = jsonOb.getJSONObject("Data");
            dataArray = joD.getJSONArray("Records");
            JSONObject paging = joD.getJSONObject("Paging");
            mAllPages = paging.getString("Pages");
            mNowPage = paging.getString("PageIndex");
            showToast("第" +mNowPage + "页");
            if (dataArray != null && dataArray.length() > 0){
                List<JSONObject> dataList = new ArrayList<>();
                for (int i = 0; i< dataArray.length(); i ++){
                    JSONObject data = (JSONObject) dataArray.get(i);
                    dataList.add(data);
                }

                // Created once and reused for every page.
                if (mProductAdapter == null) {
                    mProductAdapter = new ProductAdapter(this);
                }
                // Later pages append in place and only notify; the first page assigns the list and
                // attaches the adapter, after which the ListView starts calling getCount.
                if (mProductList!=null){
                    mProductList.addAll(dataList);
                    mProductAdapter.notifyDataSetChanged();
                }else {
                    mProductList = dataList;
                    mProductAdapter.notifyDataSetChanged();
                    mLvProduct.setAdapter(mProductAdapter);}
            }
        } catch (Exception e) {
            // Any parse failure, including a missing Data or Paging object, shows the generic
            // system error.
            showSysErr();
        }
    }
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.btn_return:
                backward();
                break;
            default:
                break;
        }
    }

    /**
     * Reads mProductList from the enclosing activity, so it is only usable once that list is set.
     */
    class ProductAdapter extends BaseAdapter {
        private final Context mContext;

        public ProductAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mProductList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the record; getView reads mProductList itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            ProductListItem viewItem = new ProductListItem(mContext);

            try {
                JSONObject model = mProductList.get(position);
                viewItem.setProductSKUId(model.getString("ProductSKUId"));
                viewItem.setProductName(model.getString("ProductSKUName"));
                viewItem.setCount(model.getString("CumulativeSales"));
                viewItem.setSellPrice(model.getString("ScanPrice"));
                viewItem.setMarketPrice(model.getString("MarketPrice"));
                // Sizes come from the parent's measured pixels. A 1080x1600 list gives a 300x320
                // thumbnail and a 400-pixel row.
                viewItem.setThumbnail(model.getString("ProductPicture"),parent.getMeasuredWidth()/3-60,parent.getMeasuredHeight()/4-80);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight()/4);
                viewItem.setLayoutParams(layoutParams);
            } catch (Exception e) {
                // A missing field or unparsable price leaves the row partly filled and shows the
                // system error, but the row is still returned.
                showSysErr();
            }
            return viewItem;
        }
    }

    /**
     * Escapes the characters that could end or break a double-quoted HTML attribute, and null
     * becomes empty. Example: a"b&c becomes a&quot;b&amp;c.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * One list row inflated from item_linear_product. A click opens
     * DistributorProductDetailActivity with the SKU id stored by setProductSKUId.
     */
    class ProductListItem extends LinearLayout {
        private String productSKUId;

        public ProductListItem(Context context) {
            super(context);
            inflate(getContext(), R.layout.item_linear_product, this);
            // The listener reads productSKUId at click time, so the id set after construction is
            // the one forwarded.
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
            ((TextView)findViewById(R.id.txt_product_name)).setText(productName);
        }

        public void setCount(String count) {
            // The layout may lack txt_count, in which case the count is skipped.
            if (findViewById(R.id.txt_count) != null) {
                // MessageFormat fills the string resource's placeholder with the count text.
                String formatCount = MessageFormat.format(getString(R.string.txt_product_count), count);
                ((TextView)findViewById(R.id.txt_count)).setText(formatCount);
            }
        }

        public void setSellPrice(String sellPrice) {
            // Parses through BigDecimal and formats with grouping and two decimals, so "1234.5"
            // becomes ￥1,234.50. A non-numeric price throws to getView's catch.
            DecimalFormat df = new DecimalFormat("#,##0.00");
            ((TextView)findViewById(R.id.txt_sell_price)).setText("￥" + df.format(new BigDecimal(sellPrice).doubleValue()));
        }

        /**
         * Same formatting as setSellPrice, with the text struck through.
         */
        public void setMarketPrice(String marketPrice) {
            DecimalFormat df = new DecimalFormat("#,##0.00");
            ((TextView)findViewById(R.id.txt_market_price)).setText("￥" + df.format(new BigDecimal(marketPrice).doubleValue()));
            ((TextView)findViewById(R.id.txt_market_price)).getPaint().setStrikeThruText(true);
        }

        public void setThumbnail(String thumbnail) {
            setImageFromUrl(thumbnail, (ImageView)findViewById(R.id.iv_product_thumbnail));
        }

        /**
         * Renders the image as HTML in a WebView. Pixel sizes are divided by screen density to get
         * CSS pixels, so 300 at density 2.0 gives width 150.0px.
         */
        public void setThumbnail(String thumbnail, int width, int height) {
            WindowManager wManager = getWindowManager();
            DisplayMetrics disM = new DisplayMetrics();
            wManager.getDefaultDisplay().getMetrics(disM);
            float density = getResources().getDisplayMetrics().density;
            WebView wvImage = (WebView)findViewById(R.id.iv_product_thumbnail);
            String style = "style=\"width: " + width /density + "px; height: " + height /density + "px;\"";
            StringBuffer data = new StringBuffer();
            // The image URL is escaped before it goes into the quoted src attribute.
            data.append("<html><center><img src=\"")
                    .append(escapeAttribute(thumbnail))
                    .append("\" ")
                    .append(style)
                    .append("></center></html>");

            wvImage.setScrollContainer(false);
            wvImage.setScrollbarFadingEnabled(false);
            WebSettings settings = wvImage.getSettings();
            // Single-column layout fits content to the view width, and built-in zoom controls are
            // hidden.
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            settings.setBuiltInZoomControls(false);
            settings.setSupportZoom(true);
            // loadData takes the markup string directly with the given MIME type and encoding.
            wvImage.loadData(data.toString(), "text/html", "UTF-8");
        }
    }

}
