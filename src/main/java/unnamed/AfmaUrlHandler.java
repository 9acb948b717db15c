package unnamed;

import android.webkit.WebView;

import java.util.HashMap;

public final class AfmaUrlHandler implements AdMessageHandler {
  @Override
  public final void handleAdUrl(AdWebViewHost adWebView, HashMap paramMap,
      WebView view) {
    // The url parameter may be absent, so url can be null and is then logged and passed on as
    // null.
    String url = (String) paramMap.get("url");
      com.google.ads.util.b.c("Received ad url: <" +
          "\"url\": \"" + url + "\", " +
          "\"afmaNotifyDt\": \"" + (String) paramMap.get("afma_notify_dt") + "\"" +
          ">");
    // With no listener registered, the url is only logged and otherwise dropped.
    UrlListener urlListener = adWebView.getUrlListener();
    if (urlListener != null)
      urlListener.onUrlReceived(url);
  }
}
