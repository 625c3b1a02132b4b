package com.lorlabex.web.res;

public final class R {
    private R() {
    }
}
