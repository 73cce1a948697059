/*
 * Welcome screen shown for a newly chosen photo, offering to erase its sky. It plays a looping
 * tutorial video on a surface sized to match the before image; creating the surface starts a
 * background thread that prepares the player. The Erase button and the forward menu item select
 * step 8 through the host. The Skip link records an analytics event, fills the photo's landscape
 * info with a name and a horizon, and saves it after the storage permission check with overwriting
 * already confirmed. When saving is done, secondary action 8 goes to the navigator.
 */
package yo.lib.skyeraser.ui.fragment;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;

import rs.lib.LibContext;
import rs.lib.Log2;
import rs.lib.locale.Localizer;
import rs.lib.util.ExceptionUtil;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.stage.landscape.LandscapeInfo;

public class NewPhotoWelcomeFragment extends BaseFragment implements SurfaceHolder.Callback, View.OnClickListener {

	private MediaPlayer player;
	private SurfaceView surfaceView;
	private ImageView beforeImage;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.new_photo_welcome_fragment, container, false);
		beforeImage = view.findViewById(R.id.image_before);
		surfaceView = view.findViewById(R.id.surface_view);
		// The surface callbacks drive playback: the player is prepared only once the surface
		// exists.
		surfaceView.getHolder().addCallback(this);

		Button next = view.findViewById(R.id.next);
		next.setText(Localizer.get("Erase the sky"));
		next.setOnClickListener(this);

		TextView link = view.findViewById(R.id.link);
		SpannableString skipText = new SpannableString(Localizer.get("Skip"));
		// Underlines the whole Skip label so it reads as a link.
		skipText.setSpan(new UnderlineSpan(), 0, skipText.length(), 0);
		link.setText(skipText);
		link.setOnClickListener(this);

		TextView label = view.findViewById(R.id.label_prompt);
		label.setText(Localizer.get("Do you want the sky to reflect the weather?") + " " +
						Localizer.get("Erase the sky - we will replace it with YoWindow Sky"));
		// Needed for the host to call onCreateOptionsMenu at all.
		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sky_eraser_forward, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The forward item is consumed here; other items go to the base handling.
		boolean result = true;
		if (item.getItemId() == R.id.forward) {
			goToEraser();
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected String getTitle() {
		return Localizer.get("New landscape");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.next) {
			goToEraser();
		}
		else if (v.getId() == R.id.link) {
			LibContext.getInstance().tracker.send(new HitBuilders.EventBuilder()
							.setCategory("sky_eraser")
							.setAction("photo_landscape_made")
							.setLabel("sky skipped")
							.build());

			// The landscape info must be filled in before saving; true skips the overwrite prompt
			// in saveLandscape.
			createLandscape(getPhotoData());
			checkStoragePermissionAndSave(true);
		}
	}

	private void goToEraser() {
		getActionListener().onStepSelected(8);
	}

	@Override
	protected void onLandscapeUpdated() {
		super.onLandscapeUpdated();
		// Once a save started by Skip finishes, step 8 is passed on to the navigator, if the host
		// has one, as a secondary action.
		if (super.getNavigator() != null) {
			super.getNavigator().onSecondaryAction(8);
		}
	}

	private void createLandscape(PhotoData source) {
		// Changes the host's photo in place, so the later save picks up the name, the horizon and
		// the sky flag.
		LandscapeInfo info = source.landscapeInfo;
		Uri sourceUri = source.sourcePhotoUri;
		// Example: a last segment of IMG_01.JPEG becomes img_01.jpg, and the name below becomes
		// img_01.
		String filename = sourceUri.getLastPathSegment().toLowerCase().replace("jpeg", "jpg");
		String name = "landscape";
		if ("content".equalsIgnoreCase(sourceUri.getScheme())) {
			name = PhotoIO.queryTitle(getActivity(), sourceUri, name);
		}
		// A .jpg or .png file name wins over both the content title and the default; any other
		// name keeps the earlier choice.
		if (filename.endsWith(".jpg") || filename.endsWith(".png")) {
			name = filename.substring(0, filename.length() - 4);
		}

		// A level of -1 is replaced by the preview's middle row scaled to the full image. With
		// integer division, a height of 601 and a sample size of 4 give 601 / 2 = 300, times 4 =
		// 1200.
		if (info.getHorizonLevel() == -1) {
			info.setHorizonLevel(source.previewBitmap.getHeight() / 2 * source.sampleSize);
		}

		// The chosen name goes through PhotoIO to get a unique file name before it is stored.
		info.setName(new PhotoIO(getActivity()).getUniqueFileName(name, 1));
		info.setWantSky(false);
	}

	private void preparePlayer() {
		// Runs on the thread started in surfaceCreated; the display is the surface set up in
		// onCreateView.
		player = new MediaPlayer();
		player.setDisplay(surfaceView.getHolder());
		try {
			AssetFileDescriptor afd = getContext().getAssets().openFd("tutorial/paris_scroll.mp4");
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// Closed once the player has taken the data source; prepare then loads the video
			// synchronously on this thread.
			afd.close();
			player.prepare();
		} catch (IOException e) {
			Log2.error(ExceptionUtil.getStackTrace(e));
			player = null;
			return;
		}
		fitVideoToImage();
	}

	/**
	 * Sizes the surface to the area the before image occupies when fitted and centered in its
	 * view. Example: a 1000x500 drawable in an 800x800 view scales by min(0.8, 1.6) = 0.8, giving
	 * an 800x400 surface.
	 */
	private void fitVideoToImage() {
		Drawable drawable = beforeImage.getDrawable();
		int iw = drawable.getIntrinsicWidth();
		int ih = drawable.getIntrinsicHeight();
		RectF fromRect = new RectF();
		RectF toRect = new RectF();
		fromRect.set(0, 0, iw, ih);
		toRect.set(0, 0, beforeImage.getWidth(), beforeImage.getHeight());

		Matrix matrix = new Matrix();
		matrix.setRectToRect(fromRect, toRect, Matrix.ScaleToFit.CENTER);
		float[] values = new float[9];
		matrix.getValues(values);

		final ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		// MSCALE_X and MSCALE_Y are equal here, because CENTER keeps the aspect ratio.
		lp.height = (int)(ih * values[Matrix.MSCALE_Y]);
		lp.width = (int)(iw * values[Matrix.MSCALE_X]);
		// Refits whenever the image view is laid out again. Each refit replaces this listener with
		// a new one, so only one is registered at a time.
		beforeImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				v.removeOnLayoutChangeListener(this);
				fitVideoToImage();
			}
		});
		// The layout change and the start of playback are posted to the fragment handler; the
		// isPlaying check keeps repeated refits from restarting the video.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				surfaceView.setLayoutParams(lp);
				if (player != null && !player.isPlaying()) {
					player.setLooping(true);
					player.start();
				}
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// prepare blocks, so it runs off the thread that delivers the surface callbacks.
		new Thread(new Runnable() {
			@Override
			public void run() {
				preparePlayer();
			}
		}).start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onStop() {
		if (player != null) {
			try {
				// stop is called only while the video is playing; release follows in either case.
				if (player.isPlaying()) {
					player.stop();
				}
				player.release();
			} catch (Exception e) {
				// release failures are ignored
			}
			// surfaceCreated prepares a new player when the screen shows again.
			player = null;
		}
		super.onStop();
	}
}
