/*
 * Collects details about the current user, the app, the domain and the device, and opens an email
 * app with a feedback message addressed to a fixed address. The subject and body come from string
 * resources filled in with those values. An analytics event is logged before the mail is built.
 * When no installed app can handle the mail intent, an informational error popup is shown instead.
 */
package com.galvevik.vera.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;

public class FeedbackSender {

    public FeedbackSender() {
    }

    public void sendFeedBack(Context context) {
        String userName = "";
        String userPhone = "";
        String userID = "";
        UserProfile currUserProfile = UserProfile.getCurrent();

        // Each profile field falls back to an empty string, so a missing profile or a null field
        // still formats as blank text.
        if (currUserProfile != null) {
            userPhone = currUserProfile.currentPlmnNumber != null ? currUserProfile.currentPlmnNumber : "";
            userID = currUserProfile.userId != null ? currUserProfile.userId : "";
            userName = currUserProfile.userName != null ? currUserProfile.userName : "";
        }
        FirebaseHandler.logAnalytics(context, "feedback");

        // ACTION_SENDTO with a bare mailto: URI limits matches to email apps, so the recipient has
        // to go in EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@feedback.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.feedback_mail_subject), context.getString(R.string.application_name)));

        String softwareVersion =  DeviceProperties.getApplicationVersion(context);
        String domainName = "UNKNOWN";

        // Without a stored domain, the body reports UNKNOWN.
        if (Domain.hasDomain(context)) {
            domainName =  Domain.getDomain(context);
            // strip the 8-character scheme prefix
            domainName = domainName.substring(8, domainName.length());
        }
        String osReleaseLabel = DeviceProperties.getOSVersion();
        String deviceLabel = DeviceProperties.getDeviceName();
        // Joins the user id and the device id, so user 42 gives "42 / " followed by the device id;
        // with no profile, the label starts with " / ".
        String userIDLabel = userID + " / " + DeviceProperties.getDeviceID();


        // The argument order must match the placeholder order in feedback_mail_body.
        String mailBody = String.format(context.getString(R.string.feedback_mail_body),
                userName, userIDLabel, userPhone,
                softwareVersion, domainName, osReleaseLabel, deviceLabel);

        Logger.d("Body sending email " + mailBody);
        intent.putExtra(Intent.EXTRA_TEXT, mailBody);

        // resolveActivity returns null when no app handles the intent; calling startActivity in
        // that case would throw ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            ErrorManager.showPopup(App.getAppContext(), R.string.error_no_mailler, "", ErrorManager.ErrorLevel.INFO);
        }
    }
}
