/*
 * Read-only record for one reward item, filled by Gson reflection; the type pair tells the reward
 * kinds apart.
 */
package com.quasanix.entity;

import com.quasanix.entity.ProductListModel.ValueText;

/**
 * 我的奖励（红包、加息券、体验金、电影票、实物券）的Gson模型
 */
public class RewardModel {

	/**
	 * All fields stay as received strings, including parValue and overTime.
	 */
	private String rewardId, name, number, overTime, parValue, password;
	private ValueText type;

	public String getRewardId() {
		return rewardId;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getOverTime() {
		return overTime;
	}

	public String getParValue() {
		return parValue;
	}

	public String getPassword() {
		return password;
	}

	public ValueText getType() {
		return type;
	}
}
