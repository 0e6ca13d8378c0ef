/*
 * Read-only record for one bill, filled by Gson reflection because there are no setters or
 * constructors, so JSON keys must match the field names exactly.
 */
package com.quasanix.entity;

import com.quasanix.entity.ProductListModel.ValueText;

/**
 * 账单的Gson模型
 */
public class BillModel {

	private String no, name, money, productId, createDate;
	/**
	 * Enum-like fields carry both a code and its display text.
	 */
	private ValueText state, type, productType;

	public String getNo() {
		return no;
	}

	public String getName() {
		return name;
	}

	public String getMoney() {
		return money;
	}

	public String getProductId() {
		return productId;
	}

	public String getCreateDate() {
		return createDate;
	}

	public ValueText getState() {
		return state;
	}

	public ValueText getType() {
		return type;
	}

	public ValueText getProductType() {
		return productType;
	}
}
