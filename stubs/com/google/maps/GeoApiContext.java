// Stand-in for the Google Maps web services client's GeoApiContext: holds the API key; nothing here goes to the network.
package com.google.maps;

public class GeoApiContext {
    final String apiKey;

    GeoApiContext(String apiKey) {
        this.apiKey = apiKey;
    }

    public static class Builder {
        private String apiKey;

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public GeoApiContext build() {
            return new GeoApiContext(apiKey);
        }
    }
}
