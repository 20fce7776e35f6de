/*
 * Connects Cordova actions to the com.pritanex smartcard singleton: card insert and remove events,
 * support and insertion queries, and APDU exchange over one of two interfaces. insertedCallback
 * and removedCallback hold the most recently registered contexts. The listener, attached on resume
 * and detached on pause, reports through them. startSession stores the session it opens in
 * activeSessions under the "inter" index, and exchangeAPDU later reads that same slot. A session
 * must therefore be started on an index before APDUs are exchanged on it. Each query or exchange
 * runs on its own new thread and answers on its own context.
 */
package com.pritanex.cordova;

import com.pritanex.PritanexAPDU;
import com.pritanex.PritanexSmartcardListener;
import com.pritanex.PritanexSmartcardSession;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for handling Pritanex Smartcard.
 *
 */
public class PritanexSmartcard implements PritanexCordovaInterface {
    /** singleton */
    private static PritanexSmartcard instance;
    /** get the singleton */
    public static PritanexSmartcard getInstance() {
        if (instance == null)
            instance = new PritanexSmartcard();
        return instance;
    }
    /** singleton: constructor is private */
    private PritanexSmartcard() {}

    /** hold the callbacks */
    private CallbackContext insertedCallback = null;
    private CallbackContext removedCallback = null;
    /**
     * Index 0 holds the session opened on PRIMARY_SLOT and index 1 the session on PRIMARY_SAM. A
     * new startSession on an index overwrites the session stored there.
     */
    private PritanexSmartcardSession[] activeSessions = new PritanexSmartcardSession[2];

    /** implementation */
    public void handleOnResume() { com.pritanex.PritanexSmartcard.getInstance().addEventListener(smartcardListener); }
    public void handleOnPause() { com.pritanex.PritanexSmartcard.getInstance().removeEventListener(smartcardListener); }

    public boolean execute(String action, final JSONObject args, final CallbackContext cbc) {
        if (action.equals("isSupported")) {
            isSupported(cbc);
            return true;
        }
        if (action.equals("clearCallbacks")) {
            clearCallbacks();
            return true;
        }
        if (action.equals("registerCallbackInserted")) {
            insertedCallback = PritanexPlugin.setCallback(insertedCallback, cbc);
            return true;
        }
        if (action.equals("registerCallbackRemoved")) {
            removedCallback = PritanexPlugin.setCallback(removedCallback, cbc);
            return true;
        }
        if (action.equals("isInserted")) {
            isInserted(cbc);
            return true;
        }
        if (action.equals("startSession")) {
            startSession(cbc, args);
            return true;
        }
        if (action.equals("exchangeAPDU")) {
            exchangeAPDU(cbc, args);
            return true;
        }
        return false;
    }

    /** PRIVATE **/
    private final PritanexSmartcardListener smartcardListener = new PritanexSmartcardListener() {

        @Override
        public void smartcardInsertedEvent() {
            // Reading the field once into a local keeps the check and the send on the same
            // context.
            CallbackContext callback = insertedCallback;
            if (callback != null) {
                PluginResult result = new PritanexPluginResult(PluginResult.Status.OK, true);
                callback.sendPluginResult(result);
            }
        }

        @Override
        public void smartcardRemovedEvent() {
            CallbackContext callback = removedCallback;
            if (callback != null) {
                PluginResult result = new PritanexPluginResult(PluginResult.Status.OK, true);
                callback.sendPluginResult(result);
            }
        }

    };
    
    private void isSupported(final CallbackContext cbc) {
        Thread t = new Thread() {
            @Override
            public void run() {
                boolean supported = com.pritanex.PritanexSmartcard.getInstance().isSmartcardSupported();
                cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, supported));
            }
        };
        t.start();
    }

    private void isInserted(final CallbackContext cbc) {
        Thread t = new Thread() {
            @Override
            public void run() {
        		try {
        	        // Any exception from the insertion query becomes an error reply carrying its
        	        // toString text, instead of ending the thread with no answer.
        	        boolean inserted = com.pritanex.PritanexSmartcard.getInstance().isSmartcardInserted();
        	        cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK,inserted));
        		} catch (Exception e) {
        			cbc.error("Error: " + e.toString());
        		}
            }
        };
        t.start();
    }

    private void startSession(final CallbackContext cbc, final JSONObject args) {
        Thread t = new Thread() {
            @Override
            public void run() {
        		try {
        		    // "inter" defaults to 0. A value outside 0..1 throws before any hardware call
        		    // and is answered through the catch. For example, inter=2 yields "Error:
        		    // java.lang.IllegalArgumentException: interface must be 0 or 1".
        		    int sessionIdx = args.optInt("inter", 0);
                    if (sessionIdx > 1 || sessionIdx < 0)
                        throw new IllegalArgumentException("interface must be 0 or 1");
                   
                    // Index 0 maps to PRIMARY_SLOT and index 1 to PRIMARY_SAM, the same mapping
                    // that activeSessions uses.
                    com.pritanex.PritanexSmartcard.InterfaceID iid = com.pritanex.PritanexSmartcard.InterfaceID.PRIMARY_SLOT;
                    if (sessionIdx == 1) {
                        iid = com.pritanex.PritanexSmartcard.InterfaceID.PRIMARY_SAM;
                    }
        		    PritanexSmartcardSession session = com.pritanex.PritanexSmartcard.getInstance().startSession_v3(iid);
        	        // The session is stored before its ATR is read, so later exchangeAPDU calls
        	        // with the same index use it.
        	        activeSessions[sessionIdx] = session;
        	        JSONArray atr = PritanexJSONUtil.byteArrayToJsonArray(session.getATR());
        	        // The success reply is the card's ATR as a JSON array of bytes.
        	        cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, atr));
        		} catch (Throwable e) {
        			cbc.error("Error: " + e.toString());
        		}
            }
        };
        t.start();
    }

    private void exchangeAPDU(final CallbackContext cbc, final JSONObject args) {
        Thread t = new Thread() {
            @Override
            public void run() {
        		try {
        		    // Applies the same 0..1 range check as startSession, so the index always falls
        		    // inside activeSessions.
        		    int sessionIdx = args.optInt("inter", 0);
                    if (sessionIdx > 1 || sessionIdx < 0)
                        throw new IllegalArgumentException("interface must be 0 or 1");
        		    PritanexSmartcardSession session = activeSessions[sessionIdx];
        		    // getJSONArray throws when "commandAPDU" is missing or is not an array, and
        		    // that failure reaches the caller as an error reply.
        		    byte[] commandAPDUBytes = PritanexJSONUtil.jsonArrayToByteArray(args.getJSONArray("commandAPDU"));
        		    PritanexAPDU commandAPDU = PritanexAPDU.fromStream(commandAPDUBytes);
                    PritanexAPDU responseAPDU = com.pritanex.PritanexSmartcard.getInstance().exchangeAPDU(session, commandAPDU);
                    // The reply holds the whole response APDU from getAPDU as a JSON byte array.
                    JSONArray response = PritanexJSONUtil.byteArrayToJsonArray(responseAPDU.getAPDU());
                    cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, response));
        		} catch (Throwable e) {
        			cbc.error("Error: " + e.toString());
        		}
            }
        };
        t.start();
    }
    
    private void clearCallbacks() {
        // Only the two event contexts are reset. Sessions stored in activeSessions stay in place.
        insertedCallback = PritanexPlugin.clearCallback(insertedCallback);
        removedCallback = PritanexPlugin.clearCallback(removedCallback);
    }
}
