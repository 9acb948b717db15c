/*
 * Stand-in for the ad service, which is not rebuilt: it serves no ad. The listener told of an ad's url.
 */
package unnamed;

public interface UrlListener {
    void onUrlReceived(String url);
}
