// Stand-in for com.qualaroo.SurveyOptions (the survey SDK, not served here).
package com.qualaroo;

public final class SurveyOptions {

    private final boolean ignoreSurveyTargeting;

    private SurveyOptions(boolean ignoreSurveyTargeting) {
        this.ignoreSurveyTargeting = ignoreSurveyTargeting;
    }

    public boolean ignoreSurveyTargeting() {
        return ignoreSurveyTargeting;
    }

    public static final class Builder {
        private boolean ignoreSurveyTargeting;

        public Builder ignoreSurveyTargeting(boolean ignore) {
            this.ignoreSurveyTargeting = ignore;
            return this;
        }

        public SurveyOptions build() {
            return new SurveyOptions(ignoreSurveyTargeting);
        }
    }
}
