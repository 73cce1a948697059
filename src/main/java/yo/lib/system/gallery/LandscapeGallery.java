/*
 * Shows the landscape archives (.yla files) found in one cache directory as a grid. Tapping a cell
 * returns that landscape to the calling screen as a URI result. A long press starts a multi-select
 * action mode, whose actions are delete, share, and open properties. loadItems reads the first
 * .ywlj descriptor of each archive into a LandscapeInfo and hands the items to
 * LandscapeGalleryAdapter, which owns the selection flags. The myIsSelecting flag, set and cleared
 * by the action-mode callbacks, decides what a tap does. Deletion runs through a loader and
 * sharing and properties through activity results; each path ends by hiding the progress dialog or
 * reloading the grid.
 */
package yo.lib.system.gallery;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

import rs.lib.Log2;
import rs.lib.locale.Localizer;

import yo.lib.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.utils.IoUtils;

public class LandscapeGallery extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Object>,
        AbsListView.MultiChoiceModeListener,
        AdapterView.OnItemClickListener {

    /**
     * URI scheme of the result returned from onItemClick; the URI path is the landscape's url.
     */
    public static final String YOWINDOW_SCHEMA = "yowindow";
    /**
     * Only loader id used; it is restarted for every delete and destroyed in onLoadFinished, so
     * each delete gets a fresh loader built from the current selection.
     */
    private static final int LOADER_DELETE = 1;
    /**
     * Request codes that onActivityResult matches to decide between hiding the progress dialog and
     * reloading the grid.
     */
    private static final int RC_SHARE_FILES = 10;
    private static final int RC_LANDSCAPE_PROPERTIES = 12;

    private LandscapeGalleryAdapter myAdapter;
    private GridView myGridview;
    private ActionMode myActionMode;
    private ProgressDialog myProgressDialog;
    /**
     * True only between onCreateActionMode and onDestroyActionMode; while true, a tap toggles
     * selection instead of returning a landscape.
     */
    private boolean myIsSelecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(Localizer.get("Landscapes"));
        getSupportActionBar().setElevation(0); // don't show shadow


        setContentView(R.layout.image_gallery);
        myGridview = findViewById(R.id.image_gridview);

        // The column width also serves as the thumbnail side, so the adapter's square placeholder
        // matches the cell width.
        int columnWidth = getResources().getDimensionPixelSize(R.dimen.landscape_gallery_item_width);
        myGridview.setColumnWidth(columnWidth);
        LandscapeGalleryItem[] items = loadItems();

        myGridview.setEmptyView(findViewById(R.id.emptyResults));
        myAdapter = new LandscapeGalleryAdapter(this, items, columnWidth);
        myGridview.setAdapter(myAdapter);
        myGridview.setOnItemClickListener(this);

        // In modal multi-choice mode a long press starts the action mode, which calls
        // onCreateActionMode through the listener set below.
        myGridview.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        myGridview.setMultiChoiceModeListener(this);
    }

    private LandscapeGalleryItem[] loadItems() {
        PhotoIO photoIO = new PhotoIO(this);
        List<LandscapeGalleryItem> items = new LinkedList<LandscapeGalleryItem>();
        // Only one directory is scanned, and its items are marked writable (isReadOnly false).
        List<LandscapeGalleryItem> drawnLandscapes = loadItems(new File(photoIO.getCacheDirPath(1)), false);
        items.addAll(drawnLandscapes);
        return items.toArray(new LandscapeGalleryItem[items.size()]);
    }

    private List<LandscapeGalleryItem> loadItems(File dir, boolean isReadOnly) {
        List<LandscapeGalleryItem> ret = new LinkedList<LandscapeGalleryItem>();
        List<File> badFiles = new LinkedList<File>();
        // listFiles gives null when the path is not a readable directory; returning early then
        // also skips the deletion pass.
        File[] files = dir.listFiles();
        if (files == null)
            return Collections.emptyList();

        for (File file : files) {
            ZipInputStream is = null;
            ZipEntry zipEntry = null;
            try {
                // The continue still runs the outer finally, where is is still null for skipped
                // files.
                if (!file.getName().endsWith(".yla")) {
                    continue;
                }
                is = new ZipInputStream(new FileInputStream(file));
                while ((zipEntry = is.getNextEntry()) != null) {
                    try {
                        if (!zipEntry.getName().endsWith(".ywlj"))
                            continue;
                        // The zip stream is positioned at the start of this entry, so loadJson
                        // reads only the descriptor's bytes.
                        LandscapeInfo info = LandscapeInfo.loadJson(file.getAbsolutePath(), is);
                        ret.add(new LandscapeGalleryItem(info, isReadOnly));
                    } catch (LandscapeInfo.LandscapeFormatException e) {
                        // Only a format error queues the archive for deletion; I/O and JSON errors
                        // are just logged and the file stays on disk without a grid item.
                        Toast.makeText(this, "File " + file + " has bad format, it will be deleted because of this.", Toast.LENGTH_LONG).show();
                        badFiles.add(file);
                    } catch (IOException e) {
                        Log2.error(e);
                    } catch (JSONException e) {
                        Log2.error(e);
                    } finally {
                        is.closeEntry();
                    }
                    // only the first landscape descriptor of the archive is read
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeSilently(is);
            }
        }

        // Deletion waits until every archive stream has been closed. A file that cannot be deleted
        // is only logged, and it is already absent from the returned list.
        for (File badFile : badFiles) {
            boolean deleted = badFile.delete();
            if (!deleted) {
                String name = getClass().getCanonicalName();
                Log.wtf(name, "Can't delete file: " + badFile);
            } else {
                Log.d(getClass().getCanonicalName(), "Deleted malformed file: " + badFile);
            }
        }

        return ret;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the adapter flag for this position using its current value, so a second tap on
        // the same cell deselects it.
        if (myIsSelecting) {
            myAdapter.setSelectedPosition(position, !myAdapter.isSelected(position));
        } else {
            Intent intent = new Intent();
            LandscapeInfo info = myAdapter.getItem(position).getLandscapeInfo();
            String url = info.getUrl();
            // For a url such as /a/b.yla this builds yowindow:/a/b.yla; no authority is set.
            Uri uri = new Uri.Builder().scheme(YOWINDOW_SCHEMA).path(url).build();
            intent.setData(uri);
            // The info goes into the shared LandscapeInfoCollection before finishing, so the
            // receiver of the result can find it by url.
            LandscapeInfoCollection.geti().put(info);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        myAdapter.setSelectedPosition(position, checked);
        myAdapter.notifyDataSetChanged();

        // invalidate re-runs onPrepareActionMode, so the properties item follows the selection
        // count.
        if (myAdapter.getSelectedCount() > 0 && myActionMode != null) {
            myActionMode.invalidate();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        myIsSelecting = true;
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.gallery_action_menu, menu);
        myActionMode = mode;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The third item of gallery_action_menu is visible only when exactly one item is selected,
        // because openLandscapeProperties reads just the first selected item.
        MenuItem item = menu.getItem(2);
        if (myAdapter.getSelectedCount() == 1) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }

        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Each action reads the selection before mode.finish, because finishing triggers
        // onDestroyActionMode and that clears it. For delete, restartLoader calls onCreateLoader
        // right away, so the loader captures the selection first.
        if (item.getItemId() == R.id.action_delete) {
            deleteSelectedItems();
            mode.finish();
        } else if (item.getItemId() == R.id.action_share) {
            shareSelectedItems();
            mode.finish();
        } else if (item.getItemId() == R.id.action_props) {
            openLandscapeProperties();
            mode.finish();
        }
        return true;
    }

    private void openLandscapeProperties() {
        SkyEraserActivity.startProperties(this, myAdapter.getSelectedItems().get(0).getLandscapeInfo().getUrl(), RC_LANDSCAPE_PROPERTIES);
    }

    private void shareSelectedItems() {
        // The dialog stays up while the chooser is open and is dismissed in onActivityResult for
        // RC_SHARE_FILES.
        showProgress();

        List<LandscapeGalleryItem> items = myAdapter.getSelectedItems();
        ArrayList<File> files = new ArrayList<File>();
        for (LandscapeGalleryItem item : items) {
            LandscapeInfo info = item.getLandscapeInfo();
            // Each landscape url is treated as a local file path and becomes one attachment.
            File file = new File(info.getUrl());
            files.add(file);
        }

        String sendTitle = Localizer.get("Share");
        String subject = Localizer.get("YoWindow Weather") + " | " + Localizer.get("Landscape");
        String text =
                Localizer.get("YoWindow Weather app required to open the landscape.") + "\n" +
                Localizer.get("Download YoWindow Weather") + " https://download.example/landscape\n";

        // Same message as text, with line breaks and a link in HTML, for targets that read
        // EXTRA_HTML_TEXT.
        String html =
                Localizer.get("YoWindow Weather app required to open the landscape.") + "\n" +
                "<br/>" +
                "<a href=\"https://download.example/landscape\">Download YoWindow Weather</a>" +
                "\n" +
                "<br/>";

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File file : files) {
            // Attachments are sent as file-scheme URIs of the archives themselves.
            Uri uri = Uri.fromFile(file);
            uris.add(uri);
        }

        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        sendIntent.setType("application/yowindow");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        sendIntent.setFlags((sendIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK));
        startActivityForResult(Intent.createChooser(sendIntent, sendTitle), RC_SHARE_FILES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SHARE_FILES) {
            hideProgress();
        } else if (requestCode == RC_LANDSCAPE_PROPERTIES) {
            if (data != null) {
                // The properties screen reports edits through this boolean extra. The grid is
                // re-read only when it is true; a null result, such as after Back, leaves it as it
                // is.
                boolean hasChanges = data.getBooleanExtra("extra_has_changes", false);
                if (hasChanges) {
                    reloadItems();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void deleteSelectedItems() {
        showProgress();
        // restartLoader, not initLoader, so a loader left over under this id is replaced and the
        // new one takes the current selection.
        getSupportLoaderManager().restartLoader(LOADER_DELETE, null, this);
    }

    private void showProgress() {
        // A new non-cancelable dialog is created on each call and overwrites the previous
        // reference; hideProgress dismisses only the latest one.
        myProgressDialog = new ProgressDialog(this);
        myProgressDialog.setCancelable(false);
        myProgressDialog.setMessage(Localizer.get("Please wait..."));
        myProgressDialog.show();
    }

    /**
     * Re-scans the directory from disk, so deleted or edited archives show up in the grid.
     */
    private void reloadItems() {
        LandscapeGalleryItem[] items = loadItems();
        myAdapter.setItems(items);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs after every action and when the user cancels the mode, resetting the selection
        // flags and the tap behaviour.
        myAdapter.clearSelection();
        myIsSelecting = false;
        myAdapter.notifyDataSetChanged();
        myActionMode = null;
    }

    @Override
    protected void onDestroy() {
        // Frees the adapter's cached thumbnail bitmaps before the activity goes away.
        myAdapter.recycle();
        super.onDestroy();
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // The id is not checked because LOADER_DELETE is the only loader this activity starts.
        DeleteLandscapesLoader loader = new DeleteLandscapesLoader(this);
        loader.setItems(myAdapter.getSelectedItems());
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        hideProgress();
        reloadItems();

        // Destroying the finished loader stops its result from being delivered again to this
        // callback.
        getSupportLoaderManager().destroyLoader(loader.getId());
    }

    private void hideProgress() {
        // The null check covers result callbacks that arrive when no dialog is showing.
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
            myProgressDialog = null;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

}
