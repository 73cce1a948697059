/*
 * Holds a landscape's metadata: ids, type, paths, sizes, horizon level, sky and portrait ranges,
 * and per-orientation pivot and undisclosed size. It is built from JSON by readJson and loadJson,
 * and written back by writeJson, saveJson and serializeToString. Change-tracking setters call
 * requestDelta, which creates a pending LandscapeInfoDelta and invalidates a DeferredAction. When
 * that action validates, the validate runnable sends the delta out on onChange as a "change" event
 * and clears it. Because the pending delta is reused, several changes between validations arrive
 * as one event.
 */
package yo.lib.stage.landscape;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.Range;
import rs.lib.event.ChangeEvent;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtils;
import rs.lib.util.Options;
import rs.lib.geom.Point;
import rs.lib.geom.Size;
import rs.lib.util.FileUtils;
import rs.lib.util.IdUtils;
import rs.lib.util.ObjectUtils;
import rs.lib.util.DeferredAction;

import yo.lib.AppConstants;

public class LandscapeInfo {
	/**
	 * Holds no dot and is compared with endsWith, so any entry name ending in these letters counts
	 * as the info entry.
	 */
	public static final String JSON_FILE_EXTENTION = "ywlj";
	/**
	 * isEditable requires the url to end with this suffix.
	 */
	public static final String FILE_EXTENTION = "yla";
	public static final String MIME_TYPE = "application/yowindow";
	public static final String PICTURE_ID_PREFIX = "picture.";
	public static final String NATIVE_ID_PREFIX = "com.yowindow.";
	public static final String TYPE_PICTURE = "picture";
	public static final String TYPE_PLUGIN = "plugin";
	public static final String KEY_UNDISCLOSED_SIZE = "undisclosedSize";
	public static final String KEY_WIDTH = "width";
	public static final String KEY_HEIGHT = "height";
	public static final String PHOTO_FILE_NAME = "photo.jpg";
	public static final String MASK_FILE_NAME = "mask.png";
	public static final String THUMBNAIL_FILE_SUFFIX = ".thumbnail";
	private String myId = null;
	private String myType = null;
	private String myName = null;
	private String myUrl = null;
	private String myPhotoPath = null;
	private String myMaskPath = null;
	/**
	 * The value -1 means unset, here and in the size fields below. isHorizonLevelSet tests this
	 * field against -1.
	 */
	private int myHorizonLevel = -1;
	private int myHudConflictLevel = -1;
	private int myWidth = -1;
	private int myHeight = -1;
	private boolean myWantSky = true;
	private Class<Landscape> myClass;
	private Range mySkyLevelRange;
	/**
	 * Pending change set; it is non-null only between a requestDelta call and the next validate
	 * run.
	 */
	private LandscapeInfoDelta myDelta = null;
	public Signal onChange = new Signal();
	private Range myPortraitXRange;
	private Options myOptions = new Options();
	private String myDescription;
	private String myPhotoSource;
	private OrientationInfo myPortraitInfo;
	private OrientationInfo myLandscapeInfo;
	private DeferredAction myValidateAction;
	
	public static class LandscapeFormatException extends RuntimeException {

		public LandscapeFormatException(String message) {
			super(message);
		}
	}
	
	/**
	 * Pivot and undisclosed size for one screen orientation. copy is shallow, so the clone shares
	 * its Point and Size objects with the original.
	 */
	public static class OrientationInfo implements Cloneable {
		private Point myPivot;
		private Size myUndisclosedSize;
		
		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
		
		public OrientationInfo copy() {
			try {
				return (OrientationInfo)clone();
			} catch(CloneNotSupportedException e) {}
			return null; 
		}

		public Point getPivot() {
			return myPivot;
		}

		public void setPivot(Point pivot) {
			this.myPivot = pivot;
		}
		
		@Override
		public String toString() {
			return String.format(Locale.US, "pivotX=%f, pivotY=%f", myPivot.x, myPivot.y);
		}

