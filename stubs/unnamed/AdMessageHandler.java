/*
 * Stand-in for the ad service, which is not rebuilt: it serves no ad. A handler of a message from an ad's web view.
 */
package unnamed;

import android.webkit.WebView;

import java.util.HashMap;

public interface AdMessageHandler {
    void handleAdUrl(AdWebViewHost adWebView, HashMap paramMap, WebView view);
}
