/*
 * Delivers PhotoLoader results on this Handler's thread: message 2 hands the loaded PhotoData to
 * the source and then the listener, message 1 shows a toast, notifies the listener and, when the
 * context is an AppCompatActivity, shows an error dialog. Any other code is ignored.
 */
package yo.lib.skyeraser.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import rs.lib.locale.Localizer;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.ui.dialog.ErrorDialog;

public class ResultHandler extends Handler {
    private Context context;
    private final PhotoSource source;
    private LoadListener listener;

    public ResultHandler(Context context, PhotoSource source, LoadListener listener) {
        this.context = context;
        this.source = source;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 2: // photo loaded
                PhotoData result = (PhotoData) msg.obj;
                // The source is updated first, so it holds the photo by the time the listener
                // runs.
                source.setLoadedPhoto(result);
                listener.onPhotoLoaded(result);
                break;

            case 1: // loading failed
                Toast.makeText(context, Localizer.get("Can't open photo"), Toast.LENGTH_SHORT).show();

                listener.onLoadFailed();

                if (context instanceof AppCompatActivity) {
                    ErrorDialog.show(((AppCompatActivity) context).getSupportFragmentManager());
                }
                break;
        }
    }
}
