/*
 * Runnable whose equality and hash come from its tag, so queued tasks with the same tag count as
 * duplicates; a null tag falls back to identity, making every untagged task distinct.
 */
package yo.lib.skyeraser.loader;

import android.support.annotation.Nullable;

public abstract class TaggedTask implements Runnable {
    private final String tag;

    @Override
    public int hashCode() {
        return tag == null ? super.hashCode() : tag.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (tag == null) return super.equals(o);
        if (!(o instanceof TaggedTask)) {
            return false;
        }
        TaggedTask task = (TaggedTask) o;
        return tag.equals(task.tag);
    }

    public TaggedTask(@Nullable String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "[" + TaggedTask.class.getSimpleName() + " tag: " + tag + "]";
    }
}
