/*
 * Shows the FAQ page inside a WebView, loading the URL from the "FAQURL" key of the server config.
 * When that key is missing, it loads a fallback help page whose path contains the device language
 * code, for example "en" on an English locale. The nested client keeps every link opened inside
 * the same WebView.
 */
package com.lorletra.proptt.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.model2.PTTRepository2;

import com.lorletra.proptt.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FAQActivity extends RootActivity {
	
	private View actionBarView;
	private WebView webView;
	private Resources resources;
	
	private void initFaqViews() {
		resources = getResources();
		
		actionBarView = findViewById(R.id.faq_action_bar);
		((TextView) actionBarView.findViewById(R.id.action_bar_title)).setText(resources.getString(R.string.FAQ));
		actionBarView.findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		webView = (WebView) findViewById(R.id.faq_web_view);
		JSONObject serverConfig = PTTRepository2.initInstance(this).getServerConfigObject();
		
		// Set before loading, so even the first redirect stays inside the WebView.
		webView.setWebViewClient(new InPlaceWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		try {
			String faqUrl = (serverConfig.getString("FAQURL"));
			
			webView.loadUrl(faqUrl);
		} catch (JSONException e) {
			String language = Locale.getDefault().getLanguage();
			webView.loadUrl("http://www.help-center.example/" + language + "/mfaq.htm");
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads every requested URL into the same view and returns true, so Android opens no external
	 * browser.
	 */
	class InPlaceWebViewClient extends WebViewClient {
			
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		initFaqViews();
	}
}
