/*
 * Each setter returns early when the new value equals the current one; otherwise it stores the
 * value and marks the info invalid. The flag stays set until apply(), so a reader can run several
 * setters, check isInvalid once and then clear it.
 */
package yo.lib.model.location;

import rs.lib.util.StringUtil;

/**
 * What the weather server told about a location: providers, station and ICAO id. A change makes it
 * invalid until apply().
 */
public class ServerLocationInfo {
    private String myIcao;
    private String myCurrentProviderId;
    private String myForecastProviderId;
    private StationInfo myStationInfo;
    private boolean myIsInvalid;

    public String getIcao() {
        return myIcao;
    }

    public void setIcao(String icao) {
        // An equal value returns before the flag is touched, so it stays as it was.
        if (StringUtil.equals(myIcao, icao)) return;
        myIcao = icao;
        myIsInvalid = true;
    }

    public String getCurrentProviderId() {
        return myCurrentProviderId;
    }

    public void setCurrentProviderId(String id) {
        if (StringUtil.equals(myCurrentProviderId, id)) return;
        myCurrentProviderId = id;
        myIsInvalid = true;
    }

    public String getForecastProviderId() {
        return myForecastProviderId;
    }

    public void setForecastProviderId(String id) {
        if (StringUtil.equals(myForecastProviderId, id)) return;
        myForecastProviderId = id;
        myIsInvalid = true;
    }

    public StationInfo getStationInfo() {
        return myStationInfo;
    }

    public void setStationInfo(StationInfo info) {
        // Stations are compared by reference, so a new StationInfo with the same id and name still
        // marks the info invalid.
        if (myStationInfo == info) return;
        myStationInfo = info;
        myIsInvalid = true;
    }

    public boolean isInvalid() {
        return myIsInvalid;
    }

    /**
     * Only the flag is cleared; the stored values stay.
     */
    public void apply() {
        myIsInvalid = false;
    }
}
