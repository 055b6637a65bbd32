/*
 * Hosts a full-screen WebView store page and connects it to a Purchase object that runs the
 * billing flow. onCreate builds the store URL from the stored token, inquiry key and device
 * language. onStart builds the view tree once and creates the Purchase, whose onStarted callback
 * either loads that URL or closes the store. Page scripts call editItems, orderItem, moveWeb and
 * close through the "SDK" interface. orderItem goes through purchase, and results come back via
 * onActivityResult and resultPurchase, which passes the message into the page. The static
 * sActionFlg, set on purchase and on each billing result, makes close and purchase show a toast
 * instead of acting.
 */
package net.dravivan.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.Locale;

import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONObject;

/**
 * Implements the Purchase listener so that onStarted and resultPurchase are called on this
 * activity.
 */
public class ItemStoreActivity extends Activity implements
        Purchase.OnAppCPurchaseListener {
    private String mUrl;

    private Purchase mComPurchase;

    private ProgressBar mProgressBar;

    private WebView mWebView;
    
    private ImageView mSplashImageView;

    /**
     * Stays false until onStarted reports true; orderItem drops every order while it is false.
     */
    private boolean mPurchaseVerifyFlg = false;

    /**
     * Static, so it is shared by every instance; this class only ever sets it to true, and while
     * it is true close and purchase only show a toast.
     */
    public static boolean sActionFlg = false;

    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバーを消す
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Context context = getApplicationContext();

        // URL作成
        String token = Preference.getToken(context);
        String inquiry = Preference.getInquiryKey(context);
        String locale = Locale.getDefault().getLanguage();
        // For example, token "t", inquiry key "k" and language "en" give
        // WEB_ITEM_STORE?token=t&inquiry_key=k&locale=en&via=cloud&platform=android; unset
        // preferences give empty values such as "token=&".
        mUrl = Const.WEB_ITEM_STORE + "?token=" + token
                + "&inquiry_key=" + inquiry + "&locale=" + locale + "&via="
                + "cloud&platform=android";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The tree is built only while mWebView is null, so a later onStart after the activity was
        // stopped reuses the existing views.
        if (null == mWebView) {

            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.getDefaultDisplay();

            // webView 生成
            mWebView = new WebView(this);

            RelativeLayout rl = new RelativeLayout(this);
            rl.setBackgroundColor(Color.parseColor("#88000000"));
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT);
            RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT);
            // The WebView is added first and the splash image second, so in the RelativeLayout the
            // image sits on top and covers the page.
            rl.addView(mWebView, rl1);
            setContentView(rl, fl);
            
            
          //スプラッシュ画像
            mSplashImageView = new ImageView(this);
            RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT);
            rl.addView(mSplashImageView, rl2);

            // プログレス画像
            ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
            mProgressBar = new ProgressBar(getApplicationContext(), null,
                    android.R.attr.progressBarStyle);
            mProgressBar.setIndeterminate(true);
            mProgressBar.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            vg.addView(mProgressBar, params);

            // Javascriptインターフェースの追加
            mWebView.getSettings().setJavaScriptEnabled(true);
            // Page scripts can reach this activity as the object "SDK"; on API 17 and later only
            // methods marked @JavascriptInterface are callable.
            mWebView.addJavascriptInterface(this, "SDK");
            mWebView.setWebViewClient(new CustomWebViewClient());
            mWebView.setWebChromeClient(new CustomWebChromeClient());
            mWebView.setVerticalScrollbarOverlay(true);

            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            // LOAD_NO_CACHE makes every load come from the network instead of the WebView cache.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSavePassword(true);
            settings.setSaveFormData(true);
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            // 課金処理
            mComPurchase = new Purchase(this);
        }

        mWebView.requestFocus();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for Purchase.REQUEST_CODE go to the Purchase; the flag is set before
        // handing them over.
        if (requestCode == Purchase.REQUEST_CODE) {
            sActionFlg = true;
            mComPurchase.isPurchaseResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        try {

            Utils.uiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
                    // Drops the drawables of the whole tree before the views are detached.
                    clearImage(vg);
                    vg.removeAllViews();

                    if (mWebView != null) {
                        mWebView.stopLoading();
                        mWebView.clearCache(true);
                        mWebView.clearHistory();
                        mWebView.setWebChromeClient(null);
                        mWebView.setWebViewClient(null);

                        unregisterForContextMenu(mWebView);
                        mWebView.removeAllViews();
                        mWebView.destroy();

                        // The Purchase is disposed only on this branch, when mWebView is still
                        // non-null at the time the runnable runs.
                        mComPurchase.dispose();

                    }
                }
            });

            // The runnable reads mWebView when it runs, so the WebView teardown takes place only
            // if it runs before mWebView is set to null below.
            Thread.sleep(100);
        } catch (Exception ex) {
        }

        mUrl = null;
        mWebView = null;
        mProgressBar = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            // Back goes through close() instead of the default handling, so during a purchase it
            // shows a toast rather than finishing.
            case KeyEvent.KEYCODE_BACK:
                close();
                return false;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @JavascriptInterface
    public void moveWeb(String url) {
        // Opens the URL in a new task via ACTION_VIEW; a URL with no handler makes startActivity
        // throw, and nothing here catches it.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @JavascriptInterface
    public String editItems(String data) {
        Context context = getApplicationContext();

        String itemStr = "";

        // Null or empty data closes the store and returns an empty string to the page.
        if (!TextUtils.isEmpty(data)) {
            itemStr = mComPurchase.editItems(context, data);
        } else {
            close();
        }
        return itemStr;
    }

    @JavascriptInterface
    public void orderItem(String itemData) {
        // Orders are logged and dropped until onStarted has reported true.
        if (mPurchaseVerifyFlg == false) {
            Log.e("appC", "illigale lisence key");
            return;
        }
        try {
            // Malformed JSON and a null entity are both ignored without telling the page.
            JSONObject json = new JSONObject(itemData);
            ItemPurchase item = ItemPurchase.toEntity(json);
            if (item != null) {
                purchase(item.productId);
            }
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void close() {
        if (sActionFlg) {
            Utils.uiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "処理中", Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        } else {
            // Tells AppC the store view closed before finishing the activity.
            AppC.closedItemStoreView();
            finish();
        }
    }

    /**
     * Recurses depth-first: image buttons, image views and seek bars lose their drawables, every
     * view loses its background, and each ViewGroup repeats this for all its children.
     */
    private static final void clearImage(View o) {
        if (o instanceof ImageButton) {
            ImageButton t_img = (ImageButton) o;
            t_img.setImageDrawable(null);
        } else if (o instanceof ImageView) {
            ImageView t_img = (ImageView) o;
            t_img.setImageDrawable(null);
        } else if (o instanceof SeekBar) {
            SeekBar t_img = (SeekBar) o;
            t_img.setProgressDrawable(null);
            t_img.setThumb(null);
        }
        o.setBackgroundDrawable(null);
        if (o instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) o;
            int num = v.getChildCount();
            for (int i = 0; i < num; i++) {
                clearImage(v.getChildAt(i));
            }
        }
    }

    public void purchase(final String productId) {
        if (sActionFlg) {
            Utils.uiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "処理中", Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        } else {
            // The flag is set before delegating, so a second call made before a result arrives
            // only shows the toast.
            sActionFlg = true;
            mComPurchase.purchase(productId);
        }
    }

    private void showProgressBar() {
        // The visibility check runs on the calling thread, but the change is applied on the UI
        // thread through Utils.uiThread.
        if (mProgressBar != null
                && mProgressBar.getVisibility() == View.GONE) {
            Utils.uiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setIndeterminate(true);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
            Utils.uiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void resultPurchase(boolean result, final String message) {

        Utils.uiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressBar();
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message is spliced into a JavaScript object literal without quoting, so it
                // must already be JSON text; message {"ok":1} gives
                // javascript:$.setNativeData({'purchase':{"ok":1}});.
                mWebView.loadUrl("javascript:$.setNativeData({'purchase':"
                        + message + "});");
            }
        });

    }

    @Override
    public void onStarted(boolean result) {
        // The flag is stored first; a false result or a missing WebView closes the store instead
        // of loading it.
        mPurchaseVerifyFlg = result;
        if (result == true && mWebView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // resumeTimers runs before loadUrl so the page's JavaScript timers run during
                    // the load.
                    mWebView.resumeTimers();
                    mWebView.loadUrl(mUrl);
                }
            });
        } else {
            close();
        }
    }

    /*
     * 各プロトコル処理
     */
    class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showProgressBar();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http and https links on the store's host stay in the WebView; links to other hosts
            // fall through to the external ACTION_VIEW at the end.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                if (isStoreHost(url)) {
                    return false;
                }
            }

            if (url.startsWith("appcsdk://close")) {
                close();
                return true;
            }

            if (url.startsWith("appcsdk://reset")) {
                String datas[] = url.split("token=");
                String token = "";
                if (datas.length == 2) {
                    token = datas[1];
                }
                AppC.reset(token);
                close();
                return true;
            }

            // Any other scheme goes to the system; failures are ignored, and true is returned so
            // the WebView never loads it.
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception e) {
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgressBar();
        }

        /**
         * Compares the hosts case-insensitively; a URL with no host, or a null mUrl after
         * onDestroy, counts as not the store.
         */
        private boolean isStoreHost(String url) {
            if (mUrl == null) {
                return false;
            }
            String host = Uri.parse(url).getHost();
            String storeHost = Uri.parse(mUrl).getHost();
            return host != null && host.equalsIgnoreCase(storeHost);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // Shows the error text appended directly after "network error".
            Toast toast = Toast.makeText(getApplicationContext(),
                    "network error" + description, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    class CustomWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Above 40% progress with the splash visible anim() is called; above 70% the spinner
            // is hidden even before onPageFinished.
            if(newProgress > 40 && mSplashImageView.getVisibility() == View.VISIBLE){
                anim();
            }
            if (newProgress > 70) {
                hideProgressBar();
            }
        }
        
        private void anim(){
            if(mSplashImageView.getAnimation() != null){
                
            }
            
        }
        
        /**
         * Gives empty start and repeat handlers, so subclasses need to implement only
         * onAnimationEnd.
         */
        public abstract class AnimationAbstract implements Animation.AnimationListener{
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {   
            }
        }
    }
}
