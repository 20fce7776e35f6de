/*
 * Turns an image that JavaScript sends as a byte array into a PNG data URI. convertJpegToBase64
 * decodes from "offset" onward, first with Android's BitmapFactory. If that gives no bitmap, it
 * passes the bytes through com.pritanex decodeJpeg2k and decodes the result. A decoded bitmap is
 * re-encoded as PNG, Base64-encoded, and prefixed with "data:image/png;base64,". No state is kept,
 * so the resume and pause hooks are empty.
 */
package com.pritanex.cordova;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.pritanex.PritanexNoExclusiveAccessException;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for some Pritanex utility functions.
 *
 */
public class PritanexUtil implements PritanexCordovaInterface {

    /** singleton */
    private static PritanexUtil instance;
    /** get the singleton */
    public static PritanexUtil getInstance() { 
        if (instance == null)
            instance = new PritanexUtil();
        return instance;
    }
    /** singleton: constructor is private */
    private PritanexUtil() {}

    /** implementation - nothing to do on resume or pause */
    public void handleOnResume() {}
    public void handleOnPause() {}

    public boolean execute(String action, final JSONObject args, final CallbackContext cbc) {
        if (action.equals("convertJpegToBase64")) {
            convertJpegToBase64(cbc, args);
            return true;
        }
        return false;
    }

    /** PRIVATE **/
    private void convertJpegToBase64(final CallbackContext cbc, final JSONObject args) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    byte[] input = PritanexJSONUtil.jsonArrayToByteArray(args.getJSONArray("image"));
                    // The offset skips leading bytes before the image. For a 1000-byte array with
                    // offset 24, decoding reads 976 bytes starting at index 24.
                    final int offset = args.getInt("offset");
                    // Try normal JPEG first.
                    Bitmap decodedBitmap = BitmapFactory.decodeByteArray(input, offset, input.length - offset);

                    if (decodedBitmap != null) {
                        //convert to png so we can get our base64
                        ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value of 100 does not change the output.
                        decodedBitmap.compress(Bitmap.CompressFormat.PNG, 100, jpegOut);
                        byte[] fromBitmap = jpegOut.toByteArray();
                        // With Base64.DEFAULT, the encoded text contains line breaks, and they
                        // become part of the data URI.
                        String base64 = new String(Base64.encode(fromBitmap, Base64.DEFAULT));
                        String dataURI = "data:image/png;base64," + base64;
                        cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, dataURI));
                        return;
                    }

                    // Try JPEG2000
                    byte[] decoded = com.pritanex.PritanexUtil.decodeJpeg2k(input, offset, input.length - offset);
                    decodedBitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                    if (decodedBitmap != null) {
                        //convert to png so we can get our base64
                        ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
                        decodedBitmap.compress(Bitmap.CompressFormat.PNG, 100, jpegOut);
                        byte[] fromBitmap = jpegOut.toByteArray();
                        String base64 = new String(Base64.encode(fromBitmap, Base64.DEFAULT));
                        String dataURI = "data:image/png;base64," + base64;
                        cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, dataURI));
                        return;
                    }

                    // Fail if both JPEG and JPEG2000 fail.
                    cbc.error("Error: unable to decode image.");
                } catch (JSONException | PritanexNoExclusiveAccessException e) {
                    // A missing or malformed "image" or "offset" field, or the exclusive-access
                    // exception from decodeJpeg2k, becomes an error reply with its toString text.
                    cbc.error("Error: " + e.toString());
                }
            }
        };
        t.start();
    }
}
