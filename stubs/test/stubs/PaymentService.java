// Stand-in for the payment service (not rebuilt): serves the check file and the payment page on 127.0.0.1.
// It answers unpaid: the page shows the receipt only after a caller records a payment with pay().
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PaymentService {
  /** The receipt wording that the check file names and a paid page shows. */
  public static final String RECEIPT = "Money received by Example Store";

  private final HttpServer server;
  private volatile Integer paidAmount;

  public PaymentService() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/check", exchange -> reply(exchange, "<p>start " + RECEIPT + " end</p>"));
    server.createContext("/pay", exchange -> reply(exchange, paidAmount == null
        ? "<p>Pay Example Store</p>"
        : "<p>" + RECEIPT + "</p><p>\u20b9" + paidAmount + "</p>"));
    server.start();
  }

  public String checkUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/check";
  }

  public String payUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/pay";
  }

  public void pay(int amount) {
    paidAmount = amount;
  }

  public void stop() {
    server.stop(0);
  }

  private static void reply(HttpExchange exchange, String html) throws IOException {
    byte[] body = html.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
