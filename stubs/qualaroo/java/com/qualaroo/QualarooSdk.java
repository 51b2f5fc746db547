// Stand-in for com.qualaroo.QualarooSdk (the survey SDK, not served here): what an initialised SDK
// offers the app.
package com.qualaroo;

public interface QualarooSdk {

    void setUserProperty(String key, String value);

    void setPreferredLanguage(String iso2Language);

    void showSurvey(String alias, SurveyOptions options);
}
