/*
 * First step of changing either the login or the payment password, with the mode chosen by the
 * "titleName" extra. The next-step click checks that the three fields are filled, that the new
 * password is at least six characters long and that both new entries match. In payment mode it
 * also requires all three values to pass AppGlobal.isInteger. The values that pass are forwarded
 * with the mode to UpdatePassword2.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvodor.constants.AppGlobal;
import com.quasanix.R;

/**
 * @description:修改密码
 */
public class UpdatePassword extends Activity {
	EditText old_password, new_password, new_password2;
	String titleName;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_password);
		init();
	}

	private void init() {
		// Must be present, since equals is called on it. "login" selects login mode, and any other
		// value selects payment mode.
		titleName = this.getIntent().getStringExtra("titleName");
		TextView title = (TextView) findViewById(R.id.title);
		old_password = (EditText) findViewById(R.id.old_password1);
		new_password = (EditText) findViewById(R.id.new_password3);
		new_password2 = (EditText) findViewById(R.id.new_password4);
		if (titleName.equals("login")) {
			title.setText("修改登录密码");
		} else {
			title.setText("修改支付密码");
			// 设置最大输入长度
			old_password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
			new_password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
			new_password2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		}

		findViewById(R.id.mBtnNext).setOnClickListener(new OnClickListener() {// 下一步
					public void onClick(View v) {
						oldpassword = old_password.getText().toString();
						newpassword = new_password.getText().toString();
						newpassword2 = new_password2.getText().toString();
						// Computed in both modes but only used in payment mode.
						boolean mer1 = AppGlobal.isInteger(oldpassword);
						boolean mer2 = AppGlobal.isInteger(newpassword);
						boolean mer3 = AppGlobal.isInteger(newpassword2);
						// Only the new password's length is checked, not the old one's. For
						// example, a new password of "12345" shows the toast, while a
						// six-character one that matches the repeat passes on.
						if (newpassword.equals("") || newpassword2.equals("") || (oldpassword.equals(""))
								|| (new_password.length() < 6) || (newpassword.equals(newpassword2) == false)) {
							Toast.makeText(getApplicationContext(), "某项为空或新旧密码不一致或长度不足6位", Toast.LENGTH_LONG).show();
						} else {
							// Login mode skips the digit check, so letters are allowed.
							if (titleName.equals("login")) {// 登录密码
								Intent i = new Intent(UpdatePassword.this, UpdatePassword2.class);
								i.putExtra("newpassword", newpassword);
								i.putExtra("oldpassword", oldpassword);
								i.putExtra("titleName", titleName);
								startActivity(i);
							} else if (mer1 && mer2 && mer3) {// 支付密码
								Intent i = new Intent(UpdatePassword.this, UpdatePassword2.class);
								i.putExtra("newpassword", newpassword);
								i.putExtra("oldpassword", oldpassword);
								i.putExtra("titleName", titleName);
								startActivity(i);
							} else {
								Toast.makeText(getApplicationContext(), "输入的密码不能包含字母", Toast.LENGTH_LONG).show();
							}
						}
					}
				});
		findViewById(R.id.update_Back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Set from the fields on every next-step click.
	 */
	String oldpassword, newpassword, newpassword2;

}
