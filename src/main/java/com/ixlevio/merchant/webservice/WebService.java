/*
 * Runs one SOAP call at a time against a .NET service and hands the JSON result to the owning
 * activity's webServiceCallBack. call starts a background task only when none is running. The task
 * sends the request, builds the result, and always reports back in onPostExecute, on the UI
 * thread. Both paths share executeId and proDialog.
 */
package com.ixlevio.merchant.webservice;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ixlevio.merchant.activity.BaseActivity;
import com.ixlevio.merchant.util.SecurityUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebService {
	private BaseActivity activity;
	/**
	 * Id of the request in flight, or -1 when idle.
	 */
	private int executeId = -1;
	private ProgressDialog proDialog = null;
	
	HttpTransportSE transport;

	public WebService(BaseActivity activity, String serviceName){
		this.activity = activity;
		transport = new HttpTransportSE("http://service.merchant.example/"+serviceName+".asmx");
		transport.debug = true;  // 调试
	}
	
	public void call(int id, String method, Map<String,String> param){
		// While busy, a different id is answered at once with Flag 93. The same id only shows a
		// progress dialog, at most once.
		if (this.executeId>=0) {
			if (this.executeId!=id) {
				try {
					JSONObject result = new JSONObject();
					result.put("Flag", "93");
					result.put("Message", "正在与服务器通信!请耐心等待！");
					this.activity.webServiceCallBack(id,result);
				} catch (JSONException e) {
					
				}
			}else if (this.proDialog==null) {
				this.proDialog=ProgressDialog.show(activity, "", "正在与服务器通信!请耐心等待！");
			}
		}else {
			// Set before the task starts, so later calls see the service as busy.
			this.executeId=id;
			Map<String, Object> executeOption = new HashMap<String, Object>();
			executeOption.put("id", id);
			executeOption.put("method", method);
			executeOption.put("param", param);
			
			WebserviceTask task = new WebserviceTask();
			task.execute(executeOption);
		}
	}
	
	protected class WebserviceTask extends AsyncTask<Map<String, Object>, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Map<String, Object>... params) {
			JSONObject result = new JSONObject();
			try {
				String methodName = (String) params[0].get("method");
				
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				SoapObject soapObject  = new SoapObject("http://www.merchant.example/",methodName);
				// Each parameter value is passed through SecurityUtil.encode and added as a SOAP
				// property.
				Map<String, String> paramMap = (Map<String, String>) params[0].get("param");
				for (String key:paramMap.keySet()) {
					soapObject.addProperty(key, SecurityUtil.encode(paramMap.get(key)));
				}
				envelope.bodyOut = soapObject;
				envelope.dotNet = true;  //指定是由.net开发的webservice
				transport.call("http://www.merchant.example/"+methodName, envelope);
				if (envelope.getResponse() != null) {
					SoapObject soapResult = (SoapObject) envelope.bodyIn; 
					// The reply is read from the property named after the method plus "Result",
					// and its string is parsed as JSON.
					SoapPrimitive detail = (SoapPrimitive) soapResult.getProperty(methodName+"Result");
					result = new JSONObject(SecurityUtil.encode((String) detail.getValue()));
				}else {
					// A null response yields a Flag 91 result instead of throwing.
					result.put("Flag", "91");
					result.put("Message", "网络通信失败!服务器无响应!");
				}
				
			} catch (JSONException e) {
				try {
					result.put("Flag", "92");
					result.put("Message", "网络通信失败!返回信息解析错误！");
				} catch (JSONException e1) {
				}
			} catch (Exception e) { 
				try {
					result.put("Flag", "99");
					result.put("Message", "网络通信失败!");
				} catch (JSONException e1) {
				}
			} 
			return result;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// The callback receives executeId, not the task's own id. The reset to idle
				// happens after the callback, so a call made from inside the callback still counts
				// as busy.
				activity.webServiceCallBack(executeId,result);
			} catch (JSONException e) {}
			executeId=-1;
			if (proDialog!=null) {
				proDialog.dismiss();
				proDialog=null;
			}
		}
	}
}
