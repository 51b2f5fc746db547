// Stand-in for com.qualaroo.SurveyOptions (the survey SDK, not served here).
package com.qualaroo;

public final class SurveyOptions {

    private SurveyOptions() {
    }

    public static final class Builder {

        public Builder ignoreSurveyTargeting(boolean ignore) {
            return this;
        }

        public SurveyOptions build() {
            return new SurveyOptions();
        }
    }
}
