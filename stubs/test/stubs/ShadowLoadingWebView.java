// Stand-in for the WebView renderer: loads a page over HTTP and, later on the main looper as a real
// WebView does, reports the page's start and finish to its client and the results of a find.
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
  @RealObject private WebView view;
  private final Handler main = new Handler(Looper.getMainLooper());
  private String pageText = "";
  private WebView.FindListener findListener;

  @Implementation
  @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    try (InputStream in = new URL(url).openStream()) {
      pageText = Html.fromHtml(new String(in.readAllBytes(), StandardCharsets.UTF_8), Html.FROM_HTML_MODE_LEGACY).toString();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    main.post(() -> {
      WebViewClient client = getWebViewClient();
      client.onPageStarted(view, url, null);
      client.onPageFinished(view, url);
    });
  }

  @Implementation
  protected void findAllAsync(String find) {
    int count = pageText.split(Pattern.quote(find), -1).length - 1;
    main.post(() -> findListener.onFindResultReceived(0, count, true));
  }

  @Implementation
  protected void setFindListener(WebView.FindListener listener) {
    findListener = listener;
  }
}
