/*
 * Shows a web page inside a WebView, with a title bar and a progress bar; the page address comes
 * from the launching Intent's "url" extra. onCreate wires up a cancel button and a chrome client
 * that drives the progress bar and copies each page title into tv_title. It also sets the WebView
 * settings and a client that keeps link clicks inside the view. The page loads only when NeetState
 * reports a network; otherwise a toast is shown. The back key steps back through the WebView's
 * history before it falls through to the default behaviour, which finishes the activity.
 */
package com.valnerex.www.mjaclock.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.tools.NeetState;
import com.valnerex.www.mjaclock.tools.T;

public class webBroserActivity extends AppCompatActivity {

    ProgressBar bar;
    WebView webview_broser = null;
    TextView tv_title=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the title bar colour is applied before
        // any layout exists.
        baseFun.setTitlebarColor(this,false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_broser);

        Button btn_cancel=(Button)findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title =(TextView)findViewById(R.id.tv_title);

        webview_broser =(WebView)findViewById(R.id.webview_broser);
        bar = (ProgressBar) findViewById(R.id.myProgressBar);

        webview_broser.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden. Any lower value makes it visible again before setting
                // progress, so a later navigation brings the bar back.
                if (newProgress == 100) {
                    // 网页加载完成
                    bar.setVisibility(View.INVISIBLE);

                } else {
                    // 加载中
                    if(View.INVISIBLE == bar.getVisibility()){
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Every title the page reports replaces the header text, so the header follows
                // in-page navigation as well.
                tv_title.setText(title);
            }

        });
        // Fills the webSettings field declared after onCreate. The settings must be in place
        // before loadUrl below, so the first load already has JavaScript and DOM storage.
        webSettings = webview_broser.getSettings();
        webSettings.setJavaScriptEnabled(true); // 设置WebView支持JavaScript
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 使用默认缓存方式优先
        webSettings.setDomStorageEnabled(true);

        webview_broser.setWebViewClient(new MyWebViewClient());

        if (NeetState.isNetworkAvailable(this)) {
            // The URL is read only when the network check passes, so no page is requested while
            // offline.
            String strUrl=getIntent().getStringExtra("url");
            webview_broser.loadUrl(strUrl);
        } else {
            T.showText(this, "当前网络不可用");
        }
    }
    private WebSettings webSettings;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键优先在网页内后退
        if (keyCode == KeyEvent.KEYCODE_BACK && webview_broser.canGoBack()) {
            // Returning true consumes the back press, so the activity stays open while the WebView
            // still has history. Only an empty history reaches super and finishes.
            webview_broser.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Passes load errors straight to the default handling and adds nothing of its own. Its only
     * effect is keeping link navigation inside this WebView.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest
                request) {
            // 点击加载新链接在当前webview中响应
            return false;   // 不会调用系统Activity来处理
        }
    }
}
