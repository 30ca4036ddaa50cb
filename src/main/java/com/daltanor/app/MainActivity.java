/*
 * The launcher's activity: a WebView showing the site. Started with ACTION_VIEW and a URL (a tap
 * on a notification or the widget) it shows that URL, else App.HOME. Each start registers the
 * background check through App.schedule(), and on Android 13 and later it asks for the
 * notification permission that App.canNotify() checks.
 */
package com.daltanor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** האתר בתוך האפליקציה. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());  // קישורים נפתחים בתוך האפליקציה
        setContentView(web);
        Intent in = getIntent();
        web.loadUrl(Intent.ACTION_VIEW.equals(in.getAction()) && in.getData() != null
                ? in.getDataString() : App.HOME);
        App.schedule(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }
}
