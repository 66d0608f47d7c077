/*
 * Gson reads each message of the pull list into these fields. The class offers getters for all of
 * them and a setter only for time. Annotated fields take their JSON key from the annotation and
 * the rest from the field name. Those keys are what let the stored JSON be read back as
 * PushMessageBean, whose fields carry the same keys, so a key changed here must change there too.
 */
package com.solvonex.translator.model;

import com.google.gson.annotations.SerializedName;

/**
 * One message of the pull list (HttpResponseBean data). The JSON names are those of
 * PushMessageBean, because MessageHandler stores this bean's JSON where PushMessageBean is read.
 */
public class PullMessageInfo {
    /**
     * type and messageId are ints here but Strings in PushMessageBean. Gson writes them as JSON
     * numbers, and a String field that reads them back gets their decimal text, so 42 becomes
     * "42".
     */
    private int type;
    @SerializedName("message_id")
    private int messageId;
    /**
     * type, channelName, time, language, action, country, url, title and text have no annotation,
     * so the field name is the JSON key; renaming one changes its key and breaks the match.
     */
    private String channelName;
    @SerializedName("foreground_is_accept_ctrl")
    private String foregroundIsAccept;
    @SerializedName("install_delay_hour")
    private String installDelayHour;
    private String time;
    private String language;
    @SerializedName("version_ctrl")
    private String versionCtrl;
    @SerializedName("user_country")
    private String userCountry;
    @SerializedName("full_ctrl")
    private String fullCtrl;
    @SerializedName("time_ctrl")
    private String timeCtrl;
    @SerializedName("os_ctrl")
    private String osCtrl;
    @SerializedName("language_ctrl")
    private String languageCtrl;
    /**
     * PushMessageBean has no window_ad_ctrl field, and Gson skips unknown keys, so this value is
     * dropped when the stored JSON is read back as that bean.
     */
    @SerializedName("window_ad_ctrl")
    private String windowAdCtrl;
    private String action;
    private String country;
    @SerializedName("news_title")
    private String newsTitle;
    @SerializedName("news_image")
    private String newsImage;
    @SerializedName("words_ori")
    private String wordsOri;
    @SerializedName("words_trans")
    private String wordsTrans;
    private String url;
    @SerializedName("sentence_mode")
    private String sentenceMode;
    @SerializedName("window_ctrl")
    private String windowCtrl;
    /**
     * The Java name differs from the key, since allSentences is stored under all_sentence. The
     * field may be renamed, but the annotation value must keep matching PushMessageBean.
     */
    @SerializedName("all_sentence")
    private String allSentences;
    @SerializedName("full_ready_ctrl")
    private String fullAdReadyCtrl;
    @SerializedName("message_title")
    private String messageTitle;
    @SerializedName("show_ad_delay_time")
    private String showAdDelayTime;
    @SerializedName("image_notify_url")
    private String notifyImageUrl;
    @SerializedName("image_notify_title")
    private String ivNotifyTitle;
    @SerializedName("image_notify_content")
    private String ivNofityContent;
    @SerializedName("float_window_ctrl")
    private String floatWordCtrl;
    /**
     * title, text and small_image are likewise absent from PushMessageBean and are lost on that
     * round trip.
     */
    private String title;
    private String text;
    @SerializedName("small_image")
    private String smallImage;

    public int getType() {
        return type;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getForegroundIsAccept() {
        return foregroundIsAccept;
    }

    public String getInstallDelayHour() {
        return installDelayHour;
    }

    public String getTime() {
        return time;
    }

    /**
     * This is the only setter; every other field keeps what Gson read.
     */
    public void setTime(String time) {
        this.time = time;
    }

    public String getLanguage() {
        return language;
    }

    public String getVersionCtrl() {
        return versionCtrl;
    }

    public String getUserCountry() {
        return userCountry;
    }

    public String getFullCtrl() {
        return fullCtrl;
    }

    public String getTimeCtrl() {
        return timeCtrl;
    }

    public String getOsCtrl() {
        return osCtrl;
    }

    public String getLanguageCtrl() {
        return languageCtrl;
    }

    public String getWindowAdCtrl() {
        return windowAdCtrl;
    }

    public String getAction() {
        return action;
    }

    public String getCountry() {
        return country;
    }

    public String getNewsTitle() {
        return newsTitle;
    }

    public String getNewsImage() {
        return newsImage;
    }

    public String getWordsOri() {
        return wordsOri;
    }

    public String getWordsTrans() {
        return wordsTrans;
    }

    public String getUrl() {
        return url;
    }

    public String getSentenceMode() {
        return sentenceMode;
    }

    public String getWindowCtrl() {
        return windowCtrl;
    }

    public String getAllSentences() {
        return allSentences;
    }

    public String getFullAdReadyCtrl() {
        return fullAdReadyCtrl;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public String getShowAdDelayTime() {
        return showAdDelayTime;
    }

    public String getNotifyImageUrl() {
        return notifyImageUrl;
    }

    public String getIvNotifyTitle() {
        return ivNotifyTitle;
    }

    public String getIvNofityContent() {
        return ivNofityContent;
    }

    public String getFloatWordCtrl() {
        return floatWordCtrl;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getSmallImage() {
        return smallImage;
    }
}
