/*
 * Shows the outcome of a payment whose result string arrives in the "alipayResult" extra and is
 * parsed by AlipayResult. Status "9000" sends the success message with id 0, "8000" sets warning
 * text at once, and any other status sends the failure message with id 1. onWebServiceCallBack
 * fills in the text for ids 0 and 1. In every case the screen moves on to
 * DistributorCartNewActivity two seconds after it becomes visible.
 */
package com.ixlevio.merchant.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevio.merchant.DistributorCartNewActivity;
import com.ixlevio.merchant.R;
import com.ixlevio.merchant.model.AlipayResult;

import org.json.JSONException;

public class DistributorAlipayResultActivity extends BaseActivity {
    // Created with the screen on the main thread, so its runnables can start activities.
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message);

        findViewById(R.id.btn_return).setOnClickListener(this);

        String strResult = getIntent().getStringExtra("alipayResult");
        AlipayResult alipayResult = new AlipayResult(strResult);

        String resultStatus = alipayResult.getResultStatus();
        TextView txtMessage = (TextView) findViewById(R.id.txt_msg);
        TextView txtMessageInfo = (TextView) findViewById(R.id.txt_info);
        if (TextUtils.equals(resultStatus, "9000")) {
            sendMessage(0, getString(R.string.sms_pay_success));
        } else if (TextUtils.equals(resultStatus, "8000")) {
            txtMessage.setText(R.string.txt_pay_warning);
            txtMessageInfo.setText(R.string.txt_pay_success_message);
        } else {
            sendMessage(1, getString(R.string.sms_pay_failed));
        }
    }

    @Override
    public void onWebServiceCallBack(int id, Object result) throws JSONException {
        TextView txtMessage = (TextView) findViewById(R.id.txt_msg);
        TextView txtMessageInfo = (TextView) findViewById(R.id.txt_info);
        switch (id) {
            case 0:
                txtMessage.setText(R.string.txt_pay_success);
                txtMessageInfo.setText(R.string.txt_pay_success_message);
                break;
            case 1:
                ((ImageView) findViewById(R.id.icon_image)).setImageResource(R.drawable.ic_err);
                txtMessage.setText(R.string.txt_pay_error);
                txtMessageInfo.setText(R.string.txt_pay_success_message);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every onStart schedules the jump to the cart after 2000 ms, whatever the payment
        // outcome; onStop cancels it.
        handler.postDelayed(new Runnable() {
            public void run() {
                forward(DistributorCartNewActivity.class);
                // Finishing keeps this result screen out of the back stack once the cart opens.
                finish();
            }
        }, 2000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passing null clears every pending runnable, so the delayed jump cannot fire while the
        // screen is stopped; the next onStart posts a new two-second delay.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.btn_return:
                backward();
                break;
        }
    }
}
