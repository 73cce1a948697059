package yo.lib.skyeraser.ui.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import rs.lib.locale.Localizer;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.loader.PhotoSource;
import yo.lib.skyeraser.ui.fragment.CropFragment;
import yo.lib.skyeraser.ui.fragment.EditLandscapeFragment;
import yo.lib.skyeraser.ui.fragment.LandscapePreviewFragment;
import yo.lib.skyeraser.ui.fragment.LandscapePropertiesFragment;
import yo.lib.skyeraser.ui.fragment.NewPhotoWelcomeFragment;
import yo.lib.skyeraser.ui.fragment.SkyEraserFragment;

/**
 * The "can't open photo" dialog (show), and the sky eraser's screen navigator: each show and open
 * method replaces the activity's fragment container with a screen and puts it on the back stack.
 * New photo flow: showPreview (Crop) -> step 1 showSkySelector (Welcome) -> step 8 showEraser ->
 * step 3 showSaveScreen (Horizon) -> step 2 showMaskEditor (Properties) -> step 5 result. Flags
 * whose meaning the screens never read are named "unused".
 */
public class ErrorDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(Localizer.get("Error"))
                .setMessage(Localizer.get("Can't open photo"))
                .setPositiveButton("OK", null)
                .create();
    }

    public static void show(FragmentManager fm) {
        new ErrorDialog().show(fm, "error_dialog");
    }

    /** Step 1: the welcome screen asks whether the sky should follow the weather. */
    public static void showSkySelector(FragmentManager fm, boolean saveOnExit) {
        replace(fm, new NewPhotoWelcomeFragment(), args(saveOnExit, false));
    }

    /** Step 2: properties, the last screen before the result. */
    public static void showMaskEditor(FragmentManager fm, boolean saveOnExit) {
        showProperties(fm, saveOnExit, false);
    }

    /** Step 3: horizon level. */
    public static void showSaveScreen(FragmentManager fm, boolean saveOnExit) {
        showHorizon(fm, saveOnExit);
    }

    public static void showEraser(FragmentManager fm, boolean saveOnExit, boolean finishOnExit) {
        replace(fm, new SkyEraserFragment(), args(saveOnExit, finishOnExit));
    }

    public static void openEraser(FragmentManager fm, boolean saveOnExit, boolean finishOnExit, boolean unused) {
        showEraser(fm, saveOnExit, finishOnExit);
    }

    public static void showSkyEditor(FragmentManager fm, boolean saveOnExit, boolean finishOnExit, boolean unused) {
        showEraser(fm, saveOnExit, finishOnExit);
    }

    /** The first screen of a new photo: pan and crop. */
    public static void showPreview(FragmentManager fm, boolean finishOnExit, boolean unused, boolean saveOnExit) {
        replace(fm, new CropFragment(), args(saveOnExit, finishOnExit));
    }

    public static void openCrop(FragmentManager fm, boolean finishOnExit, boolean unused, boolean saveOnExit) {
        showPreview(fm, finishOnExit, unused, saveOnExit);
    }

    public static void showCrop(FragmentManager fm, boolean finishOnExit, boolean unused, boolean saveOnExit, boolean unused2) {
        showPreview(fm, finishOnExit, unused, saveOnExit);
    }

    /** A landscape without sky: pan and crop. */
    public static void showLandscapeEditor(FragmentManager fm, boolean finishOnExit, boolean unused, boolean saveOnExit, boolean unused2) {
        showPreview(fm, finishOnExit, unused, saveOnExit);
    }

    public static void showActionChooser(FragmentManager fm, boolean saveOnExit, boolean finishOnExit) {
        replace(fm, new EditLandscapeFragment(), args(saveOnExit, finishOnExit));
    }

    public static void showProperties(FragmentManager fm, boolean saveOnExit, boolean finishOnExit) {
        replace(fm, new LandscapePropertiesFragment(), args(saveOnExit, finishOnExit));
    }

    public static void openProperties(FragmentManager fm, boolean saveOnExit, boolean finishOnExit) {
        showProperties(fm, saveOnExit, finishOnExit);
    }

    public static void showProperties(FragmentManager fm, boolean saveOnExit) {
        showProperties(fm, saveOnExit, false);
    }

    public static void showHorizon(FragmentManager fm, boolean saveOnExit) {
        Bundle args = args(saveOnExit, false);
        args.putInt("preview_mode", 2);
        replace(fm, new LandscapePreviewFragment(), args);
    }

    public static void openHorizon(FragmentManager fm, boolean saveOnExit) {
        showHorizon(fm, saveOnExit);
    }

    /** Sky preview over the given photo, shown above the current screen; the horizon comes from the current landscape, scaled to the preview. */
    public static void showPreview(FragmentManager fm, int mode, Bitmap photo) {
        Bundle args = new Bundle();
        args.putInt("preview_mode", mode);
        Fragment current = fm.findFragmentById(R.id.sky_eraser_container);
        PhotoData data = current != null && current.getActivity() instanceof PhotoSource ? ((PhotoSource) current.getActivity()).getSourcePhoto() : null;
        if (data != null && data.landscapeInfo != null && data.landscapeInfo.isHorizonLevelSet() && data.sampleSize > 0) {
            args.putInt("horizonLevel", data.landscapeInfo.getHorizonLevel() / data.sampleSize);
        }
        LandscapePreviewFragment fragment = new LandscapePreviewFragment();
        fragment.setPhoto(photo);
        fragment.setArguments(args);
        // Added over the eraser, which keeps its uncommitted strokes until back returns to it.
        fm.beginTransaction().add(R.id.sky_eraser_container, fragment).addToBackStack("preview").commit();
    }

    /** Empties the back stack; the activity finishes when it becomes empty. */
    public static void close(FragmentManager fm) {
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private static Bundle args(boolean saveOnExit, boolean finishOnExit) {
        Bundle args = new Bundle();
        args.putBoolean("arg_save_on_exit", saveOnExit);
        args.putBoolean("arg_finish_on_exit", finishOnExit);
        return args;
    }

    private static void replace(FragmentManager fm, Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        fm.beginTransaction()
                .replace(R.id.sky_eraser_container, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }
}
