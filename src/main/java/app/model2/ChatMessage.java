/*
 * Holds the data of one chat message or item card as plain mutable fields, read and written
 * through getters and setters that do no validation and have no side effects. Every String field
 * starts as an empty string and every number as zero, so a new instance returns "" and 0 until a
 * setter runs. A setter given null stores null as is, after which the matching getter returns
 * null.
 */
package app.model2;

public class ChatMessage {

    /**
     * Start and end times are independent longs, and no setter checks that startTime is at most
     * endTime. Callers that compute a duration must order the two values themselves.
     */
    private long startTime = 0;
    private long endTime = 0;


    /**
     * The numeric codes (count, type, status, flag, level and priority) have no range checks, so
     * any int, negative values included, is stored unchanged.
     */
    private int count = 0;
    private int type = 0;
    private java.lang.String nickname = "";
    private java.lang.String remark = "";
    private java.lang.String avatar = "";
    private java.lang.String title = "";
    private java.lang.String summary = "";
    private java.lang.String url = "";
    private java.lang.String thumbnailUrl = "";
    private int status = 0;
    private int flag = 0;
    private int level = 0;
    /**
     * expireTime is only stored and returned; nothing in this class compares it with the current
     * time.
     */
    private long expireTime = 0;
    private int priority = 0;
    private java.lang.String extra = "";

    public ChatMessage()
    {

    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setExtra(java.lang.String extra) {
        this.extra = extra;
    }

    public void setTitle(java.lang.String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSummary(java.lang.String summary) {
        this.summary = summary;
    }

    public void setNickname(java.lang.String nickname) {
        this.nickname = nickname;
    }

    public void setRemark(java.lang.String remark) {
        this.remark = remark;
    }

    public int getCount() {
        return count;
    }

    public java.lang.String getAvatar() {
        return avatar;
    }

    public int getLevel() {
        return level;
    }

    public java.lang.String getUrl() {
        return url;
    }

    public java.lang.String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public int getFlag() {
        return flag;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getPriority() {
        return priority;
    }

    public long getEndTime() {
        return endTime;
    }

    public java.lang.String getExtra() {
        return extra;
    }

    public java.lang.String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public java.lang.String getSummary() {
        return summary;
    }

    public java.lang.String getNickname() {
        return nickname;
    }

    public java.lang.String getRemark() {
        return remark;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setAvatar(java.lang.String avatar) {
        this.avatar = avatar;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setUrl(java.lang.String url) {
        this.url = url;
    }

    public void setThumbnailUrl(java.lang.String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

}
