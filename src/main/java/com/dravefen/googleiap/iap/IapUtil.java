/*
 * Drives Google Play in-app billing through IabHelper and reports every outcome to the host
 * through AneExtension.dispatch_event. query_inventory splits the configured product ids into
 * groups of up to ten and queries them one after another: each mGotInventoryListener callback
 * scans its group, remembers the first owned purchase, optionally dispatches prices, then starts
 * the next group, and after the last group consumes the remembered purchase. consume leads to
 * mConsumeFinishedListener, which calls provide; provide checks the purchase signature against the
 * RSA public key on a background AsyncTask, then posts the purchase to the pay server. The query
 * fields below are shared state read and advanced by the callbacks, so query_inventory must reset
 * them before a chain starts.
 */
package com.dravefen.googleiap.iap;

import android.os.AsyncTask;
import android.util.Log;

import com.dravefen.googleiap.AneExtension;
import com.dravefen.googleiap.util.Base64;
import com.dravefen.googleiap.util.IabHelper;
import com.dravefen.googleiap.util.IabResult;
import com.dravefen.googleiap.util.Inventory;
import com.dravefen.googleiap.util.Purchase;
import com.dravefen.googleiap.util.SkuDetails;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

public class IapUtil {

    // 買到東西的事件
    public static final String EVENT_ID = "iap_buy";

    public static final String BUY_RESULT_OK = "ok";
    public static final String BUY_RESULT_FAIL = "fail";

    // 失敗原因
    public static final String BUY_RESULT_FAIL_REASON_INSTANCE_NULL = "instance_null";
    public static final String BUY_RESULT_FAIL_REASON_COMSUME_FAIL = "consume_fail";
    public static final String BUY_RESULT_FAIL_REASON_PAYLOAD_NULL = "payload_null";

    public static final String BUY_RESULT_FAIL_REASON_NEED_INIT = "need_init";

    public static final String BUY_RESULT_FAIL_VERIFY = "fail_verify"; // 服務器端驗證
    public static final String BUY_RESULT_FAIL_VERIFY_RECEIPT = "fail_verify_receipt"; // client端驗證

    // 取得價錢的事件
    public static final String EVENT_GET_PRICE = "get_price";

    private static final String TAG = "IapUtil";
    /**
     * Created eagerly when the class loads; getIntance always returns this one object, which holds
     * all query state.
     */
    private static final IapUtil instance_ = new IapUtil();

    private IapUtil()
    {
    }

    public static IapUtil getIntance()
    {
        return instance_;
    }

