/*
 * A plain mutable holder for one row of the local PTT table, filled field by field through
 * setters, with no checks and no derived values.
 */
package app.model2;

/**
 * One row of the local "ptt" table: a received or sent PTT (cell type 0) or a date separator
 * (cell type 1).
 */
public class MessageRecord {
    /**
     * Stays 0 until setId is called, because nothing here assigns it.
     */
    private long id;
    /**
     * The setter accepts any int. Nothing limits the value to the two cell types.
     */
    private int cellType;
    private int readState;
    private String userId;
    private String userName;
    private String date;
    private int channelId;
    /**
     * Unlike channelId, the secondary channel ID is kept as text.
     */
    private String secondaryChannelId;
    private String mediaPath;
    private int duration;
    private String location;
    private int lockIndex;

    public void setId(long id) {
        this.id = id;
    }

    public void setCellType(int cellType) {
        this.cellType = cellType;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setSecondaryChannelId(String secondaryChannelId) {
        this.secondaryChannelId = secondaryChannelId;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLockIndex(int lockIndex) {
        this.lockIndex = lockIndex;
    }
}