		public Size getUndisclosedSize() {
			return myUndisclosedSize;
		}

		public void setUndisclosedSize(Size undisclosedSize) {
			this.myUndisclosedSize = undisclosedSize;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof OrientationInfo) {
				OrientationInfo info = (OrientationInfo)obj;
				if (this == obj) return true;
				// Compares field values and dereferences both pivots and both sizes, so both infos
				// need non-null pivot and size.
				return 
					myPivot.x == info.myPivot.x
					&& myPivot.y == info.myPivot.y
					&& myUndisclosedSize.height == info.myUndisclosedSize.height
					&& myUndisclosedSize.width == info.myUndisclosedSize.width;
			}
			return false;
		}
	}
	
	/**
	 * Takes the pending delta and clears it under the instance lock before dispatching. Listeners
	 * therefore run while holding that lock, and a setter called from a listener starts a new
	 * delta.
	 */
	private Runnable validate = new Runnable() {
		
		@Override
		public void run() {
			synchronized (LandscapeInfo.this) {
				if (myDelta == null) return;
				LandscapeInfoDelta delta = myDelta;
				myDelta = null;
				ChangeEvent e = new ChangeEvent("change", delta);
				onChange.dispatch(e);
			}
		}
	};
	
	public LandscapeInfo() {
		myValidateAction = new DeferredAction(validate, "Landscape.validate()");
	}
	
	public void saveJson(File file) throws IOException {
		JSONObject object = new JSONObject();
		writeJson(object);
		JsonUtils.saveToFile(file, object);
	}
	
	public void saveJson(OutputStream os) {
		JSONObject object = new JSONObject();
		writeJson(object);
		JsonUtils.writeToStream(os, object);
	}
	
	/**
	 * Any url stored in the JSON is replaced by the given url.
	 */
	public static LandscapeInfo loadJson(String url, InputStream stream) throws IOException, JSONException {
		JSONObject object = JsonUtils.readFromStream(stream);
		LandscapeInfo landscapeInfo = new LandscapeInfo();
		landscapeInfo.readJson(object);
		landscapeInfo.myUrl = url;
		return landscapeInfo;
	}
	
	/**
	 * The file's path string becomes the url, replacing any url stored in the JSON.
	 */
	public static LandscapeInfo loadJson(File file) throws IOException, JSONException {
		JSONObject json = JsonUtils.readFromFile(file);
		LandscapeInfo landscapeInfo = new LandscapeInfo();
		landscapeInfo.readJson(json);
		landscapeInfo.myUrl = file.toString();
		return landscapeInfo;
	}
	
	public String serializeToString() {
		JSONObject json = new JSONObject();
		writeJson(json);
		return JsonUtils.stringify(json);
	}
	
	/**
	 * Malformed JSON is logged and leaves the object unchanged. A missing id or type still throws
	 * LandscapeFormatException from readJson.
	 */
	public void deserialize(String value) {
		JSONObject json;
		try {
			json = new JSONObject(value);
		} catch (JSONException e) {
			Log2.error(e);
			return;
		}
		readJson(json);
	}
	
	public String getDescription() {
		return myDescription;
	}
	
	public String getPhotoSource() {
		return myPhotoSource;
	}
	
	/**
	 * The string fields and the sky flag are always written, while the portrait range and horizon
	 * level are written only when set. Width, height, the HUD conflict level and the sky level
	 * range are not written, so after a write and read they come back as -1 or null.
	 */
	public synchronized void writeJson(JSONObject target) {
		JsonUtils.putString(target, "id", myId);
		JsonUtils.putString(target, "type", myType);
		JsonUtils.putString(target, "name", myName);
		JsonUtils.putString(target, "url", myUrl);
		JsonUtils.putString(target, "photo", myPhotoPath);
		JsonUtils.putString(target, "mask", myMaskPath);
		JsonUtils.putString(target, "photoSource", myPhotoSource);
		JsonUtils.putString(target, "description", myDescription);
		JsonUtils.putBoolean(target, "wantSky", myWantSky);
		if (myPortraitXRange != null) {
			JSONObject obj = JsonUtils.ensureObject(target, "portraitXRange");
			JsonUtils.putDouble(obj, "min", myPortraitXRange.getMin());
			JsonUtils.putDouble(obj, "max", myPortraitXRange.getMax());
		}
		if (myHorizonLevel != -1) {
			JsonUtils.putInt(target, "horizonLevel", myHorizonLevel);
		}
		writePortraitAndLandscapeJson(target);
	}
	
	/**
	 * A null source is ignored. The id and type are checked before any field is assigned, so a
	 * format error leaves the object as it was. Every other field from the JSON is overwritten,
	 * while myOptions and myClass are left untouched. Description and photo source fall back to
	 * empty strings. The method ends by queuing a change.
	 */
	public synchronized void readJson(JSONObject source) {
		if (source == null) return;
		String id = JsonUtils.getString(source, "id");
		if (id == null) throw new LandscapeFormatException("no_id");
		String type = JsonUtils.getString(source, "type");
		if (type == null) throw new LandscapeFormatException("no_type");
		String name = JsonUtils.getString(source, "name");
		String description = JsonUtils.getString(source, "description");
		if (description == null) description = "";
		myDescription = description;
		String photoSource = JsonUtils.getString(source, "photoSource");
		if (photoSource == null) photoSource = "";
		myPhotoSource = photoSource;
		myName = name;
		myId = id;
		myType = type;
		myWantSky = true;
		// The wantSky key takes precedence; without it, the hasSky key is read, and the default is
		// true.
		if (source.has("wantSky")) myWantSky = JsonUtils.getBoolean(source, "wantSky", true);
		else myWantSky = JsonUtils.getBoolean(source, "hasSky", true);
		myUrl = JsonUtils.getString(source, "url");
		myPhotoPath = JsonUtils.getString(source, "photo");
		myMaskPath = JsonUtils.getString(source, "mask");
		myHorizonLevel = JsonUtils.getInt(source, "horizonLevel", -1);
		myHudConflictLevel = JsonUtils.getInt(source, "hudConflictLevel", -1);
		myWidth = JsonUtils.getInt(source, "width", -1);
		myHeight = JsonUtils.getInt(source, "height", -1);
		mySkyLevelRange = parseRange(JsonUtils.getObject(source, "skyLevelRange"));
		myPortraitXRange = parseRange(JsonUtils.getObject(source, "portraitXRange"));
		parseLandscapeAndPortrait(source);
		requestDelta();
	}
	
	public synchronized String getId() {
		return myId;
	}
	
	public synchronized void setId(String value) {
		if (!ObjectUtils.equal(myId, value)) {
			myId = value;
			requestDelta();
		}
	}
	
	/**
	 * Picture landscapes are identified by their url, and all other types by their id.
	 */
	public synchronized String getLandscapeString() {
		return TYPE_PICTURE.equals(myType) ? myUrl : myId;
	}
	
	public synchronized String getType() {
		return myType;
	}
	
	public synchronized void setType(String value) {
		if (!ObjectUtils.equal(myType, value)) {
			myType = value;
			requestDelta();
		}
	}
	
	public synchronized String getName() {
		return myName;
	}
	
	public synchronized void setName(String value) {
		if (!ObjectUtils.equal(myName, value)) {
			myName = value;
			requestDelta();
		}
	}
	
	public synchronized Class<Landscape> getLandscapeClass() {
		return myClass;
	}
	
	/**
	 * Unlike the other tracked setters, this one queues a change even when the class is unchanged.
	 */
	public synchronized void setLandscapeClass(Class<Landscape> klass) {
		myClass = klass;
		requestDelta();
	}
	
	/**
	 * The sky flag, portrait range, paths, url, description, photo source and orientation-info
	 * setters never call requestDelta, so they raise no change event.
	 */
	public synchronized void setWantSky(boolean value) {
		myWantSky = value;
	}
	
	public synchronized boolean wantSky() {
		return myWantSky;
	}
	
	public synchronized int getWidth() {
		return myWidth;
	}
	
	public synchronized void setWidth(int value) {
		if (myWidth != value) {
			myWidth = value;
			requestDelta();
		}
	}
	
	public synchronized int getHeight() {
		return myHeight;
	}
	
	public synchronized void setHeight(int value) {
		if (myHeight != value) {
			myHeight = value;
			requestDelta();
		}
	}
	
	public synchronized Range getSkyLevelRange() {
		return mySkyLevelRange;
	}
	
	public synchronized void setPortraitXRange(Range range) {
		myPortraitXRange = range;
	}
	
	public synchronized Range getPortraitXRange() {
		return myPortraitXRange;
	}
	
	public synchronized Options getOptions() {
		return myOptions;
	}
	
	public synchronized void setPhotoPath(String path) {
		myPhotoPath = path;
	}
	
	public synchronized void setMaskPath(String maskPath) {
		myMaskPath = maskPath;
	}

	public synchronized void setUrl(String url) {
		myUrl = url;
	}
	
	public synchronized String getUrl() {
		return myUrl;
	}
	
	/**
	 * Always queues a change and flags horizonLevel in the delta, even when the value is
	 * unchanged.
	 */
	public synchronized void setHorizonLevel(int horizonLevel) {
		myHorizonLevel = horizonLevel;
		requestDelta().horizonLevel = true;
	}
	
	public synchronized int getHorizonLevel() {
		return myHorizonLevel;
	}
	
	public synchronized int getHudConflictLevel() {
		return myHudConflictLevel;
	}

    /**
     * Returns null when the object is absent or either bound reads as NaN. Otherwise it returns a
     * Range from min to max as read, without reordering.
     */
    private synchronized Range parseRange(JSONObject jsonTarget) {
        Range range = null;

        if (jsonTarget != null) {
            float min = JsonUtils.getFloat(jsonTarget, "min");
            float max = JsonUtils.getFloat(jsonTarget, "max");
            if (!Float.isNaN(min) && !Float.isNaN(max))
                range = new Range(min, max);
        }

        return range;
    }
    
    /**
     * Asks the deferred action to validate, which is the step that runs the validate runnable and
     * dispatches a pending delta.
     */
    public synchronized void apply() {
    	myValidateAction.validate();
    }
    
    public synchronized boolean isHorizonLevelSet() {
    	return myHorizonLevel != -1;
    }
	
	public synchronized void resetDisplayModeParams() {
		myLandscapeInfo = null;
		myPortraitInfo = null;
	}
	
	public synchronized void setDescription(String description) {
		myDescription = description;
	}
	
	public synchronized void setPhotoSource(String value) {
		myPhotoSource = value;
	}
	
	/**
	 * Reuses the pending delta when one exists, so flags that callers set on the returned delta
	 * accumulate until the next dispatch. Every call invalidates the deferred action.
	 */
	public synchronized LandscapeInfoDelta requestDelta() {
		if (myDelta == null) myDelta = new LandscapeInfoDelta();
		myValidateAction.invalidate();
		return myDelta;
	}
	
	/**
	 * Requires a non-null pivot and undisclosed size. The values are written as doubles under the
	 * given orientation key.
	 */
	private void writeDisplayModeParamsJson(OrientationInfo orientationInfo, JSONObject target, String key) {
		JSONObject orientationJson = JsonUtils.ensureObject(target, key);
		JSONObject pivotJson = JsonUtils.ensureObject(orientationJson, "pivot");
		JsonUtils.putDouble(pivotJson, "x", orientationInfo.getPivot().x);
		JsonUtils.putDouble(pivotJson, "y", orientationInfo.getPivot().y);
		JSONObject undisclosedSizeJson = JsonUtils.ensureObject(orientationJson, KEY_UNDISCLOSED_SIZE);
		JsonUtils.putDouble(undisclosedSizeJson, KEY_WIDTH, orientationInfo.getUndisclosedSize().width);
		JsonUtils.putDouble(undisclosedSizeJson, KEY_HEIGHT, orientationInfo.getUndisclosedSize().height);
	}
	
	private void writePortraitAndLandscapeJson(JSONObject target) {
		OrientationInfo landscapeInfo = getLandscapeInfo();
		if (landscapeInfo != null) writeDisplayModeParamsJson(landscapeInfo, target, "landscape");
		OrientationInfo portraitInfo = getPortraitInfo();
		if (portraitInfo != null) writeDisplayModeParamsJson(portraitInfo, target, "portrait");
	}
	
	/**
	 * A missing orientation key gives null. When the key is present, a pivot and a size are always
	 * created, holding whatever the float getters return for their fields.
	 */
	private OrientationInfo parseOrientationInfo(JSONObject source, String key) {
		JSONObject orientationJson = JsonUtils.getObject(source, key);
		OrientationInfo result = null;
		if (orientationJson != null) {
			JSONObject pivotJson = JsonUtils.getObject(orientationJson, "pivot");
			result = new OrientationInfo();
			result.setPivot(new Point(JsonUtils.getFloatValue(pivotJson, "x"), JsonUtils.getFloatValue(pivotJson, "y")));
			JSONObject undisclosedSizeJson = JsonUtils.getObject(orientationJson, KEY_UNDISCLOSED_SIZE);
			Size undisclosedSize = new Size();
			undisclosedSize.width = JsonUtils.getFloat(undisclosedSizeJson, KEY_WIDTH);
			undisclosedSize.height = JsonUtils.getFloat(undisclosedSizeJson, KEY_HEIGHT);
			result.setUndisclosedSize(undisclosedSize);
		}
		return result;
	}
	
	/**
	 * Replaces both orientations, so any orientation absent from the source becomes null.
	 */
	private void parseLandscapeAndPortrait(JSONObject source) {
		myPortraitInfo = parseOrientationInfo(source, "portrait");
		myLandscapeInfo = parseOrientationInfo(source, "landscape");
	}
	
	public synchronized OrientationInfo getPortraitInfo() {
		return myPortraitInfo;
	}
	
	public synchronized OrientationInfo getLandscapeInfo() {
		return myLandscapeInfo;
	}
	
	public synchronized void setPortraitInfo(OrientationInfo portraitInfo) {
		myPortraitInfo = portraitInfo;
	}
	
	public synchronized void setLandscapeInfo(OrientationInfo landscapeInfo) {
		myLandscapeInfo = landscapeInfo;
	}
	
	/**
	 * Builds the id from the current time in milliseconds.
	 */
	public static String generateUid() {
		return IdUtils.fromTime(new Date().getTime()); 
	}
	
	// Only landscape files stored in the app's landscape folder on external storage are editable.
	public boolean isEditable() {
		String url = myUrl;
		if (url == null) return false;
		if (url.endsWith(FILE_EXTENTION) == false) return false;
		if (url.indexOf("file://") == 0) url = url.substring("file://".length());
		String dir = FileUtils.getDirectory(url);
		// Uses an exact string comparison of the parent directory, so files in subfolders, or a
		// path spelled differently, are not editable.
		if (!ObjectUtils.equal(dir,  Environment.getExternalStorageDirectory() + File.separator + AppConstants.LANDSCAPE_FOLDER)) return false;
		return true;
	}
	
	public static String normalizeUrl(String url) {
		if (url == null) return null;
		if (url.indexOf("file://") == 0) return url.substring("file://".length());
		return url;
	}
	
	@Override
	public synchronized String toString() {
		return ("id: " + myId) + "\nname: " + myName + "\ntype: " + myType;
	}

}
