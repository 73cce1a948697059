package yo.host.ui.alarm;

import android.net.Uri;

/**
 * The alarm's ringtone choice. DEFAULT_RINGTONE stands for the app's own alarm tune, which the main
 * screen plays itself; any other ringtone uri is played by the alarm klaxon.
 */
public class RingtonePickerActivity {
    public static final Uri DEFAULT_RINGTONE = Uri.parse("app:ringtone/default");
}
