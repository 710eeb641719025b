// Stand-in for the push service SDK's config options (the real SDK is not to be had here).
// Keeps the values set through its builder; nothing reads them beyond takeOff.
package com.urbanairship;

public class c_2 {

    public final String senderId;
    public final String productionAppKey;
    public final String productionAppSecret;
    public final boolean inProduction;

    private c_2(a builder) {
        senderId = builder.senderId;
        productionAppKey = builder.productionAppKey;
        productionAppSecret = builder.productionAppSecret;
        inProduction = builder.inProduction;
    }

    /** Builder: m = sender id, b = app key, c = app secret, a(boolean) = in production, a() = build. */
    public static class a {
        private String senderId;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean inProduction;

        public a m(String senderId) {
            senderId = senderId;
            return this;
        }

        public a b(String appKey) {
            productionAppKey = appKey;
            return this;
        }

        public a c(String appSecret) {
            productionAppSecret = appSecret;
            return this;
        }

        public a a(boolean production) {
            inProduction = production;
            return this;
        }

        public c_2 a() {
            return new c_2(this);
        }
    }
}
