/*
 * Shows PAY_URL in a WebView and detects a successful payment by finding text on the loaded page,
 * then reports back through static fields that PayTm.Checking polls. onCreate builds the layout,
 * starts a ten-minute network watchdog and resets the shared flags. Two seconds after each page
 * finishes, the page is searched for checkText and then for "₹" plus the price; when both are
 * found, a success dialog appears once, and its OK button sets successful and mode. Confirming
 * back, cancelling an SSL error or losing the network sets isCanceled and mode but leaves
 * successful false, so PayTm fires Payment_Failed.
 */
package yt.DeepHost.PayTm.Selling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class PayTmWebview extends Activity {

  /**
   * Read by PayTm.Checking to choose the event; reset to false on every onCreate.
   */
  public static boolean successful = false;
  public static String checkText = "";
  private WebView webview;
  private LinearLayout main_layout;
  private ProgressDialog progressDialog;
  TextView textView;
  /**
   * Tells the watchdog timer to cancel on its next tick.
   */
  private boolean clock_stop = false;
  public static int amount = 0;
  /**
   * Ensures only one success dialog per activity, since pages and find callbacks can finish many
   * times.
   */
  private boolean done = true;
  public static boolean invalid = true;
  /**
   * Ensures the network-loss branch of the watchdog runs at most once.
   */
  private boolean onetime = true;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    progressDialog.setMessage("Please wait ...");

    // The watchdog starts before the layout is built, and it closes the activity whenever the
    // network drops during the ten minutes.
    StartTimer();

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT);

    main_layout = new LinearLayout(getApplicationContext());
    main_layout.setOrientation(LinearLayout.VERTICAL);
    setContentView(main_layout);
    main_layout.setOrientation(LinearLayout.VERTICAL);
    main_layout.setGravity(Gravity.CENTER);
    main_layout.setBackgroundColor(Color.WHITE);

    textView = new TextView(this);
    textView.setLayoutParams(new TableRow.LayoutParams(
        TableRow.LayoutParams.MATCH_PARENT,
        TableRow.LayoutParams.WRAP_CONTENT));
    textView.setHorizontallyScrolling(true);
    textView.setTextSize(20.0F);
    textView.setTextColor(Color.BLACK);
    textView.setGravity(Gravity.CENTER);
    textView.setBackgroundColor(Color.WHITE);

    webview = new WebView(this);
    // Loads whatever Payment_Link stored; an unset link gives an empty URL.
    webview.loadUrl(PayTm.PAY_URL);
    webview.setLayoutParams(params);
    WebSettings webSettings = webview.getSettings();
    webSettings.setAppCacheEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setPluginState(WebSettings.PluginState.ON);
    webSettings.setSupportZoom(true);
    webview.getSettings().setBuiltInZoomControls(true);
    webview.getSettings().setDisplayZoomControls(false);
    webSettings.setAllowContentAccess(true);
    webSettings.setAllowUniversalAccessFromFileURLs(true);
    webview.requestFocus();
    registerForContextMenu(webview);
    // Pages that open new windows get a child WebView instead of nothing.
    WebView_Popup(webview);
    webview.setWebViewClient(new Browser_home());
    //--------------- connection -------------
    if (!isNetworkConnected()) {
      // Without a network, only the message is shown and the web view is never attached.
      main_layout.addView(textView);
      textView.setText("No Internet");
      progressDialog.dismiss();
    } else {
      main_layout.addView(webview);
      main_layout.addView(textView);
      progressDialog.show();
    }
    // The statics are shared with PayTm, so they are cleared here so that a previous run's success
    // cannot leak into this one.
    done = true;
    successful = false;
    invalid = true;
    amount = 0;
  }

  /**
   * Handles window-open requests by nesting a new WebView inside the requesting view and passing
   * it back through WebViewTransport.
   */
  public void WebView_Popup(WebView web) {
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog,
                                    boolean isUserGesture, Message resultMsg) {
        WebView newWebView = new WebView(PayTmWebview.this);
        newWebView.getSettings().setJavaScriptEnabled(true);
        newWebView.getSettings().setSupportZoom(true);
        newWebView.getSettings().setBuiltInZoomControls(true);
        newWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        newWebView.getSettings().setSupportMultipleWindows(true);
        view.addView(newWebView);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        // Sending the message completes the window creation for the page that asked for it.
        resultMsg.sendToTarget();

        newWebView.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view,
                                                  String url) {
            // Returning true after loading keeps every link inside the child view.
            view.loadUrl(url);
            return true;
          }
        });
        return true;
      }
    });
  }
  //----------------------- Check_Connection -------------------------
  private boolean isNetworkConnected() {
    final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    return cm.getActiveNetworkInfo() != null;
  }
  //---------------------------- timer ----------------------------
  public void StartTimer() {
    new CountDownTimer(600000, 1000) {
      public void onTick(long millisUntilFinished) {
        // Closing the activity and raising mode with successful still false makes PayTm fire
        // Payment_Failed on its next tick.
        if (!isNetworkConnected() && onetime) {
          finish();
          PayTm.isCanceled = true;
          PayTm.mode = true;
          clock_stop = true;
          onetime = false;
        }
        // Checked after the loss test so that the same tick that detects the loss also stops the
        // timer.
        if (clock_stop) {
          cancel();
        }
      }
      public void onFinish() {
        clock_stop = true;
      }
    }.start();
  }

  //----------------------- Back_Pressed ------------------
  @Override
  public void onBackPressed() {
    // Leaving needs confirmation; "No" just dismisses the dialog.
    new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        .setMessage("Are you sure you want to exit ?")
        .setCancelable(false)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Calling the superclass method closes the activity without showing this dialog again.
            PayTmWebview.super.onBackPressed();
            PayTm.isCanceled = true;
            PayTm.mode = true;
          }
        })
        .setNegativeButton("No", null)
        .show();
  }

  class Browser_home extends WebViewClient {
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {

      AlertDialog.Builder builder =new AlertDialog.Builder(PayTmWebview.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
      builder.setTitle("SSL Certificate Error");
      builder.setMessage("Certificate is not trusted.\nDo you want to continue anyway ?");

      builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

          handler.proceed();

        }
      });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Cancelling aborts the load, closes the activity and reports a failed payment.
          handler.cancel();

          PayTmWebview.super.onBackPressed();
          PayTm.isCanceled = true;
          PayTm.mode = true;

        }
      });
      final AlertDialog dialog = builder.create();
      dialog.show();



    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap fav) {
      // Records each URL the main view starts loading in PayTm.URL.
      PayTm.URL = url;
      super.onPageStarted(view, url, fav);
      if (isNetworkConnected()) {
        // While a page loads, the web view is hidden and "Loading..." is shown in its place.
        webview.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        textView.setText("Loading...");
        progressDialog.show();
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      PayTm.URL = url;
      super.onPageFinished(view, url);
      if (isNetworkConnected()) {
        webview.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
        textView.setText("Loading...");
        progressDialog.dismiss();
      }
      //------------------------------- for_success_ Detector -----------------------------
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        public void run() {
          // Empty until Get_Pay has finished, so pages that finish earlier are not checked.
          if (!checkText.equals("")) {
            webview.findAllAsync(checkText);
            // The listener is attached after the search call; this works because results arrive
            // asynchronously on a later callback.
            webview.setFindListener(new WebView.FindListener() {
              @Override
              public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                if (numberOfMatches > 0) {
                  // Runs only after checkText is found. Example: a price of 50 searches for "₹50".
                  webview.findAllAsync("₹"+PayTm.check_price);
                  webview.setFindListener(new WebView.FindListener() {
                    @Override
                    public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                      if (numberOfMatches > 0) {
                        if (done) {
                          done = false;
                          invalid = false;
                          AlertDialog alertDialog = new AlertDialog.Builder(PayTmWebview.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
                          alertDialog.setTitle("Payment Successful");
                          alertDialog.setCancelable(false);
                          alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK",
                              new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                  // The activity closes, then the flags are set; PayTm's timer
                                  // sees them within about a second and fires Payment_Successful.
                                  finish();
                                  successful = true;
                                  PayTm.isCanceled = true;
                                  PayTm.mode = true;
                                  dialog.dismiss();

                                }
                              });
                          alertDialog.show();
                        }
                      }
                    }
                  });




                }
              }
            });
          }
        }
      }, 2000);

    }
  }


}
