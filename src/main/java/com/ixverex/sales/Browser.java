package com.ixverex.sales;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import common.BaseActivity;

/** Shows a web page or a local HTML file under a title. */
public class Browser extends BaseActivity {

    public static void open(Context context, String url, int titleId) {
        Intent intent = new Intent(context, Browser.class);
        intent.putExtra("url", url);
        intent.putExtra("title", titleId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The invoice is a file:// page, which WebView refuses unless file access is allowed.
        webView.getSettings().setAllowFileAccess(true);
        setContentView(webView);
        setTitle(getIntent().getIntExtra("title", R.string.help));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
