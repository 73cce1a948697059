/*
 * Keeps a JSON cache of weather responses, stored under locations/<normalized id>/weather/<request
 * id>, and persists the whole tree to the file at path. load() reads the file through setJson(),
 * which suppresses saving while the tree is replaced and then notifies WeatherManager. Every
 * validation after invalidate() writes the tree back unless that lock is set. update() turns a
 * finished WeatherLoadTask into a request node and must run on the main thread. For "current"
 * requests it also refreshes the location's server info and the global GMT correction.
 */
package yo.lib.model.weather;

import android.support.annotation.UiThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.Platform;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonCache;
import rs.lib.json.JsonUtil;
import rs.lib.json.JsonWriter;
import rs.lib.util.StringUtil;

import rs.lib.time.MomentDates;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;

public class WeatherCache extends JsonCache {

	public String path = null;
    /**
     * Dispatched on the main thread with a null event when writing the cache runs out of memory.
     */
    public EventDispatcher onOutOfMemoryError = new EventDispatcher();
	
	public WeatherCache() {
		myJson = new JSONObject();
	}
	
	/**
	 * After the base validation, writes the tree to disk unless mySaveLock is set, which happens
	 * only inside setJson().
	 */
	@Override
	protected void doValidate() {
		super.doValidate();
		if (!mySaveLock) save();
	}
	
	/**
	 * Writes the entire tree, not only the changed nodes; without a path it only warns.
	 */
	private void save() {
		if (path == null) {
			Log2.warn("WeatherCache.save(), path missing, skipped");
			return; 
		}
		JsonWriter writer = new JsonWriter(path, myJson);
        try {
            writer.start();
        } catch (final OutOfMemoryError e) {
            Platform.getInstance().mainThreadController.queue(new Runnable() {
                @Override
                public void run() {
                    onOutOfMemoryError.dispatch(null);
                }
            });
        }
	}
	
	/**
	 * True only while super.setJson() runs, so any validation inside it does not write back the
	 * tree just read.
	 */
	private boolean mySaveLock = false;
	
	@Override
	public void setJson(JSONObject json) {
		mySaveLock = true;
		super.setJson(json);
		mySaveLock = false;
		WeatherManager.geti().onWeatherCacheLoad();
	}
	
	/**
	 * Returns null on success or when the file does not exist, and an Error when path is missing
	 * or the file cannot be read or parsed; IO and JSON exceptions are swallowed, leaving json
	 * null.
	 */
	public Error load() {
        Error result = null;
		if (path == null) {
			Log2.warn("WeatherCache.load(), path missing, skipped");
            result = new Error("path missing");
		} else {
            File file = new File(path);
            if (file.exists()) {
                JSONObject json = null;
                try {
                    json = JsonUtil.readFile(file);
                }
                catch (IOException e) {
                }
                catch (JSONException e) {
                }
                if (json == null) {
                    result = new Error("XML load error");
                    
                }
                else {
                    setJson(json);
                    this.apply();
                }
            }
        }
        return result;
	}

