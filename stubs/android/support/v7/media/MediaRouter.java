// Stand-in for the support media router (mediarouter-v7): it cannot be had here (not served at any version); it offers this device and one Cast display.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes: this device (the default, selected at start) and a Cast display. A callback hears of a
 * route only if the route matches the callback's selector.
 */
public class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static MediaRouter sInstance;

    private final RouteInfo mDefaultRoute = new RouteInfo("This device", null);
    private final List<RouteInfo> mRoutes =
            Arrays.asList(mDefaultRoute, new RouteInfo("Cast display", CastMediaControlIntent.categoryForCast("")));
    private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<>();
    private RouteInfo mSelectedRoute = mDefaultRoute;

    /**
     * The context and calling thread are ignored here; the support library throws on a null
     * context or off the main thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    public List<RouteInfo> getRoutes() {
        return mRoutes;
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        mCallbacks.put(callback, selector);
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    public void selectRoute(RouteInfo route) {
        RouteInfo old = mSelectedRoute;
        if (route == old) {
            return;
        }
        mSelectedRoute = route;
        // Callbacks run at once inside this call, where the library posts them through its
        // main-thread handler.
        for (Map.Entry<Callback, MediaRouteSelector> e : new ArrayList<>(mCallbacks.entrySet())) {
            if (old.matchesSelector(e.getValue())) {
                e.getKey().onRouteUnselected(this, old);
            }
            if (route.matchesSelector(e.getValue())) {
                e.getKey().onRouteSelected(this, route);
            }
        }
    }

    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        private final String mName;
        /** Categories this route serves start with it; null serves none. */
        private final String mCategoryPrefix;
        private final Bundle mExtras = new Bundle();

        RouteInfo(String name, String categoryPrefix) {
            mName = name;
            mCategoryPrefix = categoryPrefix;
            if (categoryPrefix != null) {
                mExtras.putBoolean(CastDevice.class.getName(), true);
            }
        }

        public String getName() {
            return mName;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        /**
         * A null selector gives false here, where the library throws.
         */
        public boolean matchesSelector(MediaRouteSelector selector) {
            if (mCategoryPrefix != null && selector != null) {
                for (String category : selector.mCategories) {
                    if (category.startsWith(mCategoryPrefix)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
