/*
 * Edits a landscape's name, description and photo source, and shows a thumbnail of the loaded
 * photo. The fields are filled from the source photo's LandscapeInfo when the view is created, and
 * they are disabled once the loaded PhotoData turns out to be fresh. saveFields copies them back
 * and raises the shared hasChanges flag when a value differs, ignoring case. The menu appears only
 * after onPhotoLoaded picks forward or accept from hasSourceUri. Both menu actions and a back
 * press save through checkStoragePermissionAndSave, and onLandscapeUpdated then finishes, goes
 * back or moves on to step 5.
 */
package yo.lib.skyeraser.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.LibContext;
import rs.lib.locale.Localizer;

import yo.lib.R;
import yo.lib.skyeraser.cv.ThumbnailComposer;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.util.EditTextUtils;
import yo.lib.stage.landscape.LandscapeInfo;

public class LandscapePropertiesFragment extends BaseFragment {
    private TextView nameView;
    private TextView sourceView;
    private TextView descriptionView;
    private SwitchCompat legalSwitch;
    private ImageView thumbView;
    /**
     * -1 until updateMenu runs; while it is not positive, onCreateOptionsMenu adds no items.
     */
    @MenuRes
    private int menuRes = -1;
    /**
     * Set only by handleBack, so that the save it starts ends by leaving this screen rather than
     * moving on to step 5.
     */
    private boolean submitOnExit;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        thumbView = view.findViewById(R.id.thumb_preview);
        nameView = view.findViewById(R.id.landscape_name);
        nameView.setHint(Localizer.get("Landscape name"));

        sourceView = view.findViewById(R.id.source);
        sourceView.setHint(Localizer.get("Photo source"));

        descriptionView = view.findViewById(R.id.description);
        descriptionView.setHint(Localizer.get("Description"));

        legalSwitch = view.findViewById(R.id.landscape_legal_note_switch);
        legalSwitch.setText(Localizer.get("I give my permission to include this landscape inside YoWindow collection"));

        // Filled from the source photo right away, before onPhotoLoaded delivers the loaded data.
        this.fillFields(this.getDataHolder().getSourcePhoto().landscapeInfo);
    }

    @Override
    public void onPhotoLoaded(PhotoData result) {
        super.onPhotoLoaded(result);
        int size = this.getResources().getDimensionPixelSize(R.dimen.preview_thumb_side);
        // The thumbnail is composed as a square with the preview_thumb_side dimension as its side.
        Bitmap thumb = ThumbnailComposer.composeThumbnail(result, size);
        this.thumbView.setImageBitmap(thumb);
        this.updateMenu();
        this.setFieldsEnabled(result);
    }

    private void updateMenu() {
        if (this.getPhotoData() != null) {
            if (this.getPhotoData().hasSourceUri()) {
                this.menuRes = R.menu.sky_eraser_forward;
            } else {
                this.menuRes = R.menu.sky_eraser_accept;
            }

            this.getActivity().invalidateOptionsMenu();
        }
    }

    private void setFieldsEnabled(PhotoData result) {
        // Fresh photo data makes all four inputs read-only; otherwise they stay editable.
        this.nameView.setEnabled(!result.getFresh());
        this.sourceView.setEnabled(!result.getFresh());
        this.descriptionView.setEnabled(!result.getFresh());
        this.legalSwitch.setEnabled(!result.getFresh());
    }

    private void fillFields(LandscapeInfo info) {
        if (!TextUtils.isEmpty(info.getName())) {
            this.nameView.setText(info.getName());
            EditTextUtils.applyFilledState((EditText) this.nameView);
        } else {
            EditTextUtils.applyEmptyState((EditText) this.nameView);
        }

        // An empty description or source leaves the field as the layout defined it.
        if (!TextUtils.isEmpty(info.getDescription())) {
            this.descriptionView.setText(info.getDescription());
        }

        if (!TextUtils.isEmpty(info.getPhotoSource())) {
            this.sourceView.setText(info.getPhotoSource());
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (this.menuRes > 0) {
            inflater.inflate(this.menuRes, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.landscape_properties_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        LandscapeInfo info = this.getDataHolder().getSourcePhoto().landscapeInfo;
        if (id == R.id.forward) {
            if (this.saveFields(info)) {
                // The analytics label records whether the landscape keeps its sky.
                LibContext.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("photo_landscape_made").setLabel(info.wantSky() ? "sky" : "sky skipped").build());
                this.checkStoragePermissionAndSave(false);
            }

            return true;
        }

        if (id == R.id.accept) {
            if (this.saveFields(info)) {
                this.checkStoragePermissionAndSave(true);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onLandscapeUpdated() {
        super.onLandscapeUpdated();
        // The exit path applies only to saves started by handleBack with save-on-exit enabled; a
        // save started from the menu moves on to step 5.
        if (this.isSaveOnExit() && this.submitOnExit) {
            if (this.isFinishOnExit()) {
                this.getNavigator().finish(5);
            } else {
                this.getNavigator().navigateBack(5);
            }
        } else {
            this.getActionListener().onStepSelected(5);
        }
    }

    private boolean saveFields(LandscapeInfo info) {
        // Info without an id saves nothing and returns false.
        if (!TextUtils.isEmpty(info.getId())) {
            String value = this.nameView.getText().toString();
            this.trackChange(info.getName(), value);
            // The name is written even when it is empty; the description and source are written
            // only when it is not, and only then does the method return true.
            info.setName(value);
            if (TextUtils.isEmpty(value)) {
                this.nameView.setError(Localizer.get("Name"));
                this.nameView.requestFocusFromTouch();
            } else {
                // The description and source are trimmed, and a null text becomes "".
                value = this.descriptionView.getText() == null ? "" : this.descriptionView.getText().toString().trim();
                this.trackChange(info.getDescription(), value);
                info.setDescription(value);
                value = this.sourceView.getText() == null ? "" : this.sourceView.getText().toString().trim();
                this.trackChange(info.getPhotoSource(), value);
                info.setPhotoSource(value);
                return true;
            }
        }
        return false;
    }

    private void trackChange(String original, String value) {
        // Once set, the flag stays true; a null original never equals the new value, so it counts
        // as a change, while "Lake" and "lake" do not.
        if (!this.getHasChanges()) {
            this.setHasChanges(!value.equalsIgnoreCase(original));
        }
    }


    @Override
    public boolean handleBack() {
        // Photo data with a source URI, or no photo data at all, uses the default back handling
        // without saving.
        if (this.getPhotoData() == null || this.getPhotoData().hasSourceUri()) {
            return super.handleBack();
        }

        if (this.getPhotoData().getFresh()) {
            return super.handleBack();
        }

        boolean saved = saveFields(this.getDataHolder().getSourcePhoto().landscapeInfo);
        // A save starts only when the input is valid, something changed and save-on-exit is on;
        // onLandscapeUpdated then leaves the screen.
        if (this.isSaveOnExit() && saved && this.getHasChanges()) {
            this.submitOnExit = true;
            this.checkStoragePermissionAndSave(true);
            return true;
        }

        // Invalid input keeps the user on this screen
        return !saved;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    protected String getTitle() {
        return Localizer.get("Properties");
    }
}
