/*
 * Splits the raw text at ';' and keeps the text between "resultStatus={" and the item's final '}'.
 * Null input or no matching item leaves the status null.
 */
package com.ixlevio.merchant.model;

/**
 * 支付SDK的结果：resultStatus={...};memo={...};result={...}
 * resultStatus："9000"成功，"8000"确认中，其他为失败
 */
public class AlipayResult {
	private String resultStatus;

	public AlipayResult(String raw) {
		if (raw == null) {
			return;
		}
		for (String item : raw.split(";")) {
			if (item.startsWith("resultStatus={") && item.endsWith("}")) {
				// E.g. "resultStatus={9000};memo={}" yields "9000"; if several items match, the
				// last one wins.
				resultStatus = item.substring("resultStatus={".length(), item.length() - 1);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
