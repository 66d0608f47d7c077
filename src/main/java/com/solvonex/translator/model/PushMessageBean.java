/*
 * Carries a cloud message in two forms. Gson reads and writes the fields by their JSON keys, while
 * Parcelable writes all thirty strings to a Parcel and reads them back in the same order. Every
 * field is a String, so any number in the source JSON arrives as its text. Fields without an
 * annotation use their own name as the key, so renaming one changes the JSON it matches. Annotated
 * fields may be renamed as long as the annotation stays the same.
 */
package com.solvonex.translator.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A cloud message as the app passes it around: in intents (Parcelable) and as JSON in prefs and
 * extras (Gson). The JSON names are the push data keys, and PullMessageInfo uses the same names, so
 * either bean's JSON reads back as this one.
 */
public class PushMessageBean implements Parcelable {
    /**
     * Numeric-looking values such as message_id and install_delay_hour are kept as text, and this
     * bean never parses them.
     */
    private String type;
    private String country;
    private String language;
    private String news_title;
    private String news_image;
    private String words_ori;
    private String words_trans;
    private String action;
    private String url;
    private String window_ctrl;
    private String message_id;
    /**
     * Several keys differ from their field names; for example, fullAdReadyCtrl is stored and read
     * under full_ready_ctrl, the same key PullMessageInfo writes.
     */
    @SerializedName("full_ready_ctrl")
    private String fullAdReadyCtrl;
    @SerializedName("install_delay_hour")
    private String installDelayHour;
    @SerializedName("image_notify_url")
    private String notifyImageUrl;
    @SerializedName("image_notify_title")
    private String ivNotifyTitle;
    @SerializedName("image_notify_content")
    private String ivNofityContent;
    @SerializedName("foreground_is_accept_ctrl")
    private String foregroundIsAccept;
    /**
     * float_window_ctrl, full_ctrl, sentence_mode and the other unannotated snake_case fields use
     * their names directly as keys, matching PullMessageInfo's annotations.
     */
    private String float_window_ctrl;
    private String time;
    /**
     * channelName and time are camelCase keys, the same unannotated names PullMessageInfo uses.
     */
    private String channelName;
    private String full_ctrl;
    private String sentence_mode;
    @SerializedName("all_sentence")
    private String allSentences;
    @SerializedName("message_title")
    private String messageTitle;
    @SerializedName("show_ad_delay_time")
    private String showAdDelayTime;
    /**
     * verson_ctrl is spelled as it stands, and the annotation maps it to version_ctrl.
     */
    @SerializedName("version_ctrl")
    private String verson_ctrl;
    private String language_ctrl;
    private String time_ctrl;
    private String user_country;
    private String os_ctrl;

    /**
     * Gson and the setters start from this empty bean, so every field is null until filled.
     */
    public PushMessageBean() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A Parcel has no field names, so if two
     * reads were swapped, country and language for example, each field would receive the other's
     * value. readString returns null where null was written, so missing fields stay null.
     */
    protected PushMessageBean(Parcel in) {
        type = in.readString();
        country = in.readString();
        language = in.readString();
        news_title = in.readString();
        news_image = in.readString();
        words_ori = in.readString();
        words_trans = in.readString();
        action = in.readString();
        url = in.readString();
        window_ctrl = in.readString();
        message_id = in.readString();
        fullAdReadyCtrl = in.readString();
        installDelayHour = in.readString();
        notifyImageUrl = in.readString();
        ivNotifyTitle = in.readString();
        ivNofityContent = in.readString();
        foregroundIsAccept = in.readString();
        float_window_ctrl = in.readString();
        time = in.readString();
        channelName = in.readString();
        full_ctrl = in.readString();
        sentence_mode = in.readString();
        allSentences = in.readString();
        messageTitle = in.readString();
        showAdDelayTime = in.readString();
        verson_ctrl = in.readString();
        language_ctrl = in.readString();
        time_ctrl = in.readString();
        user_country = in.readString();
        os_ctrl = in.readString();
    }

    /**
     * Parcelable requires a public static CREATOR, which the platform finds by that name to
     * rebuild beans from a Parcel. Gson skips static fields by default, so CREATOR never appears
     * in the JSON.
     */
    public static final Creator<PushMessageBean> CREATOR = new Creator<PushMessageBean>() {
        @Override
        public PushMessageBean createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which consumes exactly thirty strings from the
            // current position.
            return new PushMessageBean(in);
        }

