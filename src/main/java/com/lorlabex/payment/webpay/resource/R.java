package com.lorlabex.payment.webpay.resource;

/**
 * <p>@describe: webpay 使用的资源 id
 */
public final class R {

    private R() { }

    public static final class drawable {
        public static int kg_pay__bg = 2131231155; //0x7f0801b3
        public static int kg_pay__close = 2131231156; //0x7f0801b4
        private drawable() { }

    }
}