    /**
     * 這個callback會在consume完後執行
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            AneExtension.set_log(TAG, "onConsumeFinished", false);

            // Without a billing helper the consumed purchase is neither verified nor sent to the
            // server; the host only gets the instance_null failure.
            if(AneExtension.iab_instance == null)
            {
                AneExtension.dispatch_event(EVENT_ID, BUY_RESULT_FAIL + "|" + BUY_RESULT_FAIL_REASON_INSTANCE_NULL);
            }
            else
            {
                // The user id is read from AneExtension.USER_ID when this callback runs, not the
                // id that was passed to consume.
                if (result.isSuccess() && purchase != null)
                {

                    provide(AneExtension.USER_ID, purchase);
                }
                else
                {
                    AneExtension.dispatch_event(EVENT_ID, BUY_RESULT_FAIL + "|" + BUY_RESULT_FAIL_REASON_COMSUME_FAIL);
                }
            }
        }
    };

    // 付款流程 驗證訂單
    public void provide(final String in_user_id, final  Purchase in_purchase )
    {
        // Signature checking and the HTTP post run in doInBackground because Android forbids
        // network I/O on the main thread; the result events are therefore dispatched from the
        // background thread, and the returned string is ignored.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params)
            {
                // Read first so that each of the three outcome events carries the sku.
                String sku = in_purchase.getSku();
                // 作receipt驗證
                if(false == verify_receipt(in_purchase))
                {
                    AneExtension.dispatch_event(EVENT_ID, BUY_RESULT_FAIL_VERIFY_RECEIPT + "|" + sku);
                }
                else
                {
                    // 送至server端驗證
                    if(false == provide_internal( in_user_id, in_purchase))
                    {
                        AneExtension.dispatch_event(EVENT_ID, BUY_RESULT_FAIL_VERIFY + "|" + sku);
                    }
                    else
                    {
                        AneExtension.dispatch_event(EVENT_ID, BUY_RESULT_OK + "|" + sku);
                    }
                }

                return "";
            }

            @Override
            protected void onPostExecute(String msg) {

            }
        }.execute( null, null, null );
    }

    private boolean verify_receipt(Purchase in_purchase)
    {
        // Stays false for a null purchase, JSON or signature, for a key that cannot be built, and
        // for any exception such as a malformed Base64 signature, since the catch is empty.
        boolean result = false;

        if(null != in_purchase)
        {
            String original_json = in_purchase.getOriginalJson();
            if(null != original_json) {
                String signature = in_purchase.getSignature();
                if(null != signature)
                {
                    try
                    {
                        PublicKey key = get_public_key();

                        if(null != key )
                        {
                            // RSA with SHA-1 over the exact bytes of the original JSON; getBytes
                            // uses the platform default charset, which is UTF-8 on Android.
                            Signature sig = Signature.getInstance("SHA1withRSA"); //SHA1
                            sig.initVerify(key);
                            sig.update( original_json.getBytes() );

                            // The purchase signature is Base64 text, so it is decoded to raw
                            // signature bytes before verification.
                            if( sig.verify( Base64.decode(signature) ) )
                            {
                                result = true;
                            }
                        }
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        }

        return result;
    }

    private PublicKey get_public_key()
    {
        // AneExtension.public_key is decoded from Base64 as an X.509 SubjectPublicKeyInfo RSA key;
        // the key is rebuilt on each call, and any failure yields null, which verify_receipt
        // treats as a failed check.
        PublicKey public_key = null;

        try
        {
            byte[] decoded_key = Base64.decode(AneExtension.public_key);
            KeyFactory key_factory = KeyFactory.getInstance("RSA");

            X509EncodedKeySpec x509_key_spec = new X509EncodedKeySpec(decoded_key);
            public_key = key_factory.generatePublic(x509_key_spec);
        }
        catch (Exception e)
        {

        }

        return public_key;
    }

    // SERVER端驗證
    private boolean provide_internal(String in_user_id, Purchase in_purchase)
    {
        boolean success = false;

        // An empty user id or a null purchase sends nothing and returns false; a null id passes
        // this check but URLEncoder.encode then throws inside the try, which also gives false.
        if( "".equals(in_user_id))
        {

        }
        else if (in_purchase == null)
        {

        }
        else
        {
            HttpURLConnection url_con = null;
            try
            {

                URL url = new URL( AneExtension.PAY_SERVER_URL );
                url_con = (HttpURLConnection)url.openConnection();
                url_con.setRequestMethod("POST");
                url_con.setDoInput(true);
                url_con.setDoOutput(true);
                url_con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );



                // Values are form-encoded before being substituted, so an '&' or '=' inside them
                // cannot split fields, and braces become %7B, so a value cannot plant a later
                // placeholder; db_idx is a number and needs no encoding. A null from any getter
                // throws and the method returns false.
                String url_str = "uid={0}&db_idx={1}&product_id={2}&signature={3}&payload={4}&order_id={5}&original_json={6}";
                url_str = url_str.replace("{0}", URLEncoder.encode(in_user_id, "UTF-8"));
                url_str = url_str.replace("{1}", String.valueOf(AneExtension.DB_INDEX));
                url_str = url_str.replace("{2}", URLEncoder.encode(in_purchase.getSku(), "UTF-8"));
                url_str = url_str.replace("{3}", URLEncoder.encode(in_purchase.getSignature(), "UTF-8"));
                url_str = url_str.replace("{4}", URLEncoder.encode(in_purchase.getDeveloperPayload(), "UTF-8"));
                url_str = url_str.replace("{5}", URLEncoder.encode(in_purchase.getOrderId(), "UTF-8"));
                url_str = url_str.replace("{6}", URLEncoder.encode(in_purchase.getOriginalJson(), "UTF-8"));

                OutputStream out_stream = url_con.getOutputStream();
                out_stream.write( url_str.getBytes() );
                out_stream.flush();
                out_stream.close();

                // For HTTP error statuses getInputStream throws, which lands in the catch and
                // returns false.
                BufferedReader buff_reader = new BufferedReader(new InputStreamReader(url_con.getInputStream()));
                String temp_str = "";
                String result = "";

                // 只保留最後一行回應
                while( (temp_str = buff_reader.readLine() ) != null)
                {
                    result = temp_str;
                }
                buff_reader.close();

                AneExtension.set_log(TAG, "provide result : " +result, false);
                // Exact, case-sensitive match; "OK" or "ok " are failures.
                if(true == result.equals("ok"))
                {
                    success = true;
                }
            }
            catch (Exception e)
            {

            }
            finally
            {
                // Runs on success and on exception alike so the connection is released.
                if(url_con != null)
                {
                    url_con.disconnect();
                }
            }
        }

        return success;
    }

    // 消耗商品
    public boolean consume(String in_user_id, Purchase in_purchase)
    {
        boolean success = false;

        // Returns true as soon as the consume request is queued; the real outcome arrives later in
        // mConsumeFinishedListener. The user id only gates the call and is not forwarded.
        // AneExtension.iab_instance must be set before calling.
        if( "".equals(in_user_id) )
        {

        }
        else if(in_purchase == null)
        {

        }
        else
        {
            AneExtension.iab_instance.consumeAsync(in_purchase, mConsumeFinishedListener);
            success = true;
        }

        return success;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    // 拿過的商品資料
    private ArrayList<ArrayList<String>> all_product_list_ = null;
    /**
     * -1 until the first query; afterwards the index of the group currently being queried, and one
     * past the last group once the chain has finished.
     */
    private  int current_product_list_index_ = -1;
    /**
     * Holds at most one owned purchase, carried across groups until the chain ends and it is
     * consumed.
     */
    private  Purchase purchase_not_consume_ = null;
    private boolean need_get_price_ = false;
    /**
     * 在購物中心初始化物品庫存,request query
     */
    // Access Queried Inventory Information from OnQueryInventoryFinishedListener
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished");

