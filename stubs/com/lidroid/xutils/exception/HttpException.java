/*
 * Stand-in for xUtils' HttpException (xUtils is not served by a registry): the failure handed
 * to RequestCallBack.onFailure. Not the library's code.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(Throwable cause) {
		super(cause);
	}
}