        @Override
        public PushMessageBean[] newArray(int size) {
            // Only allocates the array; the platform fills it with beans from createFromParcel.
            return new PushMessageBean[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the bean holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A field added to the bean must be written here and read in the Parcel constructor at the
        // same position; otherwise every later field shifts by one.
        dest.writeString(type);
        dest.writeString(country);
        dest.writeString(language);
        dest.writeString(news_title);
        dest.writeString(news_image);
        dest.writeString(words_ori);
        dest.writeString(words_trans);
        dest.writeString(action);
        dest.writeString(url);
        dest.writeString(window_ctrl);
        dest.writeString(message_id);
        dest.writeString(fullAdReadyCtrl);
        dest.writeString(installDelayHour);
        dest.writeString(notifyImageUrl);
        dest.writeString(ivNotifyTitle);
        dest.writeString(ivNofityContent);
        dest.writeString(foregroundIsAccept);
        dest.writeString(float_window_ctrl);
        dest.writeString(time);
        dest.writeString(channelName);
        dest.writeString(full_ctrl);
        dest.writeString(sentence_mode);
        dest.writeString(allSentences);
        dest.writeString(messageTitle);
        dest.writeString(showAdDelayTime);
        dest.writeString(verson_ctrl);
        dest.writeString(language_ctrl);
        dest.writeString(time_ctrl);
        dest.writeString(user_country);
        dest.writeString(os_ctrl);
    }

    /**
     * The accessors neither check nor copy; any String, null included, is stored and written as
     * given.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getNews_title() {
        return news_title;
    }

    public void setNews_title(String news_title) {
        this.news_title = news_title;
    }

    public String getNews_image() {
        return news_image;
    }

    public void setNews_image(String news_image) {
        this.news_image = news_image;
    }

    public String getWords_ori() {
        return words_ori;
    }

    public void setWords_ori(String words_ori) {
        this.words_ori = words_ori;
    }

    public String getWords_trans() {
        return words_trans;
    }

    public void setWords_trans(String words_trans) {
        this.words_trans = words_trans;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getWindow_ctrl() {
        return window_ctrl;
    }

    public void setWindow_ctrl(String window_ctrl) {
        this.window_ctrl = window_ctrl;
    }

    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public String getFullAdReadyCtrl() {
        return fullAdReadyCtrl;
    }

    public void setFullAdReadyCtrl(String fullAdReadyCtrl) {
        this.fullAdReadyCtrl = fullAdReadyCtrl;
    }

    public String getInstallDelayHour() {
        return installDelayHour;
    }

    public void setInstallDelayHour(String installDelayHour) {
        this.installDelayHour = installDelayHour;
    }

    public String getNotifyImageUrl() {
        return notifyImageUrl;
    }

    public void setNotifyImageUrl(String notifyImageUrl) {
        this.notifyImageUrl = notifyImageUrl;
    }

    public String getIvNotifyTitle() {
        return ivNotifyTitle;
    }

    public void setIvNotifyTitle(String ivNotifyTitle) {
        this.ivNotifyTitle = ivNotifyTitle;
    }

    public String getIvNofityContent() {
        return ivNofityContent;
    }

    public void setIvNofityContent(String ivNofityContent) {
        this.ivNofityContent = ivNofityContent;
    }

    public String getForegroundIsAccept() {
        return foregroundIsAccept;
    }

    public void setForegroundIsAccept(String foregroundIsAccept) {
        this.foregroundIsAccept = foregroundIsAccept;
    }

    public String getFloat_window_ctrl() {
        return float_window_ctrl;
    }

    public void setFloat_window_ctrl(String float_window_ctrl) {
        this.float_window_ctrl = float_window_ctrl;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /**
     * The setters from here down have no matching getter in this class; their values still travel
     * through writeToParcel and Gson.
     */
    public void setFull_ctrl(String full_ctrl) {
        this.full_ctrl = full_ctrl;
    }

    public void setSentence_mode(String sentence_mode) {
        this.sentence_mode = sentence_mode;
    }

    public void setAllSentences(String allSentences) {
        this.allSentences = allSentences;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setShowAdDelayTime(String showAdDelayTime) {
        this.showAdDelayTime = showAdDelayTime;
    }

    public void setVerson_ctrl(String verson_ctrl) {
        this.verson_ctrl = verson_ctrl;
    }

    public void setLanguage_ctrl(String language_ctrl) {
        this.language_ctrl = language_ctrl;
    }

    public void setTime_ctrl(String time_ctrl) {
        this.time_ctrl = time_ctrl;
    }

    public void setUser_country(String user_country) {
        this.user_country = user_country;
    }

    public void setOs_ctrl(String os_ctrl) {
        this.os_ctrl = os_ctrl;
    }
}
