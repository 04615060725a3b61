// Stand-in for the support media router (mediarouter-v7): it cannot be had here (not served at any version); it offers this device and one Cast display.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu item keeps its own look; tapping it offers this device and the routes matching the
 * selector, and selects the one picked.
 */
public class MediaRouteActionProvider extends ActionProvider {
    private MediaRouteSelector mSelector;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean onPerformDefaultAction() {
        final MediaRouter router = MediaRouter.getInstance(getContext());
        final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route == router.getDefaultRoute() || route.matchesSelector(mSelector)) {
                routes.add(route);
                names.add(route.getName());
            }
        }
        new AlertDialog.Builder(getContext())
                .setTitle("Cast to")
                .setItems(names.toArray(new String[0]), (dialog, which) -> router.selectRoute(routes.get(which)))
                .show();
        return true;
    }
}
