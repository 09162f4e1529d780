/*
 * Shows the signed-in user's cart as a paged list, keeps the totals on screen up to date, and lets
 * the user tick, delete, clear or order items. Each cart request puts its parameters, a key and a
 * timestamp into a sorted key=value string, hashes it with MD5.Md5 into a Sign, and sends it
 * through the xUtils http client. List replies go through parse, which replaces or extends
 * shoppingCartList. A delete or clear that the server answers with Result "1" finishes this screen
 * and starts a fresh copy, so the list reloads from page one. ProductListAdapter reads the
 * shoppingCartList field on every call, and each row writes its tick state into the same
 * JSONObject, which is how the delete button finds the chosen items.
 */
package com.ixlevio.merchant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevio.merchant.activity.BaseActivity;
import com.ixlevio.merchant.activity.DistributorPayActivity;
import com.ixlevio.merchant.activity.DistributorPayNewActivity;
import com.ixlevio.merchant.util.MD5;
import com.ixlevio.merchant.webservice.WebService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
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

/**
 * 进货单
 */
public class DistributorCartNewActivity extends BaseActivity{

    private WebService webService;

    /**
     * Last TotalQuantity read in onWebServiceCallBack; only used there to choose between showing
     * the number and "99+".
     */
    private int maxSize = 0;

    private int mStartNumber = 1;
    /**
     * Upper bound of the item range sent when case 3 of onWebServiceCallBack asks for cart info;
     * that range always starts at 1.
     */
    private int mEndNumber = 10;
    private int mAddCount = 5;
    /**
     * Page most recently requested. onStart and onResume reset it to 1, endPositionEvent
     * increments it, and parse compares it with the page number echoed in each reply.
     */
    private int pageIndex=1;
    /**
     * Read once in onCreate and null when no "user_id" is stored; the delete calls and case 3 send
     * it, while the list request asks getLoginUserId instead.
     */
    private String userId;



    /**
     * Rows behind the list. It stays null until the first non-empty reply, and each element is a
     * server record that this class also marks with "checked" and "editFlg".
     */
    private List<JSONObject> shoppingCartList = null;
    private ProductListAdapter mCartListAdapter = null;
    /**
     * Toggled by btn_edit and copied into every record's "editFlg", which each row reads when it
     * is built.
     */
    private boolean editMode = false;
    private ListView mLvCartProduct;
    /**
     * Comma-separated SkuIds gathered when btn_delete is pressed. It is a field so the confirm
     * dialog's callback can still read it after onClick has returned.
     */
    private StringBuffer deletedId;
    /**
     * SkuName of the first record in the latest non-empty reply, whichever page it was; btn_order
     * passes it on.
     */
    private String mSKUName;

