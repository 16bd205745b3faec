package org.caltebex.stabilty.stacktrace;

public final class R {
    public static final class string {
        public static final int org_caltebex_stabilty_stacktrace_cancel=2131165188;
        public static final int org_caltebex_stabilty_stacktrace_choose=2131165186;
        public static final int org_caltebex_stabilty_stacktrace_info=2131165187;
        public static final int org_caltebex_stabilty_stacktrace_ok=2131165189;
        public static final int org_caltebex_stabilty_stacktrace_subject=2131165185;
        public static final int org_caltebex_stabilty_stacktrace_title=2131165184;
    }
    public static final class layout {
        public static final int org_caltebex_stabilty_stacktrace_main=2130903060;
        public static final int org_caltebex_stabilty_stacktrace_popup=2130903061;
    }
    public static final class id {
        public static final int org_caltebex_stabilty_stacktrace_info=2131492905;
    }
    public static final class drawable {
        public static final int stack_trace_dialog_text=2130837601;
    }
    public static final class color {
        public static final int bluetoot_devices_dialog_background=2131099648;
        public static final int bluetoot_devices_dialog_dim_foreground_dark=2131099649;
        public static final int bluetoot_devices_dialog_dim_foreground_dark_disabled=2131099651;
        public static final int bluetoot_devices_dialog_dim_foreground_dark_inverse=2131099650;
    }
}
