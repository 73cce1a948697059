package yo.lib.skyeraser.util;

import android.widget.EditText;

public final class EditTextUtils {
    /**
     * A field holding text gets the cursor after its last character and loses any error.
     */
    public static void applyFilledState(EditText editText) {
        editText.setError(null);
        editText.setSelection(editText.getText().length());
    }

    /**
     * An empty field takes the focus so the user can type into it at once.
     */
    public static void applyEmptyState(EditText editText) {
        editText.requestFocus();
    }
}