	/**
	 * Updates data from load task. Creates new node, fills provider info, downloadInfo.
	 * Removes the noCache parameter and sets it again only if no_cache is set in the source request.
	 * @param task
	 */
	public void update(WeatherLoadTask task) {
		if (Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}

		WeatherRequest request = task.getRequest();
		String locationId = request.locationId;
		String requestId = request.requestId;
		JSONObject json = task.getJson();

        // Runs before the error check, so failed tasks also update the server location info.
        updateServerLocationInfo(request, json);

        if (StringUtil.equals(requestId, "current")) updateLocalGmtCorrection(json);

		JSONObject node = null;
		Exception error = task.getError();
		try {
			if (error != null) {
				// On failure the existing node is kept (or created) and only gets an "error" entry
				// added, so previously cached weather stays.
				node = getRequestNode(locationId, requestId, true);
				node.put("error", createErrorNode(error));
			} else {
				if (json == null) {
					throw new RuntimeException("response is null");
				}

				JSONObject weatherJson = JsonUtil.getNode(json, "weather");
				// In debug builds this throws; otherwise it logs and returns without touching the
				// cache or invalidating.
				if (weatherJson == null) {
					if (Log2.debug) {
						throw new RuntimeException("weather is null, response...\n" + json.toString());
					}
					Log2.error("weather is null, response...\n" + json.toString());
					return;

				}
				// Debug-only check of forecast intervals: clouds must be one of five known values
				// and precipitation intensity one of four, else it throws with the task URL.
				if (Log2.debug) {
					if (StringUtil.equals(requestId, "forecast")) {
						JSONObject intervals = JsonUtil.resolveNode(weatherJson, "intervals", false);
						JSONArray array = JsonUtil.getArray(intervals, "interval", false);
						if (array != null) {
							int n = array.length();
							for (int j = 0; j < n; j++) {
								JSONObject step;
								try {
									step = (JSONObject)array.get(j);
								}
								catch (JSONException e) {
									Log2.logException(e);
									break;
								}
								JSONObject cloudsJson = JsonUtil.resolveNode(step, "sky/clouds", false);
								String value = JsonUtil.getAttribute(cloudsJson, "value");
								if (value != null) {
									if (!StringUtil.equals(value, "clear") && !StringUtil.equals(value, "fair") && !StringUtil.equals(value, "partlyCloudy") && !StringUtil.equals(value, "mostlyCloudy") && !StringUtil.equals(value, "overcast")) {
										throw new RuntimeException("unexpected cloud value, value=\"" + value + "\"\nurl=" + task.getUrl());
									}
								}
								JSONObject precipitationJson = JsonUtil.resolveNode(step, "sky/precipitation", false);
								if (precipitationJson != null) {
									String intensity = JsonUtil.getAttribute(precipitationJson, "intensity");
									if (intensity != null) {
										if (!StringUtil.equals(intensity, "unknown") && !StringUtil.equals(intensity, "heavy") && !StringUtil.equals(intensity, "regular") && !StringUtil.equals(intensity, "light")) {
											throw new RuntimeException("unexpected intensity value, value=\"" + intensity + "\"\nurl=" + task.getUrl());
										}
									}
								}
							}
						}
					}
				}
				// Stores a copy of the "weather" subtree plus the top-level "nextUpdateSec",
				// replacing any previous node for this request.
				node = JsonUtil.copy(weatherJson);
				node.put("nextUpdateSec", json.getString("nextUpdateSec"));
				setNode(locationId, requestId, node);

				JSONObject httpJson = JsonUtil.getNode(json, "httpHeaders");
				// Returning here leaves the node stored by setNode() but without noCache,
				// downloadTime, providerId or stationId.
				if (httpJson == null) {
					Log2.warn("WeatherCache.this.fillResponse(), httpHeaders missing");
					return;
				}
				node.put("httpHeaders", JsonUtil.copy(httpJson));
			}
            // noCache is reset on each update, so a node saved with no_cache="1" loses that flag
            // when the next response comes without the parameter.
            node.remove("noCache");
            String ignoreCache = request.params.get("no_cache");
            if (ignoreCache != null) {
                node.put("noCache", ignoreCache);
            }
        } catch (JSONException e) {
            Log2.logException(e);
            try {
                node.put("error", createErrorNode(e));
            }
            catch (JSONException e1) {
                throw new RuntimeException(e1);
            }
        }

        try {
            // Both successful and failed nodes are stamped with the download time, provider and,
            // when pinned, the station.
            node.put("downloadTime", MomentDates.formatDate(MomentDates.now(), Float.NaN));
            node.put("providerId", request.providerId);
            if (request.stationId != null) node.put("stationId", request.stationId);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
		invalidate();
	}
	
	/**
	 * Creates missing nodes.
	 * @param locationId
	 * @param requestId
	 * @param node
	 */
	public void setNode(String locationId, String requestId, JSONObject node) {
		locationId = LocationUtil.normalizeId(locationId);
		JSONObject locationJson = getLocationNode(locationId, true);
		JSONObject weatherJson = JsonUtil.resolveNode(locationJson, "weather", true);
		try {
			weatherJson.put(requestId, node);
		} catch (JSONException e) {
			Log2.logException(e);
		}
		invalidate();
	}
	
	
	/**
	 * For "current" it sets the provider id and, unless the request names a station, the station
	 * info from the response; for "forecast" it sets only the forecast provider id. Changes are
	 * applied and marked as a server delta only when serverInfo reports itself invalid.
	 */
	private void updateServerLocationInfo(WeatherRequest request, JSONObject json) {
		String locationId = request.locationId;
		String requestId = request.requestId;
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			Log2.error("WeatherManager.updateLocationInfo(), info missing, id=" + locationId);
			return;
		}
		ServerLocationInfo serverInfo = info.getServerInfo();
		JSONObject providerJson = JsonUtil.getNode(json, "weather/provider");
		String providerId = JsonUtil.getAttribute(providerJson, "id");
		
		if (StringUtil.equals("current", requestId)) {
			serverInfo.setCurrentProviderId(providerId);
			if (request.stationId == null) {
				JSONObject stationJson = JsonUtil.getNode(json, "weather/station");
				StationInfo stationInfo = StationInfo.fromJson(stationJson);
				serverInfo.setStationInfo(stationInfo);
			}
		}
		else if (StringUtil.equals("forecast", requestId)) {
			serverInfo.setForecastProviderId(providerId);
		}
		
		if (serverInfo.isInvalid()) {
			serverInfo.apply();
			info.requestDelta().server = true;
			info.apply();
		}
	}
	
