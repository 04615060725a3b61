// Stand-in for the support media router (mediarouter-v7): it cannot be had here (not served at any version); it offers this device and one Cast display.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteSelector {
    final List<String> mCategories;

    MediaRouteSelector(List<String> categories) {
        mCategories = categories;
    }

    public static class Builder {
        private final List<String> mCategories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            mCategories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(mCategories);
        }
    }
}
