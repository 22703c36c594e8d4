package kr.velrovio.tools;

// The web service's device check answer (get_device_info3.php), read by CheckRegAsyncTask.
public class BKDeviceInfo {
    public String eventitem_main_title;
    public String eventitem_sub_title;
    public String eventitem_thumb;
    public String eventitem_url;
    public String uses_eventitem;
    public Integer uses_video_banner;
    public Integer uses_eventlink;
    public String eventlink_id;
    public String eventlink_url;
    public String eventlink_link;
    public BKFeatureInfo feature_info;

    // Expiry dates ("yyyy-MM-dd") of the features the server grants.
    public static class BKFeatureInfo {
        public String no_banner_ad;
        public String protractor;
        public String text_effect;
        public String no_watermark;
        public String unlimited_rectime;
        public String fhd_record;
        public String swing_trace;
        public String no_fileinfo_ad;
        public String no_reward_ad;
        public String download;
        public String ghost_download;
    }
}
