/*
 * Stand-in for the ad service, which is not rebuilt: it serves no ad. What hosts an ad's web view; the ad service hands it in.
 */
package unnamed;

public interface AdWebViewHost {
    UrlListener getUrlListener();
}
