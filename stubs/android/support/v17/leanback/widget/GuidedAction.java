// Stand-in for leanback's GuidedAction (not served by any registry): one row of a guided step.
package android.support.v17.leanback.widget;

import android.content.Context;

public class GuidedAction {
    private long myId;
    private CharSequence myTitle;
    private CharSequence myDescription;

    public long getId() {
        return myId;
    }

    public CharSequence getTitle() {
        return myTitle;
    }

    public CharSequence getDescription() {
        return myDescription;
    }

    /** Takes effect on screen when the step next binds its rows (on resume). */
    public void setDescription(CharSequence description) {
        myDescription = description;
    }

    public static class Builder {
        private final GuidedAction myAction = new GuidedAction();

        public Builder(Context context) {
        }

        public Builder id(long id) {
            myAction.myId = id;
            return this;
        }

        public Builder title(CharSequence title) {
            myAction.myTitle = title;
            return this;
        }

        public Builder description(CharSequence description) {
            myAction.myDescription = description;
            return this;
        }

        public GuidedAction build() {
            return myAction;
        }
    }
}
