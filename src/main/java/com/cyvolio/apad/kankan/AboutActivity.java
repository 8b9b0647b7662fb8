/*
 * Shows an about screen whose menu switches between local HTML pages in a WebView and a feedback
 * form, and posts that form to a server. Picking a menu item toggles which area is visible, hides
 * the keyboard, clears focus from the form fields and loads the item's page, and onResume reloads
 * the checked item's page. The type radios set the type field, and the OK button builds a
 * query-style string from it and the trimmed field texts, then posts it on a new thread. The
 * upload reports back through showResult, which returns to the UI thread to show a toast and, on
 * HTTP 200, reset the form.
 */
package com.cyvolio.apad.kankan;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvolio.apad.kankan.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AboutActivity extends Activity {
	/**
	 * Feedback endpoint that every report is posted to by uploadData2Server.
	 */
	private static final String URL_ABOUT = "http://feedback-server.example/accordServer/";
	/**
	 * Pages are raw resources read through android_res URLs, and loadMenuPage maps each menu radio
	 * id to one of them.
	 */
	private static final String URL_PAD_ABOUT_INFO = "file:///android_res/raw/pad_about_info.html";
	private static final String URL_PAD_ABOUT_CHARACTER = "file:///android_res/raw/pad_about_version_character.html";
	private static final String URL_PAD_ABOUT_HELP = "file:///android_res/raw/pad_about_help.html";
	private static final String URL_PAD_ABOUT_DECLARE = "file:///android_res/raw/pad_about_declare.html";

	private static final String TAG = "AboutActivity";

	private Button mBack;
	private WebView webView;
	private RadioGroup rgAboutMenu;
	private RadioGroup rgSelectedType;

	private RelativeLayout rlFeedback;

	private EditText etDesc;
	private EditText etQQ;
	private EditText etEmail;
	private Button btnOK;

	/**
	 * 0 question, 1 suggestion, 2 consult, 3 other. It is written by the type radios and by
	 * resetCommitData, and read when OK builds the report.
	 */
	private int type;
	/**
	 * Rebuilt on each OK click. The thread gets a final copy, so a later click cannot change what
	 * a running upload sends.
	 */
	private String params;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置全屏
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.about);

		mBack = (Button) findViewById(R.id.btn_about_close);
		mBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView = (WebView) findViewById(R.id.wv_about_content);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		rlFeedback = (RelativeLayout) findViewById(R.id.rl_about_feedback);

		// menu
		rgAboutMenu = (RadioGroup) findViewById(R.id.rg_about_menu);
		rgAboutMenu
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The feedback item shows the form and hides the WebView; any other id
						// does the reverse.
						if (checkedId == R.id.rb_about_menu_feedback) {
							webView.setVisibility(View.GONE);
							rlFeedback.setVisibility(View.VISIBLE);
						} else {
							webView.setVisibility(View.VISIBLE);
							rlFeedback.setVisibility(View.GONE);
						}

						hideSoftInput();

						// etDesc, etQQ and etEmail are looked up further down. This listener runs
						// only when the checked item changes, by which time they are set.
						Util.log(TAG, "focus:" + etDesc.isFocused());
						if (etDesc.isFocused()) {
							etDesc.clearFocus();
						}
						if (etQQ.isFocused()) {
							etQQ.clearFocus();
						}
						if (etEmail.isFocused()) {
							etEmail.clearFocus();
						}

						// loadMenuPage has no case for the feedback id, so the WebView keeps its
						// last page while hidden.
						loadMenuPage(checkedId);
					}
				});

		rgSelectedType = (RadioGroup) findViewById(R.id.rg_select_type);
		etDesc = (EditText) findViewById(R.id.et_about_feedback_suggestion);
		etQQ = (EditText) findViewById(R.id.et_about_feedback_qq);
		etEmail = (EditText) findViewById(R.id.et_about_feedback_email);
		btnOK = (Button) findViewById(R.id.btn_about_feedback_ok);

		// 0 is also the value that resetCommitData restores along with the question radio.
		type = 0;

		rgSelectedType
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Ids outside these cases leave type unchanged, so clearing the check (id
						// -1) keeps the last type.
						switch (checkedId) {
						case R.id.rb_about_feedback_question:
							type = 0;
							break;
						case R.id.rb_about_feedback_suggestion:
							type = 1;
							break;
						case R.id.rb_about_feedback_consult:
							type = 2;
							break;
						case R.id.rb_about_feedback_other:
							type = 3;
							break;
						}
					}
				});

		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				params = "request=userreport&kankanversion=1.0.1&procductid=20&type="
						+ type;

				// A blank description shows a toast and returns before anything is sent. QQ and
				// email are optional and skipped when blank.
				if (etDesc != null
						&& !"".equals(etDesc.getText().toString().trim())) {
					params += "&desc=" + etDesc.getText().toString().trim();
				} else {
					if ("".equals(etDesc.getText().toString().trim())) {
						Toast.makeText(AboutActivity.this, R.string.about_msg_null, Toast.LENGTH_LONG)
								.show();
						return;
					}
				}

				if (etQQ != null && !"".equals(etQQ.getText().toString().trim())) {
					params += "&qq=" + etQQ.getText().toString().trim();
				}

				if (etEmail != null
						&& !"".equals(etEmail.getText().toString().trim())) {
					params += "&email=" + etEmail.getText().toString().trim();
				}

				// sent off the UI thread, which a slow server would hold
				final String report = params;
				// Each click starts its own thread, so repeated clicks send separate reports.
				new Thread() {
					public void run() {
						uploadData2Server(URL_ABOUT, report);
					}
				}.start();
			}
		});

	}

	/** Loads the page of a menu item; the feedback item has none. */
	private void loadMenuPage(int checkedId) {
		switch (checkedId) {
		case R.id.rb_about_menu_info:
			webView.loadUrl(URL_PAD_ABOUT_INFO);
			break;
		case R.id.rb_about_menu_character:
			webView.loadUrl(URL_PAD_ABOUT_CHARACTER);
			break;
		case R.id.rb_about_menu_help:
			webView.loadUrl(URL_PAD_ABOUT_HELP);
			break;
		case R.id.rb_about_menu_declare:
			webView.loadUrl(URL_PAD_ABOUT_DECLARE);
			break;
		}
	}

	/**
	 * Clears the form after a successful send and puts the type, and its radio, back to 0.
	 */
	private void resetCommitData() {
		type = 0;
		// check() also fires the type listener, which sets type to 0 again.
		rgSelectedType.check(R.id.rb_about_feedback_question);
		if (etDesc != null) {
			etDesc.setText("");
		}
		if (etQQ != null) {
			etQQ.setText("");
		}
		if(etEmail != null){
			etEmail.setText("");
		}
	}

	private void uploadData2Server(String url, String params) {
		HttpParams httpParams = new BasicHttpParams();
		// 3000 ms to connect and 1000 ms to wait for each read. The call runs on the calling
		// thread, a thread of the click's own, and shows its result on the UI thread.
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 1000);

		// 2.使用HttpParams对象初始化一个HttpClient对象
		HttpClient client = new DefaultHttpClient(httpParams);
		// 3.发送HttpPost请求到服务器
		HttpPost httpPost = new HttpPost(url);
		try {
			// 请求体为 "c=" 加上参数的 Base64 编码（去掉换行）
			byte[] b = params.getBytes("utf-8");
			// Base64.DEFAULT wraps lines and ends with a newline, and both are stripped here. For
			// example, the bytes "ab" encode to "YWI=", giving the body "c=YWI=".
			String tmp = Base64.encodeToString(b, Base64.DEFAULT).replaceAll(
					"\n", "");
			String str = "c=" + tmp;
			httpPost.setEntity(new StringEntity(str, HTTP.UTF_8));
			// Blocks this thread until the server answers or one of the timeouts above expires.
			HttpResponse response = client.execute(httpPost);

			// 4.待服务器返回内容后，将返回结果转换为字符串<会阻塞>
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Util.log(TAG, params + " ok");
				// The response body is only logged; its content does not decide success.
				Util.log(TAG, "return:" + EntityUtils.toString(response.getEntity()));
				showResult(R.string.about_msg_ok, true);
			} else {
				Util.log(TAG, params + " my God");
				showResult(R.string.about_msg_error, false);
			}
		} catch (UnsupportedEncodingException e) {
			// This path logs only and shows no toast.
			Util.log(TAG, params + " UnsupportedEncodingException");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Util.log(TAG, params + " ClientProtocolException");
			e.printStackTrace();
			showResult(R.string.about_msg_error, false);
		} catch (IOException e) {
			Util.log(TAG, params + " IOException");
			e.printStackTrace();
			showResult(R.string.about_msg_error, false);
		} finally {
			// Runs on every path and releases the connections of this one-off client.
			client.getConnectionManager().shutdown();
		}

	}

	/** Shows a send's result on the UI thread; a sent report also clears the form. */
	private void showResult(final int message, final boolean sent) {
		// The upload runs on a background thread, so the toast and the form reset are posted to
		// the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(AboutActivity.this, message, Toast.LENGTH_SHORT).show();
				if (sent) {
					resetCommitData();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The checked menu item's page is loaded again on every resume.
		loadMenuPage(rgAboutMenu.getCheckedRadioButtonId());
	}

	private InputMethodManager inputMethodManager;

	private void hideSoftInput() {
		// HIDE_NOT_ALWAYS hides the keyboard unless it was forced open.
		if (inputMethodManager != null && inputMethodManager.isActive()) {
			inputMethodManager.hideSoftInputFromWindow(
					getWindow().getDecorView().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A keyboard opened from the form is hidden whenever the activity leaves the foreground.
		hideSoftInput();
	}
}
