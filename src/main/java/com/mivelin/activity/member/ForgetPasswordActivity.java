/*
 * Asks the server to reset the password for an entered email address. A text watcher recolors the
 * send button as the email turns valid or invalid. send() checks the field, posts a loginReset
 * request, and on a SUCCESS status shows a non-cancelable dialog whose button returns to
 * HomeActivity and closes this screen.
 */
package com.mivelin.activity.member;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.model.User;
import com.mivelin.model.server.ServerResponse;

import java.util.HashMap;

public class ForgetPasswordActivity extends MiveLinActivity {

	EditText etEmail;
	TextView btnSend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_forget_pw);
		init();

	}

	void init() {
		etEmail = (EditText) findViewById(R.id.emailInputView);
		etEmail.addTextChangedListener(textWatcher);

		btnSend = (TextView) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(e -> send());

		findViewById(R.id.closeBtnView).setOnClickListener(e -> {
			finish();
		});

	}

	/**
	 * Runs after each edit and looks up the send button by id every time, switching between the
	 * strong and light styles.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isValidEmail(etEmail.getText().toString())) {
				findViewById(R.id.btnSend).setBackgroundResource(R.drawable.btn_blue);
				((TextView) findViewById(R.id.btnSend)).setTextColor(getResources().getColor(R.color.COLOR_White));
			} else {
				findViewById(R.id.btnSend).setBackgroundResource(R.drawable.btn_blue_light);
				((TextView) findViewById(R.id.btnSend)).setTextColor(getResources().getColor(R.color.COLOR_Blue_Text));
			}
		}
	};

	public final static boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	void send() {

		// The empty check comes before the format check, so each case gets its own message.
		if (checkInputValue(etEmail.getText().toString(), R.string.TXT_MEMBER_Email)) return;

		if (!isValidEmail(etEmail.getText().toString())) {
			Toast.makeText(App.me, getString(R.string.TXT_MEMBER_Not_valid_email), Toast.LENGTH_SHORT).show();
			return;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params = ServerLink.prepareParams(params);
		params.put("t", "loginReset");
		params.put("action", "r");
		params.put("mode", "o");
		// The address is sent exactly as typed, with no trimming.
		params.put("email", etEmail.getText().toString());

		HashMap<String, String> objects = new HashMap<String, String>();
		stm.startTask(ServerLink.SERVER_PREFIX, params, objects, new AppServerTaskListener() {

			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onSuccess(String result) {
				hideLoading();
				ServerResponse response = new Gson().fromJson(result, new TypeToken<User>() {
				}.getType());
				if (response != null) {
					// The status is compared case-insensitively with ServerResponse.SUCCESS; any
					// other status shows the server's response text when one is present.
					if (response.status.equalsIgnoreCase(ServerResponse.SUCCESS)) {
						showSuccessALert();
					} else if (response.response != null) {
						Toast.makeText(App.me, response.getResponse(), Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(String response, String code, String message) {
				hideLoading();
				// A refused reset (900) is also passed to onSuccess, which shows the server's text.
				if ("901".equals(code)) Toast.makeText(App.me, message, Toast.LENGTH_SHORT).show();
			}

		}, 1);

	}

	/**
	 * The dialog stretches to full width and wraps its height; since it cannot be cancelled, its
	 * button is the only way out.
	 */
	public void showSuccessALert() {
		final Dialog dialog = new Dialog(me());
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_forget_success);

		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		final Window window = dialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		TextView btn_submit = (TextView) dialog.findViewById(R.id.btn_back);
		btn_submit.setOnClickListener(e -> {
			dialog.dismiss();
			Intent intent = new Intent(me(), HomeActivity.class);
			// CLEAR_TOP removes any activities above an existing HomeActivity in the task before
			// bringing it forward.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		});
		dialog.show();
	}
}
