/*
 * Shows a non-cancelable alert, only when AppSettings.shouldShowUninstallFree allows it, asking
 * the user to remove the free edition package while this one is installed.
 */
package yo.host.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import rs.lib.locale.Localizer;
import yo.host.settings.storage.AppSettings;

public class UninstallDialog {

	public static void show(final Activity activity) {
		if (AppSettings.shouldShowUninstallFree()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String title = Localizer.get("Uninstall \"YoWindow Free\"");
			
			// setCancelable(false) leaves the positive button as the only way to close the alert.
			builder
				.setMessage(Localizer.get("You have both Full and Free editions of YoWindow installed.") + "\n" + Localizer.get("Please, uninstall YoWindow Free, to avoid the confusion."))
				.setCancelable(false)
				.setTitle(title)
				.setPositiveButton(Localizer.get("Uninstall \"YoWindow Free\""), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// ACTION_DELETE with a package Uri opens the system uninstall screen for
						// yo.app.free, after which the activity finishes.
						Intent intentUninstall = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "yo.app.free", null));
						activity.startActivity(intentUninstall);
						activity.finish();
					}
				});
			
			AlertDialog dialog = builder.create();
			dialog.show();						
		}
	}
}
