/*
 * Builds the order string once, in the constructor, as four key="value" pairs joined by '&'. Each
 * value is placed between double quotes exactly as given; getOrderInfo returns the string.
 */
package com.ixlevio.merchant.model;

/**
 * 支付宝订单信息：交给支付SDK的订单字符串
 */
public class AlipayRequest {
	private final String orderInfo;

	public AlipayRequest(String outTradeNo, String subject, String body, String totalPrice) {
		orderInfo = "out_trade_no=\"" + outTradeNo + "\"&subject=\"" + subject + "\"&body=\"" + body
				+ "\"&total_fee=\"" + totalPrice + "\"";
	}

	public String getOrderInfo() {
		return orderInfo;
	}
}
