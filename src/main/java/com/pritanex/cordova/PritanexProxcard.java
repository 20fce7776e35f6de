/*
 * Routes Cordova action strings to the com.pritanex Proxcard singleton and sends its events back
 * to JavaScript. Register actions keep one CallbackContext per event kind in fields of this
 * singleton. The listener reads those fields when the hardware reports a trigger, timeout, stop or
 * scan, and it skips any event whose context is null. The listener is attached in handleOnResume
 * and detached in handleOnPause, so events flow only between those two calls. The trigger and
 * isSupported requests each run on a new thread and answer on the context that came with the
 * request.
 */
package com.pritanex.cordova;

import com.pritanex.PritanexProxcardListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova Plugin Proxcard interface.
 * NOT THREAD SAFE.
 *
 */
public class PritanexProxcard implements PritanexCordovaInterface {
    /** singleton */
    private static PritanexProxcard instance;
    /** get the singleton */
    public static PritanexProxcard getInstance() { 
        // Creates the instance lazily on the first call. The same object, with its stored
        // callbacks, then serves every later call.
        if (instance == null)
            instance = new PritanexProxcard();
        return instance;
    }
    /** singleton: constructor is private */
    private PritanexProxcard() {}

    /** hold the callbacks */
    private CallbackContext triggeredCallback = null;
    private CallbackContext timeoutCallback = null;
    private CallbackContext stoppedCallback = null;
    private CallbackContext scannedCallback = null;

    /** implementation */
    public void handleOnResume() { com.pritanex.PritanexProxcard.getInstance().addEventListener(listener); }
    /**
     * Removal needs the same object that handleOnResume added, which is why listener is a final
     * field rather than being built on each call.
     */
    public void handleOnPause() { com.pritanex.PritanexProxcard.getInstance().removeEventListener(listener); }

    /**
     * Returns true for each recognized action, even where the reply comes later from a worker
     * thread. Any other action string falls through to false.
     */
    public boolean execute(String action, final JSONObject args, final CallbackContext cbc) {
        if (action.equals("isSupported")) {
            isSupported(cbc);
            return true;
        }
        if (action.equals("clearCallbacks")) {
            clearCallbacks();
            return true;
        }
        if (action.equals("registerCallbackTriggered")) {
            // Each register action replaces the stored context for that event via
            // PritanexPlugin.setCallback, so only the latest registration receives events.
            triggeredCallback = PritanexPlugin.setCallback(triggeredCallback, cbc);
            return true;
        }
        if (action.equals("registerCallbackTimeout")) {
            timeoutCallback = PritanexPlugin.setCallback(timeoutCallback, cbc);
            return true;
        }
        if (action.equals("registerCallbackStopped")) {
            stoppedCallback = PritanexPlugin.setCallback(stoppedCallback, cbc);
            return true;
        }
        if (action.equals("registerCallbackScanned")) {
            scannedCallback = PritanexPlugin.setCallback(scannedCallback, cbc);
            return true;
        }
        if (action.equals("trigger")) {
            trigger(cbc, args);
            return true;
        }
        return false;
    }

    /** PRIVATE **/
    private final PritanexProxcardListener listener = new PritanexProxcardListener() {

        @Override
        public void proxcardScanningStopped() {
            // Copying the field into a local makes the null check and the send use the same
            // context, even if clearCallbacks replaces the field in between.
            CallbackContext callback = stoppedCallback;
            if (callback != null) {
                PluginResult result = new PritanexPluginResult(PluginResult.Status.OK, true);
                callback.sendPluginResult(result);
            }
        }

        @Override
        public void proxcardScannedEvent(byte[] uid, int type) {
            CallbackContext callback = scannedCallback;
            if (callback != null) {
                JSONObject resultObj = new JSONObject();
                try {
                    // The UID bytes go out as a JSON array. The card type is sent twice: as the
                    // name from TYPE.getString and as the raw int.
                    resultObj.put("data", PritanexJSONUtil.byteArrayToJsonArray(uid));
                    resultObj.put("type", com.pritanex.PritanexProxcard.TYPE.getString(type));
                    resultObj.put("typeInt", type);
                } catch (JSONException e) {
                    PluginResult result = new PritanexPluginResult(PluginResult.Status.ERROR, true, "Error creating JSON object.");
                    callback.sendPluginResult(result);
                }
                PluginResult result = new PritanexPluginResult(PluginResult.Status.OK, true, resultObj);
                callback.sendPluginResult(result);
            }
        }

        @Override
        public void proxcardScanTriggerEvent() {
            CallbackContext callback = triggeredCallback;
            if (callback != null) {
                PluginResult result = new PritanexPluginResult(PluginResult.Status.OK, true);
                callback.sendPluginResult(result);
            }
        }

        @Override
        public void proxcardScanTimeoutEvent() {
            CallbackContext callback = timeoutCallback;
            if (callback != null) {
                PluginResult result = new PritanexPluginResult(PluginResult.Status.OK, true);
                callback.sendPluginResult(result);
            }
        }
    };

    private void trigger(final CallbackContext cbc, final JSONObject args) {
        Thread t = new Thread() {
            @Override
            public void run() {
                // When "enable" is missing, it defaults to false, so a bare trigger call passes
                // false to the hardware.
                boolean enable = args.optBoolean("enable", false);
                try {
                    com.pritanex.PritanexProxcard.getInstance().trigger(enable);
                } catch (Exception e) {
                    // Any exception from the hardware call becomes an error reply with its
                    // toString text, and the return keeps success from also being sent.
                    cbc.error("Error: " + e.toString());
                    return;
                }
                cbc.success();
            }
        };
        t.start();
    }

    private void isSupported(final CallbackContext cbc) {
        Thread t = new Thread() {
            @Override
            public void run() {
                boolean supported = com.pritanex.PritanexProxcard.getInstance().isProxcardSupported();
                // The boolean travels inside an OK result, so "not supported" still arrives as a
                // success reply holding false.
                cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, supported));
            }
        };
        t.start();
    }
    
    private void clearCallbacks() {
        // Each clearCallback result is stored back, so all four event kinds end in the state
        // clearCallback returns.
        triggeredCallback = PritanexPlugin.clearCallback(triggeredCallback);
        timeoutCallback = PritanexPlugin.clearCallback(timeoutCallback);
        stoppedCallback = PritanexPlugin.clearCallback(stoppedCallback);
        scannedCallback = PritanexPlugin.clearCallback(scannedCallback);
    }
}
