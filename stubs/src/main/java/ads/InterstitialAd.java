// Stand-in for an ad network's interstitial ad: ad services are not rebuilt here. Loading makes it
// ready and showing uses it up; nothing is fetched or shown.
package ads;

public class InterstitialAd {
    private boolean ready;

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        ready = true;
    }

    public void showAd() {
        ready = false;
    }
}
