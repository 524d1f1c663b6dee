/*
 * Shows a mobile web portal full screen in a WebView behind a splash image that is hidden after
 * three seconds. On every request the WebView client saves the portal's cookies to preferences,
 * and onCreate restores them before the first load, so the session survives restarts. The same
 * client records visited portal pages on a shared stack, which onBackPressed uses for back
 * navigation before it offers an exit dialog.
 */
package ecun.app.heng.lyrcw;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.Stack;

public class MainActivity extends AppCompatActivity {

    /**
     * Start page, and the URL whose cookies are read, saved and restored.
     */
    private String       url     = "https://www.portal.example/m/index.php";
    private WebView      main;
    /**
     * Stays null until the first page finishes, so no requests are recorded before then; guarded
     * by its own monitor because it is written off the UI thread.
     */
    private Stack<String> stack   = null;
    /**
     * Volatile because a background thread clears it 500 ms after each back press.
     */
    private volatile boolean exit = false;
    private Handler      handler;
    private ImageView    splash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        main = findViewById(R.id.main);
        splash = findViewById(R.id.splash);
        WebSettings webSettings = main.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //拦截请求时保存cookie并记录访问过的页面
        main.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String URL) {
                super.onPageFinished(view, URL);
                // Seeds the history with the start page only once; later finished pages leave the
                // stack alone.
                if(stack == null){
                    stack = new Stack<>();
                    stack.push(MainActivity.this.url);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                CookieManager cm = CookieManager.getInstance();
                String cookies =  cm.getCookie(MainActivity.this.url);
                // This runs on every request and stores the portal's cookies, whichever URL was
                // requested.
                SharedPreferences.Editor editor = getSharedPreferences("Cookie", Context.MODE_PRIVATE).edit();
                editor.putString("cookie", cookies).apply();
                if(MainActivity.this.stack != null) {
                    // Only portal pages (containing both ".php" and "/m/") are recorded, and a URL
                    // equal to the current top is not pushed twice in a row.
                    if (url.indexOf(".php") != -1 && url.indexOf("/m/") != -1) {
                        synchronized (stack) {
                            if (stack.size() > 0) {
                                if (!stack.peek().equals(url)) {
                                    stack.push(url);
                                }
                            } else {
                                stack.push(url);
                            }
                        }
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }
        });
        //cookie
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        SharedPreferences sharedPref = getSharedPreferences("Cookie",Context.MODE_PRIVATE);
        String cookie = sharedPref.getString("cookie","");
        // The cookies are restored one by one before the first load so the start page request
        // carries the saved cookies.
        for (String pair : cookie.split("; ")) {
            cookieManager.setCookie(this.url, pair);
        }
        CookieSyncManager.getInstance().sync();
        main.loadUrl(this.url);
        // Hides the splash and sets the navigation-hiding flag, which replaces the fullscreen flag
        // set above.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                splash.setVisibility(View.GONE);
            }
        };
        handler.sendEmptyMessageDelayed(0,3000);
    }

    @Override
    public void onBackPressed() {
        // Two entries are needed because the current page is popped and then the previous one is
        // popped and loaded. With [index, a, b], b and a are popped, a loads, and its request
        // pushes a again, giving [index, a].
        if(!exit && stack != null && stack.size() > 1){
            synchronized (stack) {
                stack.pop();
                main.loadUrl(stack.pop());
            }
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("是否退出");
            builder.setCancelable(true);
            builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setNegativeButton("我再看看", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // A second press within 500 ms skips the history and shows the exit dialog.
        exit = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    exit = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

}
