/*
 * Receives calls from a WebView's JavaScript through @JavascriptInterface methods and forwards
 * them to an AdListener, tagged with the AdManView and the ad's id from AdData. Most bridge
 * methods post their work to the Handler given at construction, so listener callbacks run on that
 * handler's thread instead of the WebView's JavaScript bridge thread. The reverse direction is
 * javascriptCall, which turns a method name and string arguments into a javascript: URL and loads
 * it into a WebView. Every argument passes through escapeJsString so it stays inside a
 * single-quoted literal.
 */
package com.ellevio.common.webview;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ellevio.common.MZUtils;
import com.ellevio.common.MzLog;
import com.ellevio.man.AdListener;
import com.ellevio.man.AdResponseCode;
import com.ellevio.man.data.AdData;
import com.ellevio.man.view.AdManView;

public class BridgeCall {

     private Context context = null;
     private AdListener adListener = null;
     private AdManView view = null;
     private AdData adData;

     /**
      * WebView that receives the foreground reply from adForegroundCheck; the other bridge methods
      * do not use it.
      */
     private WebView webviewArea;

     /**
      * instance 생성
      * @param context
      * @param adListener
      * @param view
      */
     public BridgeCall(Context context, Handler handler, AdData adData, AdManView view, WebView webviewArea, AdListener adListener) {
         super();
         this.context = context;
         this.adListener = adListener;
         this.view = view;
         this.adData = adData;
         this.handler = handler;
         this.webviewArea = webviewArea;
     }

     /**
      * Thread target for the callbacks the bridge methods post; it is set once in the constructor
      * and must be non-null before any JavaScript call arrives.
      */
     private Handler handler;

     // brige 설정
     @JavascriptInterface
     public void adLog(final String type, final String status, final String jsonDataString) {
         // Only the JSON text is logged; type and status are not used.
         handler.post(new Runnable() {

             @Override
             public void run() {
                 MzLog.javascriptLog(jsonDataString);
             }
         });
     }

     @JavascriptInterface
     public void adForegroundCheck(final String type, final String status, final String jsonDataString) {
         // The app state is checked right away on the calling bridge thread; only the foreground
         // reply is posted, while the background case calls the listener directly with the
         // APP_LIFECYCLE_BACK type and status and the page's own JSON.
         final boolean isBack = MZUtils.isAppIsInBackground(context);
         MzLog.d("bridge adForegroundCheck : type "+type + " status "+ status + " jsonDataString : "+ jsonDataString );
         if (isBack == false){
             MzLog.d("bridge adForegroundCheck : foreground ");
                 handler.post(new Runnable() {
                     @Override
                     public void run() {
                         // A fresh Handler made inside this runnable is bound to the same thread,
                         // so the load is posted again there, and the page receives
                         // bridgeCallForegroundReturn('bridgeCallForegroundReturn').
                         javascriptCall(new Handler(), webviewArea, "bridgeCallForegroundReturn", "bridgeCallForegroundReturn");
                     }
                 });
         }else{
             MzLog.d("bridge adForegroundCheck : background ");
             adListener.onAdEvent(view, adData.getId(), AdResponseCode.Type.APP_LIFECYCLE_BACK, AdResponseCode.Status.APP_LIFECYCLE_BACK, jsonDataString);
         }
     }

     @JavascriptInterface
     public void adEvent(final String type, final String status, final String jsonDataString) {
         handler.post(new Runnable() {
             @Override
             public void run() {
                 MzLog.d("bridge onAdEvent : type "+type + " status "+ status + " jsonDataString : "+ jsonDataString );
                 adListener.onAdEvent(view, adData.getId(), type, status, jsonDataString);
             }
         });
     }

     @JavascriptInterface
     public void adMraid(final String type, final String status, final String jsonDataString) {
         // Uses the same onAdEvent callback as adEvent, so a listener can tell the two apart only
         // by type and status.
         handler.post(new Runnable() {
             @Override
             public void run() {
                 MzLog.d("bridge onAdMraid : type "+type + " status "+ status + " jsonDataString : "+ jsonDataString );
                 adListener.onAdEvent(view, adData.getId(), type, status, jsonDataString);
             }
         });
     }

     @JavascriptInterface
     public void adSuccuss(final String type, final String status, final String jsonDataString) {
         handler.post(new Runnable() {
             @Override
             public void run() {
                 MzLog.d("bridge adSuccuss : type "+type + " status "+ status + " jsonDataString : "+ jsonDataString );
                 adListener.onAdSuccessCode(view, adData.getId(), type, status, jsonDataString);
             }
         });
     }

     @JavascriptInterface
     public void adFail(final String type, final String status, final String jsonDataString) {
         handler.post(new Runnable() {
             @Override
             public void run() {
                 MzLog.d("bridge adFail : "+status);
                 adListener.onAdFailCode(view, adData.getId(), type, status, jsonDataString);
             }
         });
     }

     @JavascriptInterface
     public void javascriptCall(Handler handler, final WebView webView, final String method, final String... arg) {
         // The call text depends on the argument count: none gives method(), one gives
         // method('a'), and for x, y, z the loop writes the first with the opening, the middle
         // with separators and the last with the close, giving method('x', 'y', 'z').
         int len = arg.length;
         final StringBuilder builder = new StringBuilder("javascript:");
         if (len == 0) {
             builder.append(method + "()");
         } else if (len == 1) {
             builder.append(method + "('" + escapeJsString(arg[0]) + "')");
         } else {
             for (int i = 0; i < len; i++) {
                 if (i == 0) {
                     builder.append(method + "('" + escapeJsString(arg[i]) + "', '");
                 } else if (i == len - 1) {
                     builder.append(escapeJsString(arg[i]) + "')");
                 } else {
                     builder.append(escapeJsString(arg[i]) + "', '");
                 }
             }
         }

         // Nothing is posted for a null WebView; the load runs on the handler passed in, not the
         // field, and any exception from loadUrl is logged instead of thrown.
         if(webView != null) {
             handler.post(new Runnable() {

                 @Override
                 public void run() {
                     try {
                         if (!"".equals(builder.toString())) {
                             MzLog.d("bridge javascriptCall : " + builder.toString());
                             if(webView != null)
                                webView.loadUrl(builder.toString());
                         }
                     } catch (Exception e) {
                         MzLog.e("bridge javascriptCall : " + Log.getStackTraceString(e));
                     }
                 }
             });
         }
     }

     /**
      * Escapes one argument for a single-quoted JavaScript literal inside a javascript: URL; a
      * null argument becomes the text null through String.valueOf.
      */
     private static String escapeJsString(String value) {
         String s = String.valueOf(value);
         StringBuilder out = new StringBuilder(s.length());
         for (int i = 0; i < s.length(); i++) {
             char c = s.charAt(i);
             switch (c) {
                 case '\\': out.append("\\\\"); break;
                 case '\'': out.append("\\'"); break;
                 case '"': out.append("\\\""); break;
                 case '\n': out.append("\\n"); break;
                 case '\r': out.append("\\r"); break;
                 // Percent and angle brackets become hex escapes so they never appear literally in
                 // the URL; U+2028 and U+2029 are escaped because they can end a line inside a
                 // JavaScript string.
                 case '%': out.append("\\x25"); break;
                 case '<': out.append("\\x3c"); break;
                 case '>': out.append("\\x3e"); break;
                 case '\u2028': out.append("\\u2028"); break;
                 case '\u2029': out.append("\\u2029"); break;
                 default:
                     if (c < 0x20) {
                         out.append(String.format("\\u%04x", (int) c));
                     } else {
                         out.append(c);
                     }
             }
         }
         return out.toString();
     }

}