    /**
     * Only wires listeners and the footer; no data is loaded here, because onStart and onResume do
     * that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distributor_cart_new);

        SharedPreferences pref = getSharedPreferences("ixlevio", MODE_PRIVATE);
        userId = pref.getString("user_id", null);



        findViewById(R.id.tv_clear_cart).setOnClickListener(this);
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);

        CheckBox chkSelectAll = (CheckBox) findViewById(R.id.chk_select_all);
        // Writes the new state into every record and redraws. If no reply has filled the list yet
        // it is null, the loop throws, and the catch shows the system error instead.
        chkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    for (JSONObject productItem : shoppingCartList) {
                        productItem.put("checked", isChecked);
                    }
                    mCartListAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    showSysErr();
                }
            }
        });
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_order).setOnClickListener(this);

        mLvCartProduct = (ListView) findViewById(R.id.lst_product);
        // The footer is added before any adapter is set; older ListView versions accept footers
        // only before setAdapter.
        mLvCartProduct.addFooterView(mLoadMoreFooter);//添加底部刷新View
        mLvCartProduct.setOnScrollListener(this);


    }

    /**
     * onStart and onResume both request page 1, so a normal launch sends two page-1 requests;
     * parse's guard keeps a late one from wiping pages already appended.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getCartProductData(pageIndex = 1);


    }

    @Override
    protected void onResume() {
        super.onResume();
        getCartProductData(pageIndex = 1);

    }

    /**
     * Ignores viewId and asks for the page after the last one requested; the reply is appended by
     * parse.
     */
    @Override
    protected void endPositionEvent(int viewId){
        pageIndex++;
        getCartProductData(pageIndex);
    }
    /**
     * 清空购物车
     * */
    private void deleteAll(){

        // The TreeMap sorts keys in plain String order, so the signed text is Key=…&Ts=…&UserId=…
        // ('K' < 'T' < 'U'). Key goes into the signature only and is never sent as a body
        // parameter.
        Map<String,String> map=new TreeMap<String,String>(new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);
            }
        });
        String Ts= MD5.getTimeStamp();
        map.put("UserId", userId);
        map.put("Key", "YOUR_SIGN_KEY");
        map.put("Ts", Ts);
        StringBuffer stringBuffer=new StringBuffer();
        Set<String> keySet = map.keySet();
        Iterator<String> iter = keySet.iterator();
        String key;
        while (iter.hasNext()) {
            key = iter.next();
            stringBuffer.append(key).append("=").append(map.get(key)).append("&");
        }
        // Drops the trailing "&"; the map always holds entries, so the buffer is never empty here.
        stringBuffer.deleteCharAt(stringBuffer.length()-1);
        String Sign=MD5.Md5(stringBuffer.toString());
        RequestParams params=new RequestParams("http://api.shop.example/api/PShoppingCart/Clean");
        params.addBodyParameter("UserId",userId);
        params.addBodyParameter("Sign",Sign);
        params.addBodyParameter("Ts", Ts);
        // Body parameters are sent as a JSON body rather than as form fields.
        params.setAsJsonContent(true);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject resultObject=new JSONObject(result);
                    String data1=resultObject.getString("Result");
                    // On Result "1" the screen is replaced by a new instance, which starts at page
                    // 1 with edit mode off and nothing ticked. Any other result leaves the screen
                    // as it was, and a malformed reply is only printed.
                    if(data1.equals("1")){
                        DistributorCartNewActivity.this.finish();
                        startActivity(new Intent(DistributorCartNewActivity.this,DistributorCartNewActivity.class));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Any transport failure ends in this toast; cancel and finish need no handling
                // here.
                showToast("网络通信失败，请联系客服！");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     *  删除单个商品
     * */
    private void deleteOne(String skuId){

        // The sorted order here is Key, SkuId, Ts, UserId, since 'S' falls between 'K' and 'T'.
        Map<String,String> map=new TreeMap<String,String>(new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);
            }
        });
        String Ts= MD5.getTimeStamp();
        map.put("UserId", userId);
        map.put("SkuId", skuId);
        map.put("Key", "YOUR_SIGN_KEY");
        map.put("Ts", Ts);
        StringBuffer stringBuffer=new StringBuffer();
        Set<String> keySet = map.keySet();
        Iterator<String> iter = keySet.iterator();
        String key;
        while (iter.hasNext()) {
            key = iter.next();
            stringBuffer.append(key).append("=").append(map.get(key)).append("&");
        }
        stringBuffer.deleteCharAt(stringBuffer.length()-1);
        String Sign=MD5.Md5(stringBuffer.toString());
        RequestParams params=new RequestParams("http://api.shop.example/api/PShoppingCart/Delete");
        params.addBodyParameter("UserId",userId);
        params.addBodyParameter("SkuId",skuId);
        params.addBodyParameter("Sign",Sign);
        params.addBodyParameter("Ts", Ts);
        params.setAsJsonContent(true);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject resultObject=new JSONObject(result);
                    String data1=resultObject.getString("Result");
                    // Same reload as after clearing: the screen is rebuilt rather than the single
                    // row being removed from shoppingCartList.
                    if(data1.equals("1")){
                        DistributorCartNewActivity.this.finish();
                        startActivity(new Intent(DistributorCartNewActivity.this,DistributorCartNewActivity.class));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showToast("网络通信失败，请联系客服！");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     *  删除多个商品
     * */
    private void deleteList(String ids){

        // Ids sorts first ('I' < 'K'), so for SkuIds 12 and 15 the signed text is
        // Ids=12,15&Key=…&Ts=…&UserId=…
        Map<String,String> map=new TreeMap<String,String>(new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);
            }
        });
        String Ts= MD5.getTimeStamp();
        map.put("UserId", userId);
        // The comma-joined string is signed and sent exactly as built by btn_delete, with no
        // splitting.
        map.put("Ids", ids);
        map.put("Key", "YOUR_SIGN_KEY");
        map.put("Ts", Ts);
        StringBuffer stringBuffer=new StringBuffer();
        Set<String> keySet = map.keySet();
        Iterator<String> iter = keySet.iterator();
        String key;
        while (iter.hasNext()) {
            key = iter.next();
            stringBuffer.append(key).append("=").append(map.get(key)).append("&");
        }
        stringBuffer.deleteCharAt(stringBuffer.length()-1);
        String Sign=MD5.Md5(stringBuffer.toString());
        RequestParams params=new RequestParams("http://api.shop.example/api/PShoppingCart/DeleteList");
        params.addBodyParameter("UserId",userId);
        params.addBodyParameter("Ids",ids);
        params.addBodyParameter("Sign",Sign);
        params.addBodyParameter("Ts", Ts);
        params.setAsJsonContent(true);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject resultObject=new JSONObject(result);
                    String data1=resultObject.getString("Result");
                    // Success reloads the whole screen, exactly as deleteOne does.
                    if(data1.equals("1")){
                        DistributorCartNewActivity.this.finish();
                        startActivity(new Intent(DistributorCartNewActivity.this,DistributorCartNewActivity.class));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showToast("网络通信失败，请联系客服！");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Fetches one page of the cart with a signed GET. The signature covers Key, PageIndex, Ts and
     * UserId in that order, while the query string carries UserId, PageIndex, Sign and Ts but
     * never Key. Only replies with Result "1" reach parse; others are dropped without a message.
     */
    private void getCartProductData(int pageNumber){
        String Sign;
        String Ts= MD5.getTimeStamp();
        //对参数名称进行字母自然排序
        Map<String,String> map=new TreeMap<String,String>(new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);
            }
        });
        map.put("PageIndex",String.valueOf(pageNumber));
        // getLoginUserId is called again when building the URL, so the signed value and the sent
        // value come from the same source.
        map.put("UserId",getLoginUserId());
        map.put("Key","YOUR_SIGN_KEY");
        map.put("Ts",Ts);
        //生成新的参数字符串
        StringBuffer stringBuffer=new StringBuffer();
        Set<String> keySet = map.keySet();
        Iterator<String> iter = keySet.iterator();
        String key;
        while (iter.hasNext()) {
            key = iter.next();
            stringBuffer.append(key).append("=").append(map.get(key)).append("&");
        }
        //去掉末尾的&
        stringBuffer.deleteCharAt(stringBuffer.length()-1);
        //使用md5加密生成Sign
        Sign= MD5.Md5(stringBuffer.toString());
        //拼接URL
        String url = "http://api.shop.example/api/PShoppingCart/List?UserId="+getLoginUserId() + "&PageIndex=" +
                String.valueOf(pageNumber) + "&Sign=" + Sign + "&Ts=" + Ts;
        RequestParams params=new RequestParams(url);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject resultObject = new JSONObject(result);
                    String data=resultObject.getString("Result");
                    if (data.equals("1")) {
                        parse(result);
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON, or has no Result, shows the system error.
                    showSysErr();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showToast("网络通信失败，请联系客服！");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    /**
     * One handler for every button; btn_delete also calls it directly to leave edit mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return:
                backward();
                break;
            case R.id.btn_edit:
                // Edit mode cannot start before the first non-empty reply has created the list and
                // adapter.
                if(shoppingCartList == null){
                    showToast(getString(R.string.the_cart_is_null));
                    return;
                }
                editMode = !editMode;
                if (editMode) {
                    ((TextView) v).setText(R.string.txt_cancel);
                    findViewById(R.id.order_bar).setVisibility(View.GONE);
                    findViewById(R.id.edit_bar).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) v).setText(R.string.txt_edit);
                    findViewById(R.id.order_bar).setVisibility(View.VISIBLE);
                    findViewById(R.id.edit_bar).setVisibility(View.GONE);
                }
                // Every record gets the new editFlg and is unticked, so each switch clears any
                // selection; rows pick this up when the adapter rebuilds them.
                try {
                    for (JSONObject model : shoppingCartList) {
                        model.put("editFlg", editMode);
                        model.put("checked", false);//切换编辑模式后复位为未选中
                    }
                } catch (JSONException e) {

                }
                mCartListAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_delete:
                // Collects the SkuIds of ticked records in list order, e.g. rows with SkuIds 12
                // and 15 ticked give "12,15"; an empty selection gives "".
                deletedId = new StringBuffer();
                try {
                    for (JSONObject model : shoppingCartList) {
                        if (model.optBoolean("checked")) {
                            if (deletedId.length() > 0) {
                                deletedId.append(",");
                            }
                            deletedId.append(model.getString("SkuId"));
                        }
                    }
                } catch (JSONException e) {

                }
                // Leaving edit mode resets every "checked" flag, so the ids must be collected
                // before this call. Cancelling the dialog does not restore edit mode.
                onClick(findViewById(R.id.btn_edit));
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("是否删除商品?");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the ids even when the string is empty; the server's answer decides
                        // what happens next.
                        deleteList(deletedId.toString());
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();

                break;
            case R.id.tv_clear_cart:

                // Clearing asks for confirmation first and only then calls deleteAll.
                AlertDialog.Builder builder2=new AlertDialog.Builder(this);
                builder2.setTitle("提示");
                builder2.setMessage("是否清空购物车?");
                builder2.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                       deleteAll();
                        dialog.dismiss();
                    }
                });
                builder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder2.create().show();

                break;
            case R.id.btn_order:
                // Passes on the price text exactly as shown, so it is whatever parse or
                // onWebServiceCallBack last wrote there. finish() means returning from the pay
                // screen does not land back here.
                TextView orderPrice=(TextView)findViewById(R.id.txt_order_price);
                Intent intent = new Intent();
                intent.putExtra("mOrderPrice",orderPrice.getText().toString());
                intent.putExtra("mSKUName",mSKUName);
                forward(DistributorPayNewActivity.class, intent);
                finish();
                break;

        }
    }


    /**
     * Unpacks Data.Records, Data.Paging and Data.Total. It always refreshes the three totals, then
     * either replaces the list (page 1 or no list yet), appends to it (later pages), or drops the
     * page when a late page-1 reply arrives after scrolling. Any missing field ends in showSysErr.
     */
    private void parse(String result){
        try {
            JSONObject joD=new JSONObject(result).getJSONObject("Data");
            JSONArray recordArray=joD.getJSONArray("Records");
            JSONObject paging=joD.getJSONObject("Paging");
            JSONObject total=joD.getJSONObject("Total");
//        总的金额
            TextView tv_order_price=(TextView)findViewById(R.id.txt_order_price);
            // The totals are updated from every reply, including one whose records are empty or
            // whose page is later dropped.
            tv_order_price.setText(total.getString("PaymentAmount"));
//        总的实际件数
            TextView tv_actualtotalquantity=(TextView)findViewById(R.id.tv_actualtotalquantity);
            tv_actualtotalquantity.setText(total.getString("ActualTotalQuantity"));

//        总的MOQ
            TextView txt_cart_count=(TextView)findViewById(R.id.txt_cart_count);
            txt_cart_count.setText(total.getString("TotalQuantity"));
            // With no records, the list and adapter stay as they were and only the totals change.
            if(recordArray!=null&&recordArray.length()>0){
//        拿到item
                mSKUName=recordArray.getJSONObject(0).getString("SkuName");
//        保存到list中
                List<JSONObject> dataList = new ArrayList<>();
                for (int i = 0; i < recordArray.length(); i++) {
                    JSONObject data = recordArray.getJSONObject(i);
                    dataList.add(data);
                }
//        onStart和onResume都加载第一页：已翻到后面的页时，迟到的第一页不再替换列表
                if(paging.getInt("PageIndex")==1&&pageIndex>1&&shoppingCartList!=null)
                {
                    // Example: page 2 has been appended and pageIndex is 2; a page-1 reply from
                    // onResume arriving now returns here and both pages stay.
                    return;
                }
//        第一页替换列表，加载更多的页追加到列表
                if(paging.getInt("PageIndex")==1||shoppingCartList==null)
                {
                    // A new adapter is created for page 1 or the first load; setting an adapter
                    // also returns the list to its top.
                    mCartListAdapter = new ProductListAdapter(this);
                    shoppingCartList = dataList;
                    mLvCartProduct.setAdapter(mCartListAdapter);
                }
                else
                {
                    // Later pages reuse the existing adapter, which sees the grown list on the
                    // next notify.
                    shoppingCartList.addAll(dataList);
                }
                mCartListAdapter.notifyDataSetChanged();
            }


        } catch (JSONException e) {
            showSysErr();
        }
    }

    /**
     * 购物车返回数据处理
     *
     * @param methodId
     * @param info
     */
    @Override
    public void onWebServiceCallBack(int methodId, Object info) throws JSONException {
        // Method 2 replies arrive as a single JSONObject; every other id is cast to a JSONArray
        // whose first element carries the data.
        if(methodId == 2){
            JSONObject resultData = (JSONObject) info;
            if(resultData.has("OrderId")) {
                String purchaseOrderId = resultData.getString("OrderId");
                Intent intent = new Intent();
                intent.putExtra("PurchaseOrderId", purchaseOrderId);
                forward(DistributorPayActivity.class, intent);
            }else{
                Toast.makeText(this, "订单号取得失败", Toast.LENGTH_SHORT).show();
            }
        }else{
            // A null or empty array skips to the else branch, which handles ids 0, 6, 3 and 4.
            if (info != null && ((JSONArray) info).length() > 0) {
                JSONObject resultData = ((JSONArray) info).getJSONObject(0);
                switch (methodId) {
                    // Method 0 fills the totals and replaces the list with freshly marked records
                    // under a new adapter.
                    case 0:
                        if (resultData.has("TotalShoppingCart")) {
                            JSONObject resultTotal = resultData.getJSONArray("TotalShoppingCart").getJSONObject(0);
                            maxSize = resultTotal.getInt("TotalQuantity");
                            // Example: a TotalQuantity of 120 shows "99+", and 42 shows "42".
                            if(maxSize > 99) {
                                ((TextView) findViewById(R.id.txt_cart_count)).setText("99+");
                            }else{
                                ((TextView) findViewById(R.id.txt_cart_count)).setText(resultTotal.getString("TotalQuantity"));
                            }
                            double dbProductAmount = resultTotal.getDouble("ProductAmount");
                            // The pattern groups by three with two decimals, e.g. 1234567.5 shows
                            // as "￥1,234,567.50".
                            DecimalFormat df = new DecimalFormat("#,###,##0.00");
                            ((TextView) findViewById(R.id.txt_order_price)).setText("￥" + df.format(dbProductAmount));
                        }else{
                            Toast.makeText(this, "购物车信息取得失败", Toast.LENGTH_SHORT).show();
                        }

                        if (resultData.has("ShoppingCart")) {
                            JSONArray shoppingCartArray = resultData.getJSONArray("ShoppingCart");
                            // Each record starts unticked and takes the current editMode, so rows
                            // draw correctly when the mode is already on.
                            shoppingCartList = new ArrayList<JSONObject>();
                            for (int i = 0; i < shoppingCartArray.length(); i++) {
                                JSONObject productItem = shoppingCartArray.getJSONObject(i);
                                productItem.put("editFlg", editMode);
                                productItem.put("checked", false);//加载时不选中
                                shoppingCartList.add(productItem);
                            }
                            mCartListAdapter = new ProductListAdapter(this);
                            mLvCartProduct.setAdapter(mCartListAdapter);
                        }else{
                            Toast.makeText(this, "购物车信息取得失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    //删除购物车商品
                    case 1:
                        //刷新购物车数据
                        getCartProductData(pageIndex);
                        // 继续执行订单号处理
                    //生成订单
                    case 2:
                        // Reached both from case 2 and, because case 1 has no break, from case 1
                        // after its refresh. It opens DistributorPayActivity only when OrderId is
                        // present.
                        if(resultData.has("OrderId")) {
                            String purchaseOrderId = resultData.getString("OrderId");
                            Intent intent = new Intent();
                            intent.putExtra("PurchaseOrderId", purchaseOrderId);
                            forward(DistributorPayActivity.class, intent);
                        }else{
                            Toast.makeText(this, "订单号取得失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 4:
                        sendMessage(10, getString(R.string.sms_order_generated));
                        break;
                    //取得购物车信息
                    case 5:
                        // Method 5 refreshes only the count and price; the rows are left as they
                        // are.
                        if (resultData.has("TotalShoppingCart")) {
                            JSONObject resultTotal = resultData.getJSONArray("TotalShoppingCart").getJSONObject(0);
                            maxSize = resultTotal.getInt("TotalQuantity");
                            if(maxSize > 99) {
                                ((TextView) findViewById(R.id.txt_cart_count)).setText("99+");
                            }else{
                                ((TextView) findViewById(R.id.txt_cart_count)).setText(resultTotal.getString("TotalQuantity"));
                            }
                            double dbProductAmount = resultTotal.getDouble("ProductAmount");
                            DecimalFormat df = new DecimalFormat("#,###,##0.00");
                            ((TextView) findViewById(R.id.txt_order_price)).setText("￥" + df.format(dbProductAmount));
                        }else{
                            Toast.makeText(this, "购物车信息取得失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 6:
                        if (resultData.has("TotalShoppingCart")) {
                            JSONObject resultTotal = resultData.getJSONArray("TotalShoppingCart").getJSONObject(0);
                            maxSize = resultTotal.getInt("TotalQuantity");
                            if(maxSize > 99) {
                                ((TextView) findViewById(R.id.txt_cart_count)).setText("99+");
                            }else{
                                ((TextView) findViewById(R.id.txt_cart_count)).setText(resultTotal.getString("TotalQuantity"));
                            }
                            double dbProductAmount = resultTotal.getDouble("ProductAmount");
                            DecimalFormat df = new DecimalFormat("#,###,##0.00");
                            ((TextView) findViewById(R.id.txt_order_price)).setText("￥" + df.format(dbProductAmount));
                        }else{
                            Toast.makeText(this, "购物车信息取得失败", Toast.LENGTH_SHORT).show();
                        }

                        if (resultData.has("ShoppingCart")) {
                            JSONArray shoppingCartArray = resultData.getJSONArray("ShoppingCart");
                            // Method 6 replaces the list but keeps the adapter; notify is enough
                            // because the adapter reads the field itself.
                            shoppingCartList = new ArrayList<JSONObject>();
                            for (int i = 0; i < shoppingCartArray.length(); i++) {
                                JSONObject productItem = shoppingCartArray.getJSONObject(i);
                                productItem.put("editFlg", editMode);
                                productItem.put("checked", false);//加载时不选中
                                shoppingCartList.add(productItem);
                            }
                            //ListView表项和购物车中的商品个数是对应的
                            mCartListAdapter.notifyDataSetChanged();
                        }else{
                            Toast.makeText(this, "购物车信息取得失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Method 10 appends records to the current list and then runs into default,
                    // which only breaks.
                    case 10:
                        if (resultData.has("ShoppingCart")) {
                            JSONArray shoppingCartArray = resultData.getJSONArray("ShoppingCart");
                            for (int i = 0; i < shoppingCartArray.length(); i++) {
                                JSONObject productItem = shoppingCartArray.getJSONObject(i);
                                productItem.put("editFlg", editMode);
                                productItem.put("checked", false);//加载时不选中
                                shoppingCartList.add(productItem);
                            }

                            mCartListAdapter.notifyDataSetChanged();
                        }else{
                            Toast.makeText(this, "购物车信息取得失败", Toast.LENGTH_SHORT).show();
                        }
                    default:
                        break;
                }
            } else {
                switch (methodId) {
                    case 0:
                    case 6:
                        // An empty reply to 0 or 6 empties the rows, shows a count of "0" and a
                        // blank price, and creates the adapter if none exists yet.
                        shoppingCartList = new ArrayList<JSONObject>();
                        if (mCartListAdapter != null) {
                            mCartListAdapter.notifyDataSetChanged();
                        } else {
                            mCartListAdapter = new ProductListAdapter(this);
                            mLvCartProduct.setAdapter(mCartListAdapter);
                        }
                        ((TextView) findViewById(R.id.txt_cart_count)).setText("0");
                        ((TextView) findViewById(R.id.txt_order_price)).setText("");
                        break;
                    case 3:
                        // Asks for items 1 to mEndNumber (10) with cart type "2"; the reply comes
                        // back here as method 5.
                        Map<String, String> param = new HashMap<String, String>();
                        param.put("strUserId", userId);
                        param.put("strCartType", "2");
                        param.put("strStartNumber", String.valueOf(1));
                        param.put("strEndNumber", String.valueOf(mEndNumber));
                        WebService webServiceCart = new WebService(this, "ShoppingCartManage");
                        webServiceCart.call(5, "GetShoppingCartInfo", param);
                        break;
                    case 4:
                        // An empty reply to 4 marks the footer as having no more to load.
                        setLoadMoreFooterStatus(FOOTER_STATUS_NO_MORE);
                        break;
                }
            }
        }
    }

    /**
     * Holds no data of its own: every call reads the outer shoppingCartList, so replacing or
     * growing that field only needs notifyDataSetChanged. getItem and getItemId both return the
     * position.
     */
    class ProductListAdapter extends BaseAdapter {
        private final Context mContext;

        public ProductListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return shoppingCartList.size();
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
            // A new row is built on every call and convertView is not reused; if the record lacks
            // a field the row stays null.
            ProductListItem item = null;
            try {
                JSONObject model = shoppingCartList.get(position);
                item = new ProductListItem(mContext, model);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return item;
        }
    }



    /**
     * One cart row, inflated into itself from item_cart_product_new and bound to a single record
     * whose "checked" flag it keeps in step with its tick box.
     */
    class ProductListItem extends LinearLayout {
        private JSONObject itemModel;

        public ProductListItem(Context context, final JSONObject model) throws JSONException {
            super(context);
            inflate(getContext(), R.layout.item_cart_product_new, this);
            itemModel = model;
            // A null record still inflates the layout but hides every child.
            if(model == null){
                for (int i = 0; i < this.getChildCount(); i++) {
                    this.getChildAt(i).setVisibility(View.INVISIBLE);
                }
                return;
            }
            // A long press asks for confirmation and then deletes only this row's SkuId. Returning
            // false leaves the long click unconsumed.
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder builder=new AlertDialog.Builder(DistributorCartNewActivity.this);
                    builder.setTitle("提示");
                    builder.setMessage("是否删除商品?");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                try {
                                    deleteOne(model.getString("SkuId"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return false;
                }
            });

            // setSelect writes the value back into the record as well as ticking the box.
            if(model.has("checked")){
                setSelect(model.getBoolean("checked"));
            }
            setProductName(model.getString("SkuName"));
            setProductPrice(model.getString("SellPrice"));
            // getInt throws for a missing or non-numeric field, and that ends in the adapter's
            // catch.
            setProductCount(model.getInt("Quantity"));
            setMoq(model.getInt("SubTotalQuantity"));
            setSubFreight(model.getInt("SubTotalFreight"));
            if(model.has("editFlg")){
                setEditFlg(model.getBoolean("editFlg"));
            }
            // A tap writes straight into the record held in shoppingCartList, so btn_delete sees
            // the choice without any redraw.
            findViewById(R.id.chk_edit).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        itemModel.put("checked", ((CheckBox) v).isChecked());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        public void setProductName(String productName) {
            ((TextView) findViewById(R.id.txt_product_name)).setText(productName);
        }
        public void setMoq(int moq) throws JSONException {
            ((TextView) findViewById(R.id.tv_submoq)).setText(String.valueOf(moq));
        }

        public void setProductPrice(String productPrice) {
            double dbProductPrice = 0;
            // An empty price shows "￥0.00". A text of "12.5" becomes 12.5 and shows "￥12.50".
            if(!TextUtils.isEmpty(productPrice)) {
                dbProductPrice = Double.valueOf(productPrice);
            }
            DecimalFormat df = new DecimalFormat("￥0.00");
            ((TextView) findViewById(R.id.txt_product_price)).setText(df.format(dbProductPrice));
        }

        public void setProductCount(int productCount) throws JSONException {
            ((TextView) findViewById(R.id.txt_product_count)).setText(String.valueOf(productCount));
        }

        public void setSubFreight(int subfreight) throws JSONException {
            ((TextView)findViewById(R.id.tv_subfreight)).setText(String.valueOf(subfreight));
        }

        /**
         * Keeps the model and the box in step, so a rebuilt row shows the same state.
         */
        public void setSelect(boolean selected) throws JSONException {
            itemModel.put("checked", selected);
            ((CheckBox) findViewById(R.id.chk_edit)).setChecked(selected);
        }

        public void setEditFlg(boolean isEditModel) {
            if (isEditModel) {
                int savePadding = findViewById(R.id.product_listitem).getPaddingTop();
                int itemWidth = findViewById(R.id.product_listitem).getWidth();
                findViewById(R.id.chk_edit).setVisibility(View.VISIBLE);
                // The right padding is the int product -3 * width divided as a double by 35.5. For
                // example, width 710 gives -2130 / 35.5 = -60, so the right padding becomes -60,
                // while the other three sides keep the existing top padding.
                findViewById(R.id.product_listitem).setPadding(savePadding, savePadding, (Double.valueOf(-3 * itemWidth / 35.5)).intValue(), savePadding);
            } else {
                int savePadding = findViewById(R.id.product_listitem).getPaddingTop();
                findViewById(R.id.chk_edit).setVisibility(View.GONE);
                // Outside edit mode the box is removed and all four sides return to the top
                // padding value.
                findViewById(R.id.product_listitem).setPadding(savePadding, savePadding, savePadding, savePadding);
            }

        }

    }


}