	/**
	 * The error id is the exception's class name, for example "org.json.JSONException".
	 */
	private JSONObject createErrorNode(Exception e) {
		String id = e.getClass().getName();
		JSONObject node = new JSONObject();
		try {
			node.put("id", id);
			node.put("message", e.getMessage());
		} catch (Exception e1) {
			throw new RuntimeException(e1);
			
		} 
		return node;
	}

	/**
	 * Creates missing parent nodes when mayCreate is true.
	 */
	public JSONObject getRequestNode(String locationId, String requestId, boolean mayCreate) {
		JSONObject locationJson = getLocationNode(locationId, mayCreate);
		JSONObject weatherJson = (JSONObject) JsonUtil.getChild(locationJson, "weather", mayCreate);
		return (JSONObject) JsonUtil.getChild(weatherJson, requestId, mayCreate);
	}
	
	/**
	 * Normalizes the id, so raw and normalized forms of the same id reach the same node.
	 */
	private JSONObject getLocationNode(String locationId, boolean mayCreate) {
		locationId = LocationUtil.normalizeId(locationId);
		JSONObject locationsJson = JsonUtil.resolveNode(myJson, "locations", mayCreate);
		return (JSONObject) JsonUtil.getChild(locationsJson, locationId, mayCreate);
	}
	
	@Override
	public JSONObject getJson() {
		return myJson;
	}

	/**
	 * Any non-empty list triggers invalidate(), and so a save, even when none of the ids were
	 * present; an empty list changes nothing.
	 */
	public void purgeLocations(ArrayList<String> locationIds) {
		JSONObject json = JsonUtil.getNode(myJson, "locations");
		if (json == null) return;
		boolean modified = false;
		for(String locationId: locationIds) {
			json.remove(LocationUtil.normalizeId(locationId));
			modified = true;
		}
		if (modified) invalidate();
	}

    @UiThread
    private void updateLocalGmtCorrection(JSONObject responseJson) {
        if (Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        if(responseJson == null)return;
        Date serverTime = MomentDates.parseDate(JsonUtil.getAttribute(responseJson,"serverTime"));
        if(serverTime == null)return;

        Date localDate = new Date();
        // getTimezoneOffset() is in minutes, UTC minus local, so on a UTC+2 device it is -120 and
        // two hours are subtracted to approximate UTC.
        localDate.setTime(localDate.getTime() + (60 * 1000 * localDate.getTimezoneOffset()));

        // Round the server/local difference to 30 minutes
        int deltaMinutes = (int)(MomentDates.toMinutes(serverTime) - MomentDates.toMinutes(localDate));
        // Example: a 44 minute difference gives 44/30 = 1.47, rounded to 1, so 30; a -14 minute
        // difference rounds to 0.
        int round30Delta = Math.round(deltaMinutes / 30.0f) * 30;
        int gmtMinutes = MomentDates.getGmtCorrection();


        // The global correction is replaced only when it differs from the rounded delta, so
        // repeated equal responses leave it alone.
        if(gmtMinutes != round30Delta){
            Log2.warn(
                "Significant GMT difference between this computer and Skyline server.\n"
                        + "delta: " + round30Delta + " min, "
                        + "gmt correction: " + round30Delta + " min\n"
                        + "serverGmt=" + serverTime + "\n"
                        + "localGmt=" + localDate
            );
            MomentDates.setGmtCorrection(round30Delta);

        }
    }
}
