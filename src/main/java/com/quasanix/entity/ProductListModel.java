/*
 * Read-only product record filled by Gson reflection, with a nested value/text pair type that the
 * other entity models import for their enum-like fields; nothing here converts or validates
 * values.
 */
package com.quasanix.entity;

/**
 * 产品（定期、活期、体验）的Gson模型，金额、利率、期限均为字符串
 */
public class ProductListModel {

	/** 状态、角色、单位等枚举字段：value 为取值，text 为显示文字 */
	public static class ValueText {
		/**
		 * Stays null when the JSON object lacks the key, as the pair itself does when the whole
		 * field is absent.
		 */
		private String value;
		private String text;

		public String getValue() {
			return value;
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * Numeric-looking fields such as rate, raise and raised are kept as raw strings.
	 */
	private String id, no, name, rate, intervals, raise, raised, countdown,
			description, security;
	private ValueText state, role, unit, type;

	public String getId() {
		return id;
	}

	public String getNo() {
		return no;
	}

	public String getName() {
		return name;
	}

	public String getRate() {
		return rate;
	}

	public String getIntervals() {
		return intervals;
	}

	public String getRaise() {
		return raise;
	}

	public String getRaised() {
		return raised;
	}

	public String getCountdown() {
		return countdown;
	}

	public String getDescription() {
		return description;
	}

	public String getSecurity() {
		return security;
	}

	public ValueText getState() {
		return state;
	}

	public ValueText getRole() {
		return role;
	}

	public ValueText getUnit() {
		return unit;
	}

	public ValueText getType() {
		return type;
	}
}
