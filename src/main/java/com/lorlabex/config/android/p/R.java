package com.lorlabex.config.android.p;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int network_security_config = 2132082696;

        private xml() {
        }
    }
}
