/*
 * Shares a screenshot of the main screen. run() draws the window's decor view into a bitmap,
 * stores it in the media store and starts a chooser with request code 11. onResult() then deletes
 * that stored image; myUri is the state linking the two calls, and dispose() forgets it without
 * deleting.
 */
package yo.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import rs.lib.locale.Localizer;

import yo.lib.model.location.LocationInfo;

/**
 * Shares a picture of the main screen: it is stored in the media store (hence the storage
 * permission first) and offered to the share chooser (request code 11); it is removed again when
 * the chooser returns.
 */
public class ShareController {
    private final MainFragment myFragment;
    private Uri myUri;

    public ShareController(MainFragment fragment) {
        myFragment = fragment;
    }

    public void run() {
        Activity activity = myFragment.getActivity();
        View view = activity.getWindow().getDecorView();
        // Math.max(1, ...) keeps the bitmap at least 1x1, since a view not yet laid out reports a
        // width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        LocationInfo info = myFragment.getLocationInfo();
        String title = Localizer.get("Weather") + (info != null ? " " + info.getName() : "");
        String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, null);
        bitmap.recycle();
        // A null URL from insertImage falls back to a text-only share: the type becomes text/plain
        // and no stream is attached.
        myUri = url == null ? null : Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(myUri != null ? "image/jpeg" : "text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        if (myUri != null) intent.putExtra(Intent.EXTRA_STREAM, myUri);
        myFragment.pushPause();
        myFragment.startActivityForResult(Intent.createChooser(intent, Localizer.get("Share")), 11);
    }

    public void onResult() {
        if (myUri != null) myFragment.getActivity().getContentResolver().delete(myUri, null, null);
        myUri = null;
    }

    public void dispose() {
        myUri = null;
    }
}
