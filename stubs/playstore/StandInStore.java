// Stand-in for Google Play's billing service (a billing service is not rebuilt): it serves the
// in-app billing v3 interface over a catalogue read from stubs/catalogue.properties (product id =
// price) and the purchases it holds until they are consumed. Its purchase screen answers unpaid
// (the user left without paying) unless a test's own call to payWith makes it pay.
package playstore;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class StandInStore extends IInAppBillingService.Stub {
    private record Owned(String data, String signature, String token) {}

    private final Context context;
    private final Properties catalogue = new Properties();
    private final Map<String, Owned> owned = new LinkedHashMap<>();
    private PrivateKey payKey;
    private String buySku, buyPayload, buyPackage;
    private int orders;

    public StandInStore(Context context) throws IOException {
        this.context = context;
        try (Reader reader = new FileReader("stubs/catalogue.properties")) {
            catalogue.load(reader);
        }
    }

    /** A test's own call: from now on the purchase screen pays, and signs with this key. */
    public void payWith(PrivateKey key) {
        payKey = key;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only API 3 with type inapp is supported; subs gets 3 (billing unavailable) here, though
        // Play's v3 service also serves subscriptions.
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String price = catalogue.getProperty(sku);
            if (price != null)
                details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", price)).toString());
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (owned.containsKey(sku))
            return response(7);
        if (!catalogue.containsKey(sku))
            return response(4);
        buySku = sku;
        buyPayload = developerPayload;
        buyPackage = packageName;
        Bundle bundle = response(0);
        Intent screen = new Intent("playstore.PURCHASE").putExtra("sku", sku);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * The purchase screen's answer to the last buy intent: null while unpaid (the user left), else
     * the purchase data signed SHA1withRSA, and the item is held as owned.
     */
    public synchronized Intent answer() throws GeneralSecurityException {
        if (payKey == null || buySku == null)
            return null;
        String token = "token." + (++orders);
        String data = new JSONObject(Map.<String, Object>of("orderId", "GPA.0000-" + orders, "packageName", buyPackage,
                "productId", buySku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", buyPayload, "purchaseToken", token)).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(payKey);
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(buySku, new Owned(data, signature, token));
        buySku = null;
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Owned item : owned.values()) {
            data.add(item.data);
            signatures.add(item.signature);
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().removeIf(item -> item.token.equals(purchaseToken)) ? 0 : 8;
    }
}
