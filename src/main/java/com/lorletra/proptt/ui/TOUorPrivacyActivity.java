/*
 * Shows a web page in a WebView with JavaScript enabled. The action-bar title comes from the
 * "title" intent extra and the page address from the "url" extra. The close button finishes the
 * activity.
 */
package com.lorletra.proptt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorletra.proptt.R;

public class TOUorPrivacyActivity extends RootActivity {

    private View actionBar;
    private WebView webView;
    private String url;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tou_or_privacy);
        initViews();
    }

    private void initViews() {
        intent = getIntent();

        actionBar = findViewById(R.id.policy_action_bar);

        // 제목
        TextView title = actionBar.findViewById(R.id.action_bar_title);
        title.setText(intent.getStringExtra("title"));

        // 닫기
        actionBar.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        url = intent.getStringExtra("url");
        webView = findViewById(R.id.web_policy);

        // Without this client, tapped links could be handed to another app; the client keeps them
        // in this WebView.
        webView.setWebViewClient(new TOUorPrivacyActivity.UrlLoadingWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(url);
    }

    class UrlLoadingWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String url) {
            // Returning true after loading tells the WebView that this method has handled the
            // navigation itself.
            v.loadUrl(url);
            return true;
        }
    }
}
