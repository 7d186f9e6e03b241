/*
 * Tests the billing extension by calling its functions by key through AirHost. The store from
 * host.store answers the billing calls, and a local HttpServer at /pay receives the extension's
 * purchase checks. setUp registers the product list and starts that server. Each test calls init
 * (iap_init) before buy (iap_buy), and calls pay() first when a purchase should go through. The
 * handler shares two fields with the tests: payAnswer is what it replies, and payRequest is the
 * last request body it got.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingExtensionTest {
    private static final String EXTENSION = "com.dravefen.googleiap.AneExtension";
    /**
     * Prices come back as id/price pairs joined by |, with one event per group, and ids without a
     * price are left out.
     */
    private static final String PRICES_1 = "event get_price gem_01/$0.99|gem_02/$4.99";
    private static final String PRICES_3 = "event get_price gem_21/$99.99";

    private final AirHost host = new AirHost();
    private HttpServer payServer;
    private String payAnswer = "ok";
    private String payRequest = "";

    @Before
    public void setUp() throws Exception {
        host.start();
        // 23 ids, 2 of them empty: groups of 10, 10 and 1; the catalogue has ids of groups 1 and 3.
        host.call(EXTENSION, "iap_product_list", "gem_01", "gem_02", "gem_03", "gem_04", "gem_05", "gem_06", "gem_07",
                "gem_08", "gem_09", "gem_10", "", "gem_11", "gem_12", "gem_13", "gem_14", "gem_15", "gem_16", "gem_17",
                "gem_18", "gem_19", "", "gem_20", "gem_21");

        // The game's pay server, on this machine.
        payServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Decoding the whole form body at once lets the checks match raw text such as
        // original_json={ without splitting it into fields.
        payServer.createContext("/pay", exchange -> {
            payRequest = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes()), "UTF-8");
            // The length counts payAnswer's chars, which equals the bytes written because both
            // replies used here, ok and no, are ASCII.
            exchange.sendResponseHeaders(200, payAnswer.length());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(payAnswer.getBytes());
            }
        });
        payServer.start();
    }

    @After
    public void tearDown() {
        // Stopping with no delay ends each test's server before the next setUp starts another.
        payServer.stop(0);
    }

    private List<String> init(String publicKey) throws Exception {
        // The server bound port 0, so the system picked the port and the URL has to be read from
        // the bound address.
        String url = "http://127.0.0.1:" + payServer.getAddress().getPort() + "/pay";
        // user7 and 3 reach the pay server as uid and db_idx, as the paid-buy test checks.
        return host.call(EXTENSION, "iap_init", "user7", 3, false, url, publicKey);
    }

    private List<String> buy(String sku, String payload) throws Exception {
        return host.call(EXTENSION, "iap_buy", sku, 1001, payload);
    }

    /**
     * From here on, the store's purchase screen pays and signs with the new private key; passing
     * base64(keys) to init lets the receipt check match that signature.
     */
    private KeyPair pay() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        host.store.payWith(keys.getPrivate());
        return keys;
    }

    /**
     * The public key's X.509 encoding in standard base64, which is the form iap_init takes.
     */
    private static String base64(KeyPair keys) {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    @Test
    public void initSendsThePricesOfEachGroupInTheCatalogue() throws Exception {
        // With an empty key, init returns null and then sends one get_price event per group that
        // has priced ids; the middle group has none and sends no event.
        assertEquals(Arrays.asList("return null", PRICES_1, PRICES_3), init(""));
    }

    @Test
    public void buyFailuresAreSentAsEvents() throws Exception {
        // Before iap_init a buy fails with need_init. After it, pay() was never called, so the
        // store's screen answers unpaid and the buy fails as canceled. An empty payload fails as
        // payload_null.
        assertTrue(buy("gem_01", "p").contains("event iap_buy fail|need_init"));
        init("");
        List<String> unpaid = buy("gem_01", "p");
        assertTrue(unpaid.contains("purchase screen unpaid"));
        assertTrue(unpaid.contains("event iap_buy fail|User canceled."));
        assertTrue(buy("gem_02", "").contains("event iap_buy fail|payload_null"));
    }

    @Test
    public void paidBuyIsCheckedByReceiptThenByThePayServer() throws Exception {
        KeyPair keys = pay();
        init(base64(keys));
        // The receipt signed by the store's key checks out against the key given to init, and the
        // pay server's ok then makes the buy succeed.
        assertTrue(buy("gem_01", "pay-1").contains("event iap_buy ok|gem_01"));
        // Fields followed by & are not last in the body, and signature, order id and purchase JSON
        // are checked only by prefix.
        for (String field : new String[] {"uid=user7&", "db_idx=3&", "product_id=gem_01&", "signature=", "payload=pay-1&",
                "order_id=GPA.", "original_json={"})
            assertTrue(payRequest, payRequest.contains(field));

        // gem_01 can be bought again because the store refuses only ids it still holds as owned
        // (code 7); with the reply no, the purchase fails at the pay-server step as fail_verify.
        payAnswer = "no";
        assertTrue(buy("gem_01", "pay-2").contains("event iap_buy fail_verify|gem_01"));

        // A fresh key pair's public key cannot verify the store's signature, so the buy fails at
        // the receipt check.
        init(base64(KeyPairGenerator.getInstance("RSA").generateKeyPair()));
        assertTrue(buy("gem_01", "pay-3").contains("event iap_buy fail_verify_receipt|gem_01"));
    }

    @Test
    public void ownedPurchasesAreConsumedAtInitAndWhenBoughtAgain() throws Exception {
        KeyPair keys = pay();
        // Buying straight from the store with payload owned and taking its answer leaves gem_01
        // and gem_02 owned before iap_init runs.
        for (String sku : new String[] {"gem_01", "gem_02"}) {
            host.store.getBuyIntent(3, host.activity.getPackageName(), sku, "inapp", "owned");
            host.store.answer();
        }
        // init reports only gem_01 as bought, after the price events; gem_02 must still be buyable
        // again, and afterwards the store holds no owned purchase.
        assertEquals(Arrays.asList("return null", PRICES_1, PRICES_3, "event iap_buy ok|gem_01"), init(base64(keys)));
        assertTrue(buy("gem_02", "again").contains("event iap_buy ok|gem_02"));
        Bundle owned = host.store.getPurchases(3, host.activity.getPackageName(), "inapp", null);
        assertTrue(owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }
}
