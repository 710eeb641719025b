package com.valrorio.appviewer.requests;

import android.content.Context;

import org.json.JSONObject;

/**
 * Ends the signed-in user's session on the server: POST to the app's logout URL. The reply has no
 * body and there is no response listener.
 */
public class LogoutRequest extends BearerJSONRequest<Void> {

    private LogoutRequest(Builder builder) {
        super(builder.context, builder.url, (Listener<Void>) null, builder.errorListener);
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected Void parseJSON(JSONObject json) {
        return null;
    }

    public static class Builder {
        private Context context;
        private String url;
        private ErrorListener errorListener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public LogoutRequest build() {
            return new LogoutRequest(this);
        }
    }
}