            // Without a helper the chain stops here without advancing the index, and any
            // remembered purchase is not consumed.
            if(AneExtension.iab_instance == null)
            {
                return;
            }

            // A failed query also ends the chain; the remembered purchase stays pending until
            // query_inventory resets it.
            if (true == result.isFailure()) {
                AneExtension.set_log(TAG, "Failed to query inventory: " + result, true);
                return;
            }

            // The index has not been advanced yet, so this is the group whose query just
            // completed.
            ArrayList<String> a_product_list = get_product_list(current_product_list_index_);

            check_consume(inventory, a_product_list);

            if(true == need_get_price_)
            {
                get_price(inventory, a_product_list);
            }

            // Advancing and then asking for the next group ends the chain naturally: with 23 ids
            // there are 3 groups, so after index 2 completes the index becomes 3,
            // get_product_list(3) returns null and query_inventory_internal returns false.
            ++current_product_list_index_;
            AneExtension.set_log(TAG, "query index : " + current_product_list_index_, false);

            if (false == query_inventory_internal())
            {
                AneExtension.set_log(TAG, "init complete", true);
                if( purchase_not_consume_ != null)
                {
                    // If USER_ID is empty, consume refuses and the purchase is dropped anyway,
                    // because the field is cleared right after.
                    getIntance().consume(AneExtension.USER_ID, purchase_not_consume_);
                    purchase_not_consume_ = null;
                }
            }
        }
    };


    public boolean query_inventory(boolean in_need_get_price)
    {
        boolean success = false;

        do
        {
            // The grouped list is built once and cached, so later changes to
            // AneExtension.product_id_list are not seen. If every id is an empty string, an empty
            // list is cached and each later call fails at the size check below.
            if( null == all_product_list_)
            {
                // 產生商品id 清單
                all_product_list_ = make_product_list();
                if(null == all_product_list_)
                {
                    break;
                }
            }

            if( 0 == all_product_list_.size())
            {
                break;
            }

            need_get_price_ = in_need_get_price;

            // Resets the shared index and pending purchase, so any chain restarts from the first
            // group.
            current_product_list_index_ = 0;
            purchase_not_consume_ = null;

            query_inventory_internal();
            success = true;
        }
        while( false );

        return success;
    }

    private boolean query_inventory_internal()
    {
        boolean success = false;

        // Returns true only when a non-empty group exists at the current index; the first
        // queryInventoryAsync argument asks for SKU details, which get_price reads.
        ArrayList<String> a_list = get_product_list(current_product_list_index_);

        if(null != a_list)
        {
            if( 0 != a_list.size() )
            {
                AneExtension.iab_instance.queryInventoryAsync(true, a_list, mGotInventoryListener);
                success = true;
            }
        }

        return success;
    }

    // 把商品id 分成每組最多10個的清單
    private ArrayList<ArrayList<String>> make_product_list()
    {
        // Null when the source list is missing or empty. Empty strings are skipped and not
        // counted: 23 real ids give groups of 10, 10 and 3, while exactly 20 give 10 and 10 with
        // no trailing empty group, thanks to the size check after the loop.
        ArrayList<ArrayList<String>> result = null;

        do
        {


            ArrayList<String> a_product_list = AneExtension.product_id_list;

            if(null == a_product_list)
            {
                break;
            }

            int count = a_product_list.size();
            if(count < 1)
            {
                break;
            }

            result = new ArrayList<ArrayList<String>>();

            ArrayList<String> new_product_list = new ArrayList<String>();

            for(int i=0; i<count ; ++i)
            {
                String a_product = a_product_list.get(i);
                if("".equals(a_product))
                {

                }
                else
                {
                    new_product_list.add( a_product );

                    if(new_product_list.size() >= 10)
                    {
                        result.add( new_product_list );
                        new_product_list = new ArrayList<String>();
                    }
                }
            }

            if(new_product_list.size() > 0)
            {
                result.add( new_product_list );
            }

        }
        while(false);

        return result;
    }

    private ArrayList<String> get_product_list(int in_index)
    {
        // Null for a negative index, an index past the last group, or when no grouped list is
        // cached.
        ArrayList<String> a_list = null;

        if( in_index >= 0)
        {
            if(null != all_product_list_)
            {
                int count = all_product_list_.size();
                if( in_index < count)
                {
                    a_list = all_product_list_.get(in_index);
                }
            }
        }

        return a_list;
    }

    // 找出未消耗的購買，存到 purchase_not_consume_
    private Boolean check_consume( Inventory in_inventory, ArrayList<String>  in_product_id_list)
    {
        Boolean result = false;

        do
        {
            // Once a purchase is remembered, later groups skip the scan, so the first owned
            // product in id order across all groups is the one consumed.
            if( null != purchase_not_consume_ )
            {
                break;
            }

            AneExtension.set_log(TAG, "check consume enter", false);

            if(null == in_product_id_list)
            {
                AneExtension.set_log(TAG, "check consume 1", false);
                break;
            }

            if( null == in_inventory )
            {
                AneExtension.set_log(TAG, "check consume 2", false);
                break;
            }

            int list_size = in_product_id_list.size();
            if(list_size == 0)
            {
                AneExtension.set_log(TAG, "check consume 3", false);
                break;
            }

            AneExtension.set_log(TAG, "product size :" +list_size, false);

            for( int i = 0 ; i < list_size ; ++i )
            {
                String product_id = in_product_id_list.get(i);
                if(true == "".equals(product_id))
                {
                    continue;
                }

                AneExtension.set_log(TAG, "check consume :" +product_id, false);

                Purchase a_purchase = in_inventory.getPurchase(product_id);
                if( null != a_purchase)
                {
                    purchase_not_consume_ = a_purchase;
                    break;
                }
            }

            // True means the scan ran, whether or not a purchase was found; false means it was
            // skipped.
            result = true;
        }
        while( false );

        return result;
    }

    private Boolean get_price( Inventory in_inventory, ArrayList<String>  in_product_id_list)
    {
        // Builds "id/price" pairs joined by '|', for example ids a and b priced "$0.99" and
        // "$1.99" give "a/$0.99|b/$1.99". One event is sent per group, so 23 ids produce up to
        // three get_price events.
        Boolean result = false;

        AneExtension.set_log(TAG, "get_price enter", false);

        do
        {
            if(null == in_product_id_list)
            {
                AneExtension.set_log(TAG, "get_price 1", false);
                break;
            }

            if( null == in_inventory )
            {
                AneExtension.set_log(TAG, "get_price 2", false);
                break;
            }

            int list_size = in_product_id_list.size();
            if(list_size == 0)
            {
                AneExtension.set_log(TAG, "get_price 3", false);
                break;
            }

            AneExtension.set_log(TAG, "product size :" +list_size, false);

            String result_str = "";

            for( int i = 0 ; i < list_size ; ++i )
            {
                String product_id = in_product_id_list.get(i);
                if(true == "".equals(product_id))
                {
                    continue;
                }

                SkuDetails sku = in_inventory.getSkuDetails(product_id);

                // Products the store returned no details for are left out, and if none have
                // details no event is sent.
                if(null == sku)
                {
                    continue;
                }

                String price = sku.getPrice();

                AneExtension.set_log(TAG, "produce id :" + product_id + ", price : " + price, false);
                result_str += product_id + "/" + price + "|";
            }

            if(true == result_str.equals(""))
            {
                break;
            }

            // Drops the trailing '|'; the empty check above ensures there is at least one
            // character to remove.
            result_str = result_str.substring(0,result_str.length() -1);

            AneExtension.set_log(TAG, "get_price result : " + result_str, false);

            AneExtension.dispatch_event(EVENT_GET_PRICE, result_str);

            result = true;
        }
        while( false );

        return result;
    }



}
