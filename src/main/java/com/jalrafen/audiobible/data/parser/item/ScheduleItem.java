/*
 * Describes one broadcast slot of a schedule feed: episode and show text, broadcast date, start
 * and end times, and first-run and captions flags. It reuses FeedItem's parceling for the shared
 * fields and adds a second bundle for its own. writeToParcel writes that bundle after the base
 * one, and the Parcel constructor reads it after super(in).
 */
package com.jalrafen.audiobible.data.parser.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ScheduleItem extends FeedItem implements Parcelable {
    private String _episodeName;
    private String _episodeSummary;
    private String _showSummary;
    /**
     * The three times are raw longs whose unit is set by whoever fills them; getLength subtracts
     * two of them without any conversion.
     */
    private long _broadcastDate;
    private long _startTime;
    private long _endTime;
    private boolean _isFirstRun;
    private boolean _hasCaptions;

    public ScheduleItem() {

    }

    protected ScheduleItem(Parcel in) {
        super(in);

        // Read order matters here: this second bundle follows the one consumed by super(in). No
        // class loader is given, and the bundle holds only strings, longs and booleans.
        Bundle bundle = in.readBundle();
        if(bundle != null) {
            _broadcastDate = bundle.getLong("broadcastDate");
            _startTime = bundle.getLong("startTime");
            _endTime = bundle.getLong("endTime");
            _episodeName = bundle.getString("episodeName");
            _episodeSummary = bundle.getString("episodeSummary");
            _showSummary = bundle.getString("showSummary");
            _isFirstRun = bundle.getBoolean("isFirstRun");
            _hasCaptions = bundle.getBoolean("hasCaptions");
        }
    }

    // properties
    public long getBroadcastDate() {
        return _broadcastDate;
    }

    public void setBroadcastDate(long date) {
        _broadcastDate = date;
    }

    public long getStartTime() {
        return _startTime;
    }

    public void setStartTime(long time) {
        _startTime = time;
    }

    public long getEndTime() { return _endTime; }

    public void setEndTime(long time) {
        _endTime = time;
    }

    /**
     * Plain difference in the same unit as the stored times. For example, a start of 1000 and an
     * end of 4600 give 3600. The result is negative if the end is earlier, and 0 while both are
     * unset.
     */
    public long getLength() {
        return _endTime - _startTime;
    }

    public String getEpisodeName() {
        return _episodeName;
    }

    public void setEpisodeName(String episodeName) {
        _episodeName = episodeName;
    }

    public String getEpisodeSummary() {
        return _episodeSummary;
    }

    public void setEpisodeSummary(String episodeSummary) {
        _episodeSummary = episodeSummary;
    }
	
	public String getShowSummary() {
        return _showSummary;
    }

    public void setShowSummary(String showSummary) {
        _showSummary = showSummary;
    }

    public boolean getIsFirstRun() {
        return _isFirstRun;
    }

    public void setIsFirstRun(boolean isFirstRun) {
        _isFirstRun = isFirstRun;
    }

    public boolean getHasCaptions() {
        return _hasCaptions;
    }

    public void setHasCaptions(boolean hasCaptions) {
        _hasCaptions = hasCaptions;
    }

    /**
     * Methods to implement the Parcelable interface
     */

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        // add local properties
        Bundle bundle = new Bundle();

        // Numbers and flags are always written, so a default 0 or false survives the round trip.
        // The strings below are skipped when empty and read back as null.
        bundle.putLong("broadcastDate", _broadcastDate);
        bundle.putLong("startTime", _startTime);
        bundle.putLong("endTime", _endTime);

        if(!TextUtils.isEmpty(_episodeName))
            bundle.putString("episodeName", _episodeName);

        if(!TextUtils.isEmpty(_episodeSummary))
            bundle.putString("episodeSummary", _episodeSummary);

        if(!TextUtils.isEmpty(_showSummary))
            bundle.putString("showSummary", _showSummary);

        bundle.putBoolean("isFirstRun", _isFirstRun);
        bundle.putBoolean("hasCaptions", _hasCaptions);

        out.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * static CREATOR object must be included to implement the Parcelable interface
     */
    public static final Creator<ScheduleItem> CREATOR = new Creator<ScheduleItem>() {
        // Rebuilds an item through the Parcel constructor, which reads the base bundle and then
        // this class's bundle.
        public ScheduleItem createFromParcel(Parcel in) {
            return new ScheduleItem(in);
        }

        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };
}
