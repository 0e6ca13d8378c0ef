/*
 * Read-only record for one held asset, filled by Gson reflection; each getter just returns its
 * field.
 */
package com.quasanix.entity;

import com.quasanix.entity.ProductListModel.ValueText;

/**
 * 用户持有的定期资产的Gson模型
 */
public class CurrentAssetsModel {

	/**
	 * Amounts, rate and end time stay strings, so parse them before any arithmetic or comparison.
	 */
	private String id, name, rate, money, interest, endTime;
	private ValueText state;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getRate() {
		return rate;
	}

	public String getMoney() {
		return money;
	}

	public String getInterest() {
		return interest;
	}

	public String getEndTime() {
		return endTime;
	}

	public ValueText getState() {
		return state;
	}
}
