/*
 * Runs an App Inventor non-visible component that opens a payment web page in its own activity and
 * reports the outcome as a Payment_Successful or Payment_Failed event. Payment_Request starts a
 * background fetch of CHECK_URL, stores the price, starts a ten-minute polling timer and launches
 * PayTmWebview. Get_Pay strips HTML from the fetched page and hands the text between its "start"
 * and "end" markers to PayTmWebview.checkText. The activity reports back only through shared
 * static fields: it sets mode (and successful on success), and each timer tick calls Checking,
 * which fires one event and clears mode, while isCanceled stops the timer.
 */
package yt.DeepHost.PayTm.Selling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.Html;
import android.widget.Toast;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesActivities;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.annotations.androidmanifest.ActivityElement;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.util.OnInitializeListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@DesignerComponent(version = 12,
        description = "<p>Example Studio - Payment Extension <br><br> <a href = \"https://channel.example/\" target = \"_blank\">Youtube Channel Link</a> </a> <br><br></p>",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "https://assets.example/ic.png")

@SimpleObject(external = true)

@UsesPermissions(permissionNames = "android.permission.INTERNET,android.permission.ACCESS_NETWORK_STATE")

@UsesActivities(activities = {
        @ActivityElement(name = "yt.DeepHost.PayTm.Selling.PayTmWebview", screenOrientation = "behind", configChanges = "orientation|keyboardHidden")
    })

public class PayTm extends AndroidNonvisibleComponent implements Component, OnInitializeListener {

  public static final int VERSION = 1;

  // Static, so the network check can reach it; each new instance overwrites it.
  public  static ComponentContainer container;
  // Set true by PayTmWebview when its screen ends, or by onFinish; the polling timer cancels
  // itself on the next tick that sees it.
  public  static boolean isCanceled = false;
  // Raised by PayTmWebview when the payment screen ends; Checking turns it into exactly one event
  // and lowers it again.
  public  static boolean mode = false;
  public Context context;
  public Activity activity;
  public boolean isRepl = false;
  public  static String PAY_URL = "";
  public static String CHECK_URL = "https://files.example/HTML/Paytm/ptm.json";
  public static String URL = "";
  // The price from Payment_Request; it is sent with Payment_Successful and is also searched for on
  // the page as "₹" followed by the number.
  public static int check_price = 0;
  public static String get_check = "";
// Bounds of the check text inside the fetched page
  int start = 0, end = 0;

  // When the form is a ReplForm, isRepl is set so that Payment_Request only shows a toast in the
  // companion app.
  public PayTm(ComponentContainer container) {

    super(container.$form());
    PayTm.container = container;
    this.context = container.$context();
    this.activity = container.$context();
    if (container.$form() instanceof ReplForm) {
      this.isRepl = true;
    }

  }

  @Override
  public void onInitialize() {}

  private boolean isNetworkConnected() {
    final ConnectivityManager cm = (ConnectivityManager) container.$context().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Only checks that some network is active, not that the server can be reached.
    return cm.getActiveNetworkInfo() != null;
  }

  // Runs asynchronously, so checkText is usually filled in after the activity has already opened.
  public void Get_Payment() {
    Get_Pay get_pay = new Get_Pay();
    get_pay.execute(CHECK_URL);
  }

  // Stored statically because PayTmWebview reads PAY_URL in onCreate; it must be set before
  // Payment_Request.
  @SimpleProperty
  public void Payment_Link(String url) {
    PAY_URL = url;
  }

  @SimpleFunction
  public void Payment_Request(int price) {
    // The order matters: isCanceled is reset before StartTimer, or a stale true from a previous
    // run would stop the new timer on its first tick.
    if (isNetworkConnected()) {
      if (!isRepl) {
        Get_Payment();
        check_price = price;
        isCanceled = false;
        StartTimer();
        Intent i = new Intent(container.$context(), PayTmWebview.class);
        activity.startActivity(i);
      } else {
        Toast.makeText(container.$context(), "Not Support in Companion App", Toast.LENGTH_SHORT).show();
      }
    } else {
      Toast.makeText(container.$context().getApplicationContext(), "No Internet", Toast.LENGTH_SHORT).show();
    }
  }

  @SimpleEvent
  public void Payment_Successful(int get_amount) {
    EventDispatcher.dispatchEvent(this, "Payment_Successful", get_amount);
  }

  @SimpleEvent
  public void Payment_Failed() {
    EventDispatcher.dispatchEvent(this, "Payment_Failed");
  }

  // The event type depends on PayTmWebview.successful when mode is seen. Example: the user taps OK
  // on the success dialog, which sets successful and mode, so the next tick fires
  // Payment_Successful(check_price) and clears mode.
  public void Checking() {
    if (PayTmWebview.successful) {
      if (mode) {
        Payment_Successful(check_price);
        mode = false;
      }
    } else {
      if (mode) {
        Payment_Failed();
        mode = false;
      }
    }
  }
  // 600000 ms in 1000 ms ticks gives at most 600 checks. Checking runs before the cancel test
  // because the activity sets mode and isCanceled together, so the outcome is still delivered on
  // the tick that stops the timer.
  public void StartTimer() {
    new CountDownTimer(600000, 1000) {
      public void onTick(long millisUntilFinished) {
        Checking();
        if (isCanceled) {
          cancel();
        }
      }

      public void onFinish() {
        // A result signalled after these ten minutes is never reported by this timer.
        isCanceled = true;
      }
    }.start();
  }
  // Fetches every URL given and joins their bodies into one string, without separators.
  private class Get_Pay extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... urls) {

      String text = "";
      HttpResponse response = null;
      for (String url : urls) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        try {
          response = client.execute(httpGet);

          HttpEntity entity = response.getEntity();

          InputStream stream = entity.getContent();

          InputStreamReader reader = new InputStreamReader(stream);

          BufferedReader buffer = new BufferedReader(reader);

          String line = "";

          while ((line = buffer.readLine()) != null) {
            text += line;
          }
        } catch (Exception e) {

          // On failure the text read so far, possibly empty, is still returned.
          e.printStackTrace();
        }
      }
      return text;
    }

    protected void onPostExecute(String result) {
      // Html.fromHtml turns the page into plain text, so the markers are found without tags.
      String get_code = Html.fromHtml(result).toString();
      // Text between the last "start" and last "end" markers
      Pattern word1 = Pattern.compile("start");
      Matcher match1 = word1.matcher(get_code);
      // The loops keep the last match and skip one character on each side. Example:
      // "start:ABC:end" gives start = 5+1 = 6 and end = 10-1 = 9, so substring(6, 9) is "ABC". If
      // a marker is absent, the field keeps its earlier value.
      while(match1.find()) {
        start = match1.end()+1;
      }

      Pattern word2 = Pattern.compile("end");
      Matcher match2 = word2.matcher(get_code);
      while(match2.find()) {
        end = match2.start()-1;
      }

      get_check = get_code.substring(start, end);
      // While this stays empty, the success detector in PayTmWebview does nothing.
      PayTmWebview.checkText = get_check;
    }
  }

}
