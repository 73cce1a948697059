/*
 * Shared base for the sky eraser screens. It binds to the host activity, which supplies the photo
 * (PhotoSource), navigation, boolean settings and step selection. It gives subclasses progress UI,
 * fading in-fragment notices, a discard prompt and a landscape save guarded by the storage
 * permission. When the view is created, it either starts an asynchronous load through PhotoLoader,
 * whose results come back through a ResultHandler to onPhotoLoaded or onLoadFailed, or it passes
 * on the photo the host already holds. Saving goes through the host's editor with this fragment as
 * the done callback, so onDone ends in onLandscapeUpdated.
 */
package yo.lib.skyeraser.ui.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import rs.lib.locale.Localizer;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.loader.LoadListener;
import yo.lib.skyeraser.loader.PhotoLoader;
import yo.lib.skyeraser.loader.PhotoSource;
import yo.lib.skyeraser.loader.ResultHandler;
import yo.lib.skyeraser.ui.view.ProgressView;
import yo.lib.skyeraser.ui.view.TransientNotification;
import yo.lib.skyeraser.util.Logger;

public abstract class BaseFragment extends Fragment implements FragmentManager.OnBackStackChangedListener, LoadListener, PhotoIO.OnDoneCallback {

	public static boolean sPending;
	private static final String TAG = BaseFragment.class.getCanonicalName();
	private MenuActionListener actionListener;
	private boolean saveOnExit;
	private boolean finishOnExit;
	private ProgressDialog progressDialog;
	/**
	 * Shared by both buttons of the discard dialog; it reaches back into this fragment to pop the
	 * back stack.
	 */
	private DialogButtonListener dialogListener = new DialogButtonListener(this);
	private boolean hasChanges;
	/**
	 * Simple class name of the concrete subclass, used as the log tag so entries show which screen
	 * wrote them.
	 */
	protected String tag = getClass().getSimpleName();
	private ProgressView progressView;
	/**
	 * Receives loader results; it is built in onViewCreated and must exist before
	 * startPhotoLoading hands it to PhotoLoader.
	 */
	private Handler resultHandler;
	/**
	 * Notice currently shown or fading in; it is null once hideToast has started fading it out.
	 */
	private View toastView;
	/**
	 * Time the latest notice was shown, used as a token by HideToastTask; hideToast resets it to 0
	 * so that pending timeouts do nothing.
	 */
	private long lastToastTime;
	/**
	 * Created in onCreate, so it is bound to the looper of the thread running onCreate; it is null
	 * before then.
	 */
	private Handler handler;
	/**
	 * Holds at most one pending request; a new call to requestPermission replaces it, and the
	 * earlier callback then never runs.
	 */
	private PermissionRequest permissionRequest;

	public interface PermissionCallback {
		void onResult(boolean granted);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before onViewCreated, which may post the photo delivery to it.
		handler = new Handler();

		// Both exit flags stay false when no arguments were set or a key is missing.
		Bundle args = getArguments();
		if (args != null) {
			saveOnExit = args.getBoolean("arg_save_on_exit", false);
			finishOnExit = args.getBoolean("arg_finish_on_exit", false);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement MenuActionListener, or attaching fails with a
			// ClassCastException; the back stack registration made here is undone in onDetach.
			actionListener = (MenuActionListener)activity;
			getFragmentManager().addOnBackStackChangedListener(this);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnAcceptListener");
		}
	}

	@Override
	public void onDetach() {
		getFragmentManager().removeOnBackStackChangedListener(this);
		super.onDetach();
	}

