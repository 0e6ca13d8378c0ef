/*
 * Stand-in for xUtils' ResponseInfo (xUtils is not served by a registry): the result handed to
 * RequestCallBack.onSuccess. Not the library's code.
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return String.valueOf(result);
	}
}
