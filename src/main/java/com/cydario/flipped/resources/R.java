package com.cydario.flipped.resources;

public final class R {
    public static final class string {
        public static final int facebook_app_id = 2131361794;
        public static final int fb_login_protocol_scheme = 2131361795;
    }
}
