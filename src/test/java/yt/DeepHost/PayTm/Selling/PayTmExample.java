/*
 * Runs one payment end to end and prints what happens instead of asserting it. A Screen builds the
 * extension in onCreate and requests 100 from the stub service. The service has recorded no
 * payment, so its page answers unpaid. The test starts the activity that the request asked for and
 * pumps the main looper until the check text arrives. It then reports what the payment screen
 * shows, presses back and confirms leaving.
 */
package yt.DeepHost.PayTm.Selling;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.PaymentService;

/** The start: an app's Screen asks for a payment, then the user leaves the payment screen. */
@RunWith(RobolectricTestRunner.class)
public class PayTmExample {
  /**
   * Robolectric constructs Screen itself, so onCreate can reach the service only through this
   * static, which run() must set before setupActivity.
   */
  static PaymentService service;

  /** The app's part: a Screen with the extension that prints every event it is handed. */
  public static class Screen extends Form {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      PayTm payTm = new PayTm(this);
      payTm.Payment_Link(service.payUrl());
      // No pay() call comes before this, so the stub page stays unpaid.
      payTm.Payment_Request(100);
    }

    @Override
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
      System.out.println("Event: " + eventName + " " + Arrays.toString(args));
      return true;
    }
  }

  @Test
  public void run() throws Exception {
    service = new PaymentService();
    PayTm.CHECK_URL = service.checkUrl();
    Screen screen = Robolectric.setupActivity(Screen.class);
    // Android's part: start the payment screen that PayTm asked for, and let it load.
    PayTmWebview payment = Robolectric.buildActivity(PayTmWebview.class,
        shadowOf(screen).getNextStartedActivity()).setup().get();
    // Spins until checkText is filled; callbacks posted to the main looper run only when it is
    // idled, and the sleep leaves time between passes.
    while (PayTmWebview.checkText.isEmpty()) {
      Thread.sleep(20);
      shadowOf(getMainLooper()).idle();
    }
    // Advances the looper clock three seconds so delayed tasks from the payment screen run before
    // its views are read.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    // The content view's first child holds the page WebView at index 0 and a TextView at index 1.
    ViewGroup layout = (ViewGroup) ((ViewGroup) payment.findViewById(android.R.id.content)).getChildAt(0);
    WebView page = (WebView) layout.getChildAt(0);
    TextView text = (TextView) layout.getChildAt(1);
    System.out.println("Page: " + PayTm.URL);
    System.out.println("Payment screen shows: "
        + (page.getVisibility() == View.VISIBLE ? "the page " + page.getUrl() : text.getText()));
    payment.onBackPressed();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    System.out.println("Dialog: " + shadowOf(dialog).getMessage() + " -> Yes");
    // Choosing Yes leaves the screen; any events this sends are printed by Screen.dispatchEvent.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    System.out.println("Payment screen closed: " + payment.isFinishing());
    service.stop();
  }
}
