/*
 * Builds Intents for sharing the app, sending mail, WhatsApp and SMS messages, dialling, and
 * sharing files. onShareClick and onFeedbackClick start their activity themselves; the other
 * public methods return an Intent for the caller to start, and the mail and WhatsApp builders
 * return null when no installed app can handle it. Files are passed as FileProvider content URIs,
 * with read permission granted to the receiver. The class holds no state, so any instance serves
 * for any call.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;

import com.jallemex.constructioncostmanager.R;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CommunicationHelper {

    public static final int REQUEST_CODE_SMS = 1003;
    public static final int REQUEST_CODE_CALL = 1001;
    public static final int REQUEST_CODE_MAIL = 1002;
    public static final int REQUEST_CODE_WHATSAPP = 1004;

    /**
     * Starts a chooser whose main entry is a mail intent, then adds one explicit text intent per
     * installed app from a fixed set of package-name fragments, each with its own share text.
     * Example: a package named com.whatsapp contains "whatsapp", so it gets a LabeledIntent
     * carrying R.string.share_whatsapp with the app's own label and icon.
     */
    public void onShareClick(Context context) {
        Resources resources = context.getResources();

        Intent email = new Intent();

        email.setAction(Intent.ACTION_SEND);
        // The flag-taking fromHtml exists only from API 24; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= 24) {
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(resources.getString(R.string.share_email_native), Html.FROM_HTML_MODE_COMPACT));
        } else {
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(resources.getString(R.string.share_email_native)));
        }
        email.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_email_subject));
        email.setType("message/rfc822");

        PackageManager pm = context.getPackageManager();
        // Used only for the query below: every activity that accepts plain-text ACTION_SEND is a
        // candidate.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        Intent openInChooser = Intent.createChooser(email, resources.getString(R.string.share_chooser_text));

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label, append it, and repackage it in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // A mail app found here becomes the target of the mail intent instead of getting an
            // entry of its own.
            if (packageName.contains("android.email")) {
                email.setPackage(packageName);
            } else if (packageName.contains("twitter") || packageName.contains("instagram") || packageName.contains("pinterest")
                    || packageName.contains("whatsapp") || packageName.contains("facebook") || packageName.contains("mms")
                    || packageName.contains("android.gm")) {

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chain tests the fragments in the same order as the condition above, so a
                // package matching several of them gets the text of the first.
                if (packageName.contains("twitter")) {
                    intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_twitter));
                } else if (packageName.contains("instagram")) {
                    intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_instagram));
                } else if (packageName.contains("pinterest")) {
                    intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_pinterest));
                } else if (packageName.contains("whatsapp")) {
                    intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_whatsapp));
                } else if (packageName.contains("facebook")) {
                    intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_facebook));
                } else if (packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_sms));
                } else if (packageName.contains("android.gm")) {
                    // The Gmail entry gets the HTML mail text and a subject, and is typed as a
                    // mail message like the chooser's own intent.
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(resources.getString(R.string.share_email_gmail)));
                    intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_email_subject));
                    intent.setType("message/rfc822");
                }

                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }

        // convert intentList to array
        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);

        // EXTRA_INITIAL_INTENTS makes the chooser list these entries ahead of the targets resolved
        // for the mail intent.
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        context.startActivity(openInChooser);
    }

    /**
     * Returns a send intent with a subject, optional text and optional attachment, or null when no
     * app resolves it; callers must handle the null.
     */
    private Intent getSendMailIntent(Context context, String mailaddress, String subject, String message, File file) {
        // select email app indep. of the platform
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        // As the selector, this mailto: SENDTO intent limits resolution to mail apps, while the
        // ACTION_SEND intent still carries the extras and the attachment.
        selectorIntent.setData(Uri.parse("mailto:"));

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of addresses, here with a single entry.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mailaddress});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        if (message != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        }

        // needs to be added & used with uri!
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        emailIntent.setSelector(selectorIntent);
        if (file != null) {
            // The FileProvider authority is the package name; the grant flags above let the mail
            // app read the content URI.
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName(), file));
        }

        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
                return emailIntent;
        }

        return null;
    }

    public void onFeedbackClick(Context context, File file) {
        // send feedback mail with the given file as attachment
        Resources resources = context.getResources();

        // The empty message is still put as EXTRA_TEXT, since only null skips it.
        Intent sendMailIntent = getSendMailIntent(context
                , resources.getString(R.string.feedback_email_sent_to)
                , resources.getString(R.string.feedback_email_subject)
                , ""
                , file);

        // Without a mail app, nothing is started and no error is shown.
        if (sendMailIntent != null) {
            context.startActivity(sendMailIntent);
        }
    }

    public Intent onSendWhatsAppClick(Context context, String phoneNumber, String message) {
        try {
            // remove all leading zeros, plus signs and whitespace
            String regex = "(^0+)|([\\+\\s]+)";
            Pattern mPattern = Pattern.compile(regex);
            // Examples: "0049 170 12" loses its leading zeros and spaces and becomes "4917012",
            // and "+49 170" becomes "49170". The ^ anchor applies only to the start of the input,
            // so zeros after a leading plus stay: "+049" becomes "049".
            phoneNumber = phoneNumber.replaceAll(mPattern.pattern(), "");
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Restricting the package means resolution fails, and null is returned, when WhatsApp
            // is not installed.
            intent.setPackage("com.whatsapp");
            // The message is URL-encoded as UTF-8, so spaces become plus signs and other reserved
            // characters are percent-escaped.
            String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + URLEncoder.encode(message, "UTF-8");
            intent.setData(Uri.parse(url));

            if (intent.resolveActivity(packageManager) != null) {
                return intent;
            }
        } catch (Exception e) {
            // Any failure here, such as a null number or message, is only printed and leads to the
            // null return.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike the mail and WhatsApp builders, this always returns an intent, without checking that
     * any app resolves it.
     */
    public Intent onSendSmsClick(Context context, String phoneNumber, String message) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.putExtra("address", phoneNumber);
        smsIntent.putExtra("sms_body", message);
        smsIntent.setType("vnd.android-dir/mms-sms");
        return smsIntent;
    }

    public Intent onSendMailClick(Context context, String emailAddress, String subject, String message) {
        return getSendMailIntent(context, emailAddress, subject, message, null);
    }

    public Intent onStartCallClick(Context context, String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is needed.
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
    }

    public Intent onSharePdfFileClick(Context context, String filename) {

        Intent intent = new Intent(Intent.ACTION_SEND);

        File file = new File(filename);
        // If the file is missing, a bare ACTION_SEND intent comes back with no type, stream or
        // text.
        if (file.exists()) {
            intent.setType("application/pdf");
            // The read grant lets the receiving app open the content URI for the PDF.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName(), file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...");
            intent.putExtra(Intent.EXTRA_TEXT, "Sharing File...");
        }

        return intent;
    }

    public Intent onShareJsonFileClick(Context context, String name, File filename) {

        Intent intent = new Intent(Intent.ACTION_SEND);

        // Same path as the given File; the URI below is built from the original argument.
        File file = new File(filename.toString());
        if (file.exists()) {
            intent.setType("application/octet-stream");
            try {
                // The authority is the package name, as declared for the app's FileProvider.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.jallemex.constructioncostmanager", filename));
            } catch (NullPointerException ne) {
                Log.e("ccm", this.getClass().getName() + ">>onShareJsonFileClick>>(1568893862) exception building ur for share:" + ne.getMessage());
            } catch (IllegalArgumentException ie) {
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // provider's configured paths. Either failure is only logged, and the intent is
                // still returned without a stream.
                Log.e("ccm", this.getClass().getName() + ">>onShareJsonFileClick>>(1568903140) exception building ur for share:" + ie.getMessage());
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
            // The body text is just the file's name, while the subject is the name passed in.
            intent.putExtra(Intent.EXTRA_TEXT, filename.getName());
        }

        return intent;
    }
}
