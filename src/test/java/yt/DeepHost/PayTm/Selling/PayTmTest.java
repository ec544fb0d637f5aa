/*
 * Checks the PayTm extension and its payment activity against a local stub service under
 * Robolectric. Each test starts from setUp's reset of the static fields the two classes share.
 * Most tests go through requestPayment: a recording Screen requests a payment, the activity it
 * started is launched, and the helper waits for its page. Tests then act as the user through
 * dialogs, back presses, connectivity changes or direct calls into the WebView clients, and
 * compare the events the Screen recorded.
 */
package yt.DeepHost.PayTm.Selling;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.ReplForm;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.PaymentService;

@RunWith(RobolectricTestRunner.class)
public class PayTmTest {
  /**
   * Static because Robolectric, not the test, creates Screen; setUp clears it so each test sees
   * only its own events. Each is recorded as name plus argument list, such as
   * Payment_Successful[100].
   */
  static final List<String> events = new ArrayList<>();
  PaymentService service;

  /** An app's Screen: records the events that its components send. */
  public static class Screen extends Form {
    @Override
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
      events.add(eventName + Arrays.toString(args));
      return true;
    }
  }

  /**
   * A ReplForm subclass, so PayTm sees the companion app's Screen.
   */
  public static class CompanionScreen extends ReplForm {}

  @Before
  public void setUp() throws Exception {
    service = new PaymentService();
    PayTm.CHECK_URL = service.checkUrl();
    // PayTm and PayTmWebview keep this state in statics, which would otherwise carry one test's
    // values into the next; each goes back to its starting value.
    PayTm.isCanceled = false;
    PayTm.mode = false;
    PayTm.PAY_URL = "";
    PayTm.check_price = 0;
    PayTmWebview.successful = false;
    PayTmWebview.checkText = "";
    events.clear();
  }

  @After
  public void tearDown() {
    service.stop();
  }

  /** The Screen asks for a payment; returns the payment screen PayTm asked for, its page loaded. */
  private PayTmWebview requestPayment(int price) throws InterruptedException {
    Screen screen = Robolectric.setupActivity(Screen.class);
    PayTm payTm = new PayTm(screen);
    payTm.Payment_Link(service.payUrl());
    payTm.Payment_Request(price);
    Intent intent = shadowOf(screen).getNextStartedActivity();
    PayTmWebview payment = Robolectric.buildActivity(PayTmWebview.class, intent).setup().get();
    // Waits at most 500 passes of 20 ms, about ten seconds of real time, idling the main looper on
    // each pass so posted page callbacks run. A timeout shows up as the assertion below failing
    // instead of a hang.
    for (int i = 0; i < 500 && PayTmWebview.checkText.isEmpty(); i++) {
      Thread.sleep(20);
      shadowOf(getMainLooper()).idle();
    }
    assertEquals(PaymentService.RECEIPT, PayTmWebview.checkText);
    // Three more simulated seconds let delayed work after the page load run before the caller
    // looks at dialogs.
    idle(3);
    return payment;
  }

  private static void idle(int seconds) {
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private static ViewGroup layout(Activity activity) {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static WebView page(Activity activity) {
    return (WebView) layout(activity).getChildAt(0);
  }

  private static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void click(int button) {
    dialog().getButton(button).performClick();
    // Idling after the click lets the handling it posts, and any delayed close, run before the
    // test asserts.
    idle(2);
  }

  private static void offline() {
    // A null active network makes ConnectivityManager report the device offline.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
        .setActiveNetworkInfo(null);
  }

  @Test
  public void paidAmountShowsSuccessAndSendsItOnce() throws Exception {
    service.pay(100);
    // The stub now shows the receipt with ₹100, matching the 100 requested, so the success dialog
    // appears. Its negative button closes the screen, and exactly one Payment_Successful event
    // carries the amount.
    PayTmWebview payment = requestPayment(100);
    assertEquals("Payment Successful", shadowOf(dialog()).getTitle());
    click(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(payment.isFinishing());
    assertEquals(List.of("Payment_Successful[100]"), events);
  }

  @Test
  public void otherAmountPaidIsNoSuccess() throws Exception {
    service.pay(10);
    // The page shows the receipt but with ₹10 against the 100 requested, so there is no success
    // title, no close and no event.
    PayTmWebview payment = requestPayment(100);
    assertNotEquals("Payment Successful", shadowOf(dialog()).getTitle());
    assertFalse(payment.isFinishing());
    assertEquals(List.of(), events);
  }

  @Test
  public void backAsksBeforeLeaving() throws Exception {
    PayTmWebview payment = requestPayment(100);
    // The first back press is answered No and changes nothing; the second is answered Yes, which
    // closes the screen and sends Payment_Failed with no arguments.
    payment.onBackPressed();
    assertEquals("Are you sure you want to exit ?", shadowOf(dialog()).getMessage());
    click(DialogInterface.BUTTON_NEGATIVE);
    assertFalse(payment.isFinishing());
    assertEquals(List.of(), events);
    payment.onBackPressed();
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(payment.isFinishing());
    assertEquals(List.of("Payment_Failed[]"), events);
  }

  @Test
  public void lostConnectionClosesThePaymentScreen() throws Exception {
    PayTmWebview payment = requestPayment(100);
    offline();
    // Two simulated seconds offline are enough for the open payment screen to close and report
    // Payment_Failed.
    idle(2);
    assertTrue(payment.isFinishing());
    assertEquals(List.of("Payment_Failed[]"), events);
  }

  @Test
  public void untrustedCertificateAsksToContinueOrCancel() throws Exception {
    PayTmWebview payment = requestPayment(100);
    WebView page = page(payment);
    // A shadow-backed handler records whether proceed or cancel was called; the SslError itself is
    // passed as null.
    SslErrorHandler proceeding = Shadow.newInstanceOf(SslErrorHandler.class);
    shadowOf(page).getWebViewClient().onReceivedSslError(page, proceeding, null);
    assertEquals("SSL Certificate Error", shadowOf(dialog()).getTitle());
    // Continue proceeds and keeps the screen open. The second error below is cancelled, which
    // closes the screen and sends the only Payment_Failed.
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(shadowOf(proceeding).wasProceedCalled());
    assertFalse(payment.isFinishing());

    SslErrorHandler cancelling = Shadow.newInstanceOf(SslErrorHandler.class);
    shadowOf(page).getWebViewClient().onReceivedSslError(page, cancelling, null);
    click(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(shadowOf(cancelling).wasCancelCalled());
    assertTrue(payment.isFinishing());
    assertEquals(List.of("Payment_Failed[]"), events);
  }

  @Test
  public void newWindowOpensInsideThePage() throws Exception {
    WebView page = page(requestPayment(100));
    WebView.WebViewTransport transport = page.new WebViewTransport();
    // The transport travels as the message's obj, as WebView does for new windows. The chrome
    // client must return true, place one child WebView in the page and hand that same view to the
    // transport.
    Message message = Message.obtain(new Handler(getMainLooper()), 0, transport);
    assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, message));
    assertEquals(1, page.getChildCount());
    assertSame(page.getChildAt(0), transport.getWebView());
  }

  @Test
  public void noPaymentScreenOfflineOrInTheCompanion() {
    CompanionScreen companion = Robolectric.setupActivity(CompanionScreen.class);
    // A companion Screen gets a toast and no started activity.
    new PayTm(companion).Payment_Request(100);
    assertEquals("Not Support in Companion App", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(companion).getNextStartedActivity());

    offline();
    Screen screen = Robolectric.setupActivity(Screen.class);
    new PayTm(screen).Payment_Request(100);
    assertEquals("No Internet", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(screen).getNextStartedActivity());

    // Still offline, the payment activity started directly without an intent shows a TextView
    // saying No Internet as the layout's first child, where the page otherwise sits.
    PayTm.PAY_URL = service.payUrl();
    PayTmWebview payment = Robolectric.setupActivity(PayTmWebview.class);
    assertEquals("No Internet", ((TextView) layout(payment).getChildAt(0)).getText().toString());
  }
}
