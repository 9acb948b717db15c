/*
 * Handles in-app purchases for the game: it starts purchases through BillingService, records
 * completed transactions in the activity's private preferences, counts bought products, and
 * reports unlocks and restores to native code. getInstance must run first to set the shared
 * activity, billing service, cipher and preferences. setupProducts must then supply product ids
 * and URLs before buy, restore or purchase callbacks use them. Purchases are also posted to a
 * tracking URL, and restore pulls past transactions from a server. Request bodies are salted and
 * encrypted with Rc4HexCodec, and responses pass through wrapPayload before parsing.
 */
package com.elritia.rugbykicks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;

import com.elritia.rugbykicks.billing.BillingConstants;
import com.elritia.rugbykicks.billing.BillingObserver;
import com.elritia.rugbykicks.billing.BillingRegistry;
import com.elritia.rugbykicks.billing.BillingService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class DDStore extends BillingObserver {

    public static DDStore instance;
   
    private static Activity activity;
    private static Handler handler;
    private static BillingService billingService;
    /**
     * These are short ids, holding only the text after the last dot, as stored by setupProducts.
     */
    private static String[] productIds = null;
    private static int gameId;
    private static SharedPreferences prefs;
    private static Rc4HexCodec cipher;
    private static URL trackUrl, restoreUrl, aidUrl;      
    /**
     * There is one entry per productIds index, holding the number of stored transactions for that
     * product; refreshCounts rebuilds it.
     */
    private static int[] purchaseCounts = null;


    private DDStore(Activity anActivity, Handler aHandler) {
        super(anActivity, aHandler);
        nativeInit();
    }

    /**
     * A repeat call ignores its arguments and only reruns nativeInit; the first call reaches
     * nativeInit through the constructor.
     */
    public static DDStore getInstance(Activity anActivity, Handler aHandler) {
        if (instance != null) {
            instance.nativeInit();
        } else {
            activity = anActivity;
            
            billingService = new BillingService();
            billingService.setContext(activity);
            
            handler = aHandler;
            
            instance = new DDStore(activity, handler);
            BillingRegistry.register(instance);
            
            cipher = Rc4HexCodec.create();
            prefs = ((Activity)activity).getPreferences(Activity.MODE_PRIVATE); 
        }
        
        return instance;
    }
    
    protected native void nativeInit();

    protected native void nativeItemUnlocked(int index, int quantity);
    
    protected native void nativeRestored();
    
    protected native void nativeProcessComplete();
    
    /**
     * This returns false before counts exist, and true as soon as any product has at least one
     * stored transaction.
     */
    protected boolean anythingBought() {
        if (purchaseCounts == null || purchaseCounts.length == 0)
            return false;
        
        for (int i = 0; i < purchaseCounts.length; i++)
            if (purchaseCounts[i] > 0)
                return true;
        return false;
    }
    
    /**
     * Indexes at or past the end are ignored, while a negative index would throw. The developer
     * payload is sent as an empty string.
     */
    public void buy(int index) {
        if (productIds != null && productIds.length > index) {
            if (productIds[index] != null) {
                System.out.println(productIds[index]);
                billingService.requestPurchase(productIds[index], "");
            }
        }
    }
    
    /**
     * This returns 0 when counts are not yet built or the index is past the end.
     */
    protected int productQuantity(int index) {
        if (purchaseCounts == null || purchaseCounts.length <= index)
            return 0;
        return purchaseCounts[index];
    }

    private static String productIdKey(int productIdNum) {
        return "DDStore.Transaction.ProductId." + productIdNum;
    }
    
    /**
     * The step hex-decodes the input, runs it through the same cipher call used for requests,
     * hex-decodes the output and drops the first 8 characters, which match the 8 salt letters
     * saltBuffer prepends. Empty input, or an output of 8 characters or fewer, gives "".
     */
    private static String wrapPayload(String input) {
        String result = "";
        if (!input.equals("")) {
            String prepared = Rc4HexCodec.hexDecode(input);
            StringBuffer arg = new StringBuffer();
            arg.append(prepared);
            cipher.encryptToHex(arg);
            String wrapped = Rc4HexCodec.hexDecode(arg.toString());
            if (wrapped.length() < 8)
                result = "";
            else
                result = wrapped.substring(8);
        }
        return result;      
    }
    
    /**
     * Eight random letters are prepended, each inserted at position 0, so the last one drawn ends
     * up first. The whole buffer is then encrypted in place and returned as hex.
     */
    private static String saltBuffer(StringBuffer payload) {
        int i;
        Random rand = new Random();
        for (i = 0; i < 8; i++) {
            int letter = Math.abs(rand.nextInt()) % 26;
            // A value from 0 to 25 plus 65 maps 0 to 'A' and 25 to 'Z'.
            letter += 65; // A
            char c = (char)letter;
            payload.insert(0, c);
        }
        cipher.encryptToHex(payload);
        return payload.toString();
    }
    
    /**
     * The method sends a POST when a body is given and a GET otherwise, and returns the body as a
     * string. Any exception, including a null url, gives "".
     */
    private static String httpRequest(URL url, String postDataString) {
        HttpURLConnection urlConnection = null;
        
        try {           
            urlConnection = (HttpURLConnection)url.openConnection();
            
            if (postDataString != null) {
                byte[] postData = postDataString.getBytes();
                
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Length", "" + postData.length);
                
                OutputStream out = urlConnection.getOutputStream();
                out.write(postData);
                out.flush();
            } else {
                urlConnection.setRequestMethod("GET");
            }
            
            // This sends the request and reads the status, which is not checked; an error status
            // makes getInputStream throw, so the method returns "".
            urlConnection.getResponseCode();
            final int BUFFER_MAX = 10*1024;
            byte[] buffer = new byte[BUFFER_MAX];            
            InputStream in = urlConnection.getInputStream();
            int bytesRead = 0;
            int n;
                            
            // Once bytesRead reaches 10240, the requested length is 0 and read returns 0, ending
            // the loop, so longer responses are cut at 10 KiB.
            do {
                n = in.read(buffer, bytesRead, BUFFER_MAX - bytesRead);
                if (n >= 0)
                    bytesRead += n;
            } while (n > 0);
            in.close();
            
            byte[] output = new byte[bytesRead];
            System.arraycopy(buffer, 0, output, 0, bytesRead);
            return new String(output);
        } catch(Exception e) {
            System.out.println(e);
            return "";
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Stores a transaction in one of 32 slot pairs: the transaction id under
     * DDStore.Transaction.Id.i and the product id under productIdKey(i).
     */
    private static void recordPurchase(String productId, String transactionId, boolean forceWrite) {
        String foundKey;
        String foundProductKey;
        boolean foundSpace = false;
        
        for (int i = 0; i < 32; i++) {
            foundKey = "DDStore.Transaction.Id." + i;
            String storedId = prefs.getString(foundKey, "_NONE");
            // A slot is skipped unless it already holds this transaction id, or, when forceWrite
            // is true, is still empty.
            if (!storedId.equals(transactionId) && !(forceWrite && storedId.equals("_NONE"))) 
                continue;
                
            foundProductKey = productIdKey(i); 
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(foundKey, transactionId);
            editor.putString(foundProductKey, productId);
            editor.commit();
            
            foundSpace = true;
            break;
        }
        
        // The first pass only rewrites an existing entry. If none exists, the second pass takes
        // the first empty slot. With all 32 slots full and no match, nothing is stored.
        if (!foundSpace && !forceWrite) {
            recordPurchase(productId, transactionId, true);
        }
        
        // This needs productIds from setupProducts; when the method recurses, it runs in both
        // calls.
        refreshCounts();
    }
    
    /**
     * Every appendParam leaves a trailing '&', for example "time=123&sid=2&".
     */
    private static void appendParam(StringBuffer buf, String key, int value) {
        buf.append(key).append('=').append(value).append('&');
    }
    
    private static void appendParam(StringBuffer buf, String key, long value) {
        buf.append(key).append('=').append(value).append('&');
    }
    
    private static void appendParam(StringBuffer buf, String key, String value) {
        buf.append(key).append('=').append(value).append('&');
    }

    /**
     * Before setupProducts, aidUrl is null; httpRequest then returns "", and so does wrapPayload.
     */
    public static String fetchAuthId() {
        String response = httpRequest(aidUrl, null);
        return wrapPayload(response);
    }

    /**
     * Slots are scanned from 0 up to the first empty one, and each stored product id adds one to
     * every matching index. For example, with productIds {"coins","noads"} and slots "coins",
     * "coins", then empty, the counts become {2,0}; entries after an empty slot are not counted.
     */
    private static void refreshCounts() {
        String keyLookup;
        String valueLookup;
        boolean foundEnd = false;
        
        // The array is sized from productIds, so this throws if setupProducts has not run.
        purchaseCounts = new int[productIds.length];
        
        for (int i = 0; i < 32 && !foundEnd; i++) {
            keyLookup = productIdKey(i); 
            valueLookup = prefs.getString(keyLookup, "_NONE");
            if (valueLookup.equals("_NONE"))
                foundEnd = true;
            else for(int j = 0; j < productIds.length; j++)
                if (productIds[j].equals(valueLookup))
                    purchaseCounts[j]++;
        }
    }
    
    /**
     * The method posts a salted request carrying time, sid and did, then decrypts the reply and
     * reads it line by line. Each line is stored through recordPurchase, which reuses the slot of
     * a known transaction id or takes a new one.
     */
    protected void restore() {
        StringBuffer response = new StringBuffer();
        appendParam(response, "time", System.nanoTime());
        appendParam(response, "sid", 2);
        appendParam(response, "did", ((DemoActivity)activity).deviceId);
        
        String result = httpRequest(restoreUrl, "s=" + saltBuffer(response));        
        result = wrapPayload(result.trim());
        // split returns at least one element even for "", so nativeRestored runs even on an empty
        // or failed response.
        String[] lines = result.split("\n");
        if (lines.length > 0) {
            for (int i = 0; i < lines.length; i++) {
                // Parsing stops at the first blank line.
                if (lines[i].trim().equals(""))
                    break;
                
                // Each line is read as transaction id, product id and a number, separated by
                // commas.
                String[] tokens = lines[i].split(",");
                if (tokens.length > 0){
                    String tid = tokens[0];
                    String pid = tokens[1];
                    Integer.parseInt(tokens[2]);
                    recordPurchase(pid, tid, false);
                    
                    for (int k = 0; k < productIds.length; k++)
                        if (productIds[k].equals(pid))
                            break;                   
                }
            }
            
            nativeRestored();
        }
    }

    @Override
    public final void onProcessComplete() {
        nativeProcessComplete();
    }

    @Override
    public final void onPurchaseStateChanged(BillingConstants.PurchaseState state, String productId, String transactionId) {
        // Only the PURCHASED state is handled. The purchase is stored with forceWrite true, taking
        // the first slot that is empty or already holds this transaction id, before any network
        // call.
        if (state == BillingConstants.PurchaseState.PURCHASED) {
            recordPurchase(productId, transactionId, true);
            
            StringBuffer http = new StringBuffer();
            appendParam(http, "time", System.nanoTime());
            appendParam(http, "sid", 2);
            appendParam(http, "did", ((DemoActivity)activity).deviceId);
            appendParam(http, "num", 1);
            appendParam(http, "gid", gameId);
            appendParam(http, "pid", productId);
            appendParam(http, "tid", transactionId);
            
            // The tracking reply is ignored; failures come back as "" without an error.
            httpRequest(trackUrl, "s=" + saltBuffer(http));
            
            // The first matching short id is unlocked, so a productId that is not in short form
            // matches nothing and unlocks nothing.
            for (int i = 0; i < productIds.length; i++)
                if (productIds[i].equals(productId)) {
                    nativeItemUnlocked(i, 1);
                    break;
                }
            
        }
    }

    public void setupProducts(int gameId, String[] productIds, String trackUrl, String restoreUrl) {
        // Ids are cut in place in the caller's array, so "com.game.coins" becomes "coins"; an id
        // without a dot stays whole, because lastIndexOf returns -1.
        for (int i = 0; i < productIds.length; i++) {
            String p = productIds[i];
            int index = p.lastIndexOf('.');
            productIds[i] = p.substring(index + 1);
        }
        
        this.productIds = productIds;
        this.gameId = gameId;
        
        trackUrl = trackUrl.replace("www.games.example", "http://www.games.example");
        restoreUrl = restoreUrl.replace("www.games.example", "http://www.games.example");
        
        // A malformed URL is swallowed: that field and the ones after it keep their earlier
        // values, null at first, and requests to them return "".
        try {
            this.trackUrl = new URL(trackUrl);
            this.restoreUrl = new URL(restoreUrl);
            this.aidUrl = new URL("http://www.games.example/purchasetrack/getAID.php");
        } catch (MalformedURLException e) {
            
        }
        
        // Counts are rebuilt only after productIds is set, because refreshCounts sizes its array
        // from it.
        refreshCounts();
    }

}
