package de.bralario.fabelblick;

public final class R {
    private R() {}

    public static final class id {
        public static int creatureView = 2131165262;
        public static int elfView = 2131165271;
        public static int infoBox = 2131165293;
        public static int previewView = 2131165313;
        public static int topBar = 2131165371;
        public static int statusText = 2131165345;
        public static int figureToggle = 2131165276;
        public static int zoomBar = 2131165387;
        public static int messageText = 2131165300;
        public static int zoomSlider = 2131165388;
        public static int zoomText = 2131165389;
        public static int adjustPanel = 2131165245;
        public static int adjustExpandButton = 2131165243;
        public static int adjustExtraRows = 2131165244;
        public static int contrastSlider = 2131165261;
        public static int exposureSlider = 2131165275;
        public static int saturationSlider = 2131165320;
        public static int updateBar = 2131165376;
        public static int updateText = 2131165379;
        public static int updateButton = 2131165377;
        public static int updateDismiss = 2131165378;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131361820;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131492894;
        public static int camera_permission_needed = 2131492903;
        public static int auto_correction_format = 2131492895;
        public static int figure_show_3d = 2131492912;
        public static int figure_show_2d = 2131492911;
        public static int zoom_format = 2131492935;
        public static int zoom_description = 2131492934;
        public static int update_available = 2131492923;
        public static int update_downloading_unknown = 2131492926;
        public static int update_downloading = 2131492925;
        public static int update_install = 2131492927;
        public static int update_retry = 2131492932;
        public static int update_later = 2131492930;
        public static int update_download_failed = 2131492924;
        public static int update_install_failed = 2131492928;
        public static int update_permission_missing = 2131492931;
        public static int adjust_collapse = 2131492891;
        public static int adjust_expand = 2131492892;
        public static int exposure_label = 2131492905;
        public static int contrast_label = 2131492904;
        public static int saturation_label = 2131492919;
        public static int figure3d_status = 2131492910;
        public static int status_format = 2131492922;
        public static int version_format = 2131492933;
        public static int model_error = 2131492918;
        public static int mode_none = 2131492916;
        public static int mode_perched = 2131492917;
        public static int mode_flying = 2131492915;
        public static int figure3d_loading = 2131492907;
        public static int figure3d_skipped = 2131492909;
        public static int figure3d_failed = 2131492906;
        public static int figure3d_off = 2131492908;
        public static int last_crash = 2131492913;
        public static int update_installing = 2131492929;

        private string() {}
    }

    public static final class style {
        public static int Theme_MythLens = 2131558665;

        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130968628;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131099749;
        public static int ic_expand_more = 2131099748;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;

        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 2131689472;

        private xml() {}
    }
}
