// Stand-in for the push service SDK's config options (the real SDK is not to be had here).
// Keeps the values set through its builder; nothing reads them beyond takeOff.
package com.urbanairship;

public class AirshipConfigOptions {

    public final String senderId;
    public final String productionAppKey;
    public final String productionAppSecret;
    public final boolean inProduction;

    private AirshipConfigOptions(Builder builder) {
        senderId = builder.senderId;
        productionAppKey = builder.productionAppKey;
        productionAppSecret = builder.productionAppSecret;
        inProduction = builder.inProduction;
    }

    public static class Builder {
        private String senderId;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean inProduction;

        public Builder setGcmSender(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder setProductionAppKey(String appKey) {
            productionAppKey = appKey;
            return this;
        }

        public Builder setProductionAppSecret(String appSecret) {
            productionAppSecret = appSecret;
            return this;
        }

        public Builder setInProduction(boolean production) {
            inProduction = production;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
