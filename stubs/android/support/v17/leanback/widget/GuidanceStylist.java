// Stand-in for leanback's GuidanceStylist (not served by any registry): holds the guidance of a step.
package android.support.v17.leanback.widget;

import android.graphics.drawable.Drawable;

public class GuidanceStylist {
    public static class Guidance {
        public final String title, description, breadcrumb;
        public final Drawable icon;

        public Guidance(String title, String description, String breadcrumb, Drawable icon) {
            this.title = title;
            this.description = description;
            this.breadcrumb = breadcrumb;
            this.icon = icon;
        }
    }
}