	protected MenuActionListener getActionListener() {
		return actionListener;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.sky_eraser_forward, menu);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sets the action bar title from getTitle every time the fragment starts, not only the
		// first time.
		updateTitle();
	}

	protected void updateTitle() {
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		// Skipped when the fragment is detached or when the host has no support action bar.
		if (activity != null && activity.getSupportActionBar() != null) {
			activity.getSupportActionBar().setTitle(getTitle());
		}
	}

	abstract protected String getTitle();

	protected void showDiscardDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Localizer.get("Warning"));
		builder.setMessage(Localizer.get("Your changes will be lost"));
		builder.setPositiveButton("OK", this.dialogListener);
		builder.setNegativeButton(Localizer.get("Cancel"), this.dialogListener);
		// Not cancelable, so the dialog closes only through one of the two buttons that
		// DialogButtonListener handles.
		builder.setCancelable(false);
		builder.create().show();
	}

	protected void showProgress() {
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		// Only one dialog exists at a time: further calls do nothing until dismissProgress clears
		// the field.
		if (this.progressDialog == null) {
			ProgressDialog dialog = new ProgressDialog(activity);
			this.progressDialog = dialog;

			dialog.setMessage(Localizer.get("Please wait..."));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
		}
	}

	protected boolean isProgressViewVisible() {
		return progressView != null && progressView.getVisibility() == View.VISIBLE;
	}

	protected void showProgressView() {
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
			// Resets the bar and the text on every show, so the view always starts from the plain
			// waiting state.
			ProgressBar progressBar = progressView.findViewById(R.id.progress_bar);
			progressBar.setIndeterminate(true);
			TextView progressText = progressView.findViewById(R.id.progress_text);
			progressText.setText(Localizer.get("Please wait..."));
		}
	}

	protected void hideProgressView() {
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
	}

	/**
	 * Subclasses pass their inflated root. A root without the progress container leaves any
	 * earlier progress view in place, and the show and hide methods do nothing while none has been
	 * found.
	 */
	protected void findProgressView(View view) {
		ProgressView progressView = view.findViewById(R.id.progress_container);
		if (progressView != null) {
			this.progressView = progressView;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		boolean requiresPhotoData = requiresPhotoData();
		Logger.log(tag, "onViewCreated: requiresPhotoData=%b", requiresPhotoData);
		// Created before either branch, because startLoading passes it to PhotoLoader.
		resultHandler = new ResultHandler(getActivity(), getDataHolder(), this);
		if (requiresPhotoData) {
			startLoading();
		} else {
			// Posted rather than called directly, so onPhotoLoaded runs after onViewCreated has
			// returned, including the subclass code that follows its super call.
			handler.post(new Runnable() {
				@Override
				public void run() {
					deliverLoadedPhoto();
				}
			});
		}
	}

	private void deliverLoadedPhoto() {
		// Null when there is no host activity or the host is not a PhotoSource; nothing is
		// delivered then.
		PhotoData data = getPhotoData();
		if (data != null) {
			onPhotoLoaded(data);
		}
	}

	public void startPhotoLoading(Bundle args) {
		// The dialog stays open until onPhotoLoaded or onLoadFailed dismisses it.
		showProgress();
		PhotoLoader.load(getDataHolder(), resultHandler, args);
	}

	public final void startLoading() {
		startPhotoLoading(null);
	}

	/**
	 * True when the host has no photo, the photo is marked invalid, or its preview bitmap is
	 * missing; any of these makes onViewCreated start a fresh load.
	 */
	protected boolean requiresPhotoData() {
		PhotoData data = getPhotoData();
		return data == null || data.isInvalid() || data.previewBitmap == null;
	}

	protected PhotoData getPhotoData() {
		FragmentActivity activity = getActivity();
		if (activity == null || !(activity instanceof PhotoSource)) return null;
		return ((PhotoSource) activity).getSourcePhoto();
	}

	protected void dismissProgress() {
		if (this.progressDialog != null) {
			// cancel also dismisses the dialog; clearing the field lets the next showProgress
			// create a new one.
			this.progressDialog.cancel();
			this.progressDialog = null;
		}
	}

	@Override
	public void onDestroy() {
		// The dialog's window belongs to the activity, so it goes with this fragment.
		dismissProgress();
		super.onDestroy();
	}

	/**
	 * Unlike getPhotoData, this assumes the host is a PhotoSource; it returns null while the
	 * fragment is detached.
	 */
	synchronized public PhotoSource getDataHolder() {
		PhotoSource dataHolder = null;
		Activity activity = getActivity();
		try {
			dataHolder = (PhotoSource)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getName() +
					" must implement SkyEraserDataHolder");
		}
		return dataHolder;
	}

	@Override
	public void onBackStackChanged() {
		// Hidden fragments left on the back stack must not overwrite the title of the one on
		// screen.
		if (!isVisible()) return;
		updateTitle();
	}

	/**
	 * Default for subclasses: returning false leaves the back press unhandled.
	 */
	public boolean handleBack() {
		return false;
	}

	/**
	 * Subclasses that override the two load callbacks should call super, so the progress dialog
	 * opened by startPhotoLoading gets closed.
	 */
	@Override
	public void onPhotoLoaded(PhotoData data) {
		Logger.log(tag, "onPhotoDataLoaded");
		dismissProgress();
	}

	@Override
	public void onLoadFailed() {
		Logger.log(tag, "onPhotoDataLoadFailed");
		dismissProgress();
	}

	public NavigationListener getNavigator() {
		// Null when the host activity does not implement NavigationListener, so callers should
		// check the result.
		return getActivity() instanceof NavigationListener ? (NavigationListener)getActivity() : null;
	}

	public BooleanSettings getParams() {
		return getActivity() instanceof BooleanSettings ? (BooleanSettings)getActivity() : null;
	}

	public boolean getHasChanges() {
		return hasChanges;
	}

	protected void setHasChanges(boolean hasChanges) {
		this.hasChanges = hasChanges;
	}

	/**
	 * Saves the host's source photo as a landscape through the host editor, with this fragment as
	 * the done callback. The host must implement BooleanSettings, since the remove-source choice
	 * comes from its param_remove_source value, which defaults to false.
	 */
	protected void saveLandscape(boolean overwriteConfirmed, boolean defaultRemoveSourceValue) {
		final PhotoData photo = getDataHolder().getSourcePhoto();

		// Without confirmation, an existing cached photo for this source leads to an overwrite
		// prompt instead of a save.
		if (overwriteConfirmed || !getDataHolder().getEditor().hasCachedPhoto(photo, 1)) {
			getDataHolder().getEditor().startSaving(getActivity(), photo,
					getParams().getParam("param_remove_source", false),
					this);
		} else {
			final FragmentActivity activity = getActivity();
			// Nothing happens when the fragment is detached, because the prompt needs an activity.
			if (activity != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(Localizer.get("Landscape"));
				builder.setMessage(Localizer.format("The landscape \"{0}\" already exists. Overwrite it?", new String[]{photo.landscapeInfo.getName()}));
				// Kept in a local because this, inside the listener, refers to the anonymous
				// class.
				final BaseFragment fragment = this;
				builder.setPositiveButton(Localizer.get("Yes"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getDataHolder().getEditor().startSaving(getActivity(), photo,
								getParams().getParam("param_remove_source", false),
								fragment);
					}
				});
				builder.setNegativeButton(Localizer.get("Cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// nothing to do here
					}
				});
				builder.setCancelable(true);
				builder.show();
			}
		}
	}

	protected void saveLandscapeNoRemove(boolean overwriteConfirmed) {
		saveLandscape(overwriteConfirmed, false);
	}

	protected void checkStoragePermissionAndSave(final boolean overwriteConfirmed) {
		requestPermission(new PermissionCallback() {
			@Override
			public void onResult(boolean granted) {
				// A denial opens the rationale dialog, and its Retry button calls this method
				// again, so the cycle repeats until the permission is granted or the user cancels.
				if (!granted) {
					showPermissionRationale(overwriteConfirmed);
				} else {
					saveLandscapeNoRemove(overwriteConfirmed);
				}
			}
		}, Manifest.permission.WRITE_EXTERNAL_STORAGE, 11);
	}

	public void showPermissionRationale(final boolean overwriteConfirmed) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setMessage(Localizer.get("YoWindow requires a permission to store landscape before using it."))
				.setCancelable(true)
				.setTitle(Localizer.get(Localizer.get("New landscape")))
				.setNegativeButton(Localizer.get("Cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				})
				.setPositiveButton(Localizer.get("Retry"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkStoragePermissionAndSave(overwriteConfirmed);
					}
				});
		builder.create().show();
	}


	/**
	 * Handles the dialog from showDiscardDialog. Positive leaves the screen by popping the back
	 * stack and drops the source bitmap; negative only closes the dialog.
	 */
	private class DialogButtonListener implements DialogInterface.OnClickListener {
		private final BaseFragment owner;

		public DialogButtonListener(BaseFragment owner) {
			this.owner = owner;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					FragmentManager fm = owner.getFragmentManager();
					if (fm != null) {
						fm.popBackStack();
						// The bitmap is recycled only when the photo has a source URI; the field
						// is then set to null, so no later code draws the recycled bitmap.
						if (getPhotoData().hasSourceUri() && owner.getDataHolder().getSourcePhoto().bitmap != null) {
							owner.getDataHolder().getSourcePhoto().bitmap.recycle();
							owner.getDataHolder().getSourcePhoto().bitmap = null;
						}
					}
					dialog.dismiss();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					break;

				default:
					Log.d(TAG, "Unsupported dialog button type: " + which);
					break;
			}
		}
	}

	@Override
	public void onDone() {
		onLandscapeUpdated();
	}

	/**
	 * Marks the landscape as updated in the host settings. Overrides must call super, and the host
	 * must implement BooleanSettings.
	 */
	@CallSuper
	protected void onLandscapeUpdated() {
		getParams().setParam("param_landscape_updated", true);
	}

	protected void showToast(ViewGroup container, String message, long duration) {
		showToastWithOptions(container, message, false, duration);
	}

	protected void showToast(ViewGroup container, String message) {
		// A duration of -1 means the notice stays until hideToast is called.
		showToastWithOptions(container, message, false, -1);
	}

	protected void showToastWithOptions(ViewGroup container, String message, final boolean alternate, long duration) {
		Logger.log("SkyEraserBaseFragment", "showToast: message=%s", message);
		// A visible notice is faded out first, so only one is tracked at a time.
		if (this.toastView != null) {
			hideToast();
		}
		final Activity activity = getActivity();
		if (activity != null) {
			TransientNotification notice;
			// An empty container gets a newly inflated notice; otherwise its first child is taken
			// to be the notice and reused.
			if (container.getChildCount() == 0) {
				LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				notice = (TransientNotification)inflater.inflate(R.layout.view_transient_notification, container, false);
				container.addView(notice);
			} else {
				notice = (TransientNotification)container.getChildAt(0);
			}

			TextView messageView = notice.findViewById(R.id.message);
			messageView.setText(message);

			this.toastView = notice;
			final View toast = this.toastView;
			final TransientNotification finalNotice = notice;
			Animation animFadeIn = AnimationUtils.loadAnimation(toast.getContext(), R.anim.fade_in);
			animFadeIn.setDuration(500);
			animFadeIn.setInterpolator(new LinearInterpolator());
			// The style is applied when the fade-in starts, so a reused notice can switch between
			// the default and alternate looks.
			animFadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
					if (alternate) {
						finalNotice.applyAlternateStyle();
					} else {
						finalNotice.applyDefaultStyle();
					}
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					toast.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			toast.startAnimation(animFadeIn);
			this.lastToastTime = System.currentTimeMillis();
			// Zero or negative durations schedule no hide. Example: a notice shown at time 1000
			// with a duration of 3000 hides at 4000, unless a newer notice has changed
			// lastToastTime by then.
			if (duration > 0) {
				handler.postDelayed(new HideToastTask(this.lastToastTime), duration);
			}
		}
	}

	protected void hideToast() {
		Logger.log("SkyEraserBaseFragment", "hideToast");
		lastToastTime = 0;
		if (this.toastView != null) {
			final View toast = this.toastView;
			Animation animFadeOut = AnimationUtils.loadAnimation(toast.getContext(), R.anim.fade_out);
			animFadeOut.setDuration(500);
			animFadeOut.setInterpolator(new LinearInterpolator());
			animFadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					toast.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			toast.startAnimation(animFadeOut);
			// Cleared at once while the fade-out still runs, so a new notice can start straight
			// away.
			this.toastView = null;
		}
	}

	/**
	 * Auto-hide for one notice: it acts only if that notice is still the latest, judged by
	 * comparing its show time.
	 */
	private class HideToastTask implements Runnable {
		private long scheduledTime;

		private HideToastTask(long time) {
			scheduledTime = time;
		}

		@Override
		public void run() {
			if (lastToastTime == scheduledTime && toastView != null) {
				hideToast();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Results for other request codes, or arriving with no pending request, are ignored.
		if (permissionRequest != null && permissionRequest.requestCode == requestCode) {
			// an interrupted request delivers no results and counts as denied
			boolean result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			permissionRequest.callback.onResult(result);
			permissionRequest = null;
		}
	}

	/**
	 * Answers through the callback at once when the permission is already held; otherwise it asks
	 * the system and waits for onRequestPermissionsResult.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void requestPermission(PermissionCallback callback, String permission, int requestCode) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// permissions are granted at install time before API 23
			callback.onResult(true);
		}
		else if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			callback.onResult(true);
		} else {
			// Stored before asking, so the answer can find its callback.
			permissionRequest = new PermissionRequest(requestCode, callback);
			requestPermissions(new String[] {permission}, requestCode);
		}
	}

	private class PermissionRequest {
		private PermissionCallback callback;
		private int requestCode;

		public PermissionRequest(int requestCode, PermissionCallback callback) {
			this.callback = callback;
			this.requestCode = requestCode;
		}
	}

	public Handler getHandler() {
		return handler;
	}

	protected boolean isSaveOnExit() {
		return saveOnExit;
	}

	protected boolean isFinishOnExit() {
		return finishOnExit;
	}
}
