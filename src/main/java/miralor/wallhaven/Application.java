package miralor.wallhaven;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Starts Fresco for the SimpleDraweeViews and holds the one AdsManager that the screens read.
 */
public class Application extends android.app.Application {

    public AdsManager adsManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        adsManager = new AdsManager();
    }
}
