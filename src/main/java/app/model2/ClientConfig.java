/*
 * Adds app credentials, a server address, a device id, a debug switch, a language tag, a service
 * type and a group to the conversation and profile state it inherits. The constructor sets
 * languageTag once, from the default Locale at the moment of creation. A later change of the
 * device locale is not picked up unless setLanguageTag is called.
 */
package app.model2;

import java.util.Locale;

public class ClientConfig extends ConversationState{
    private java.lang.String appKey = "";
    private java.lang.String appSecret = "";
    private java.lang.String serverUrl = "";
    private java.lang.String deviceId = "";
    /**
     * debugEnabled is a boxed Boolean, so setDebugEnabled(null) stores null, and a caller that
     * unboxes the result of getDebugEnabled would then throw NullPointerException.
     */
    private Boolean debugEnabled = false;

    private String languageTag;

    /**
     * 1 for the free service, 2 for the paid one; 0 until set.
     */
    private int serviceType = 0;
    private String group = "";

    public ClientConfig()
    {
        // example: "zh-Hans-CN"
        Locale locale = Locale.getDefault();
        String tag = "";

        // Locale.equals compares language, country and variant. Both zh_CN and plain zh therefore
        // get the simplified tag, zh_TW gets the traditional one, and any other locale falls back
        // to its bare language code. For example, en_US gives "en" and zh_HK gives "zh".
        if(locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE))
            tag = "zh-Hans-CN";
        else if(locale.equals(Locale.TAIWAN))
            tag = "zh-Hant-TW";
        else
            tag = locale.getLanguage();

        languageTag = tag;

    }


    public java.lang.String getServerUrl() {
        return serverUrl;
    }

    public String getLanguageTag() {
        return languageTag;
    }

    public int getServiceType() {
        return serviceType;
    }

    /**
     * Writes serviceType, the same field that getServiceType reads back.
     */
    public void setUserType(int serviceType) {
        this.serviceType = serviceType;
    }

    public String getGroup() {
        return group;
    }

    public java.lang.String getAppSecret() {
        return appSecret;
    }

    public java.lang.String getAppKey() {
        return appKey;
    }

    public Boolean getDebugEnabled() {
        return debugEnabled;
    }

    public void setServerUrl(java.lang.String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setDeviceId(java.lang.String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDebugEnabled(Boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }


    public void setLanguageTag(String languageTag) {
        this.languageTag = languageTag;
    }

    public void setAppSecret(java.lang.String appSecret) {
        this.appSecret = appSecret;
    }

    public void setAppKey(java.lang.String appKey) {
        this.appKey = appKey;
    }
}
