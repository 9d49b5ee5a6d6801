/*
 * Declares an annotation, kept at runtime and inherited by subclasses, that a type carries to hold
 * crash-report settings. The settings cover dialog, toast and notification resources, report
 * fields, logcat arguments, shared preferences and HTTP sending options with retry and timeout
 * limits. Because retention is RUNTIME and the annotation is @Inherited, its values can be read by
 * reflection from the annotated class or from any subclass of it.
 */
package app.chat;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.sender.HttpSender;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AcraReportConfig {
    int dialogIconResId() default android.R.drawable.ic_dialog_alert;
    int positiveButtonResId() default 0;
    int positiveTextResId() default 0;
    int negativeButtonResId() default 0;
    String[] customReportFields() default {};
    String[] excludeFields() default {};
    /**
     * The default arguments ask logcat for the last 100 lines in time format. logcatLineLimit also
     * defaults to 100, but it is a separate element, so changing one does not change the other.
     */
    String[] logcatArguments() default {"-t", "100", "-v", "time"};
    boolean sendReportsSilently() default true;
    String mailTo() default "";
    String[] additionalHeaders() default {};
    /**
     * This retry count is separate from maxSendRetries, which defaults to 5.
     */
    int connectionRetries() default 3;
    int dialogTitleResId() default 0;
    String[] additionalSharedPreferences() default {};
    int emailPromptResId() default 0;
    int commentPromptResId() default 0;
    String reportTitle() default "";
    int logcatLineLimit() default 100;
    int notificationTitleResId() default 0;
    String sharedPreferenceName() default "";
    HttpSender.Type httpSenderType() default HttpSender.Type.FORM;
    String reportEmailSubject() default "";
    String reportDescription() default "";
    boolean alsoReportToFramework() default true;
    int sharedPreferenceMode() default 0;
    HttpSender.Method httpMethod() default HttpSender.Method.POST;
    boolean deleteOldUnsentReports() default false;
    /**
     * Both timeouts are in milliseconds: 5000 is five seconds here, and toastTimeoutMs is three
     * seconds.
     */
    int socketTimeoutMs() default 5000;
    int dialogTextResId() default 0;
    /**
     * formKey is the only element without a default, so every use of the annotation must supply
     * it.
     */
    String formKey();
    ReportingInteractionMode reportingInteractionMode() default ReportingInteractionMode.SILENT;
    String formUri() default "https://docs.google.com/spreadsheet/formResponse?formkey=%s&ifq";
    boolean deleteUnapprovedReports() default false;
    boolean deferReportsOnStartup() default false;
    boolean includePackageInfo() default true;
    ReportField[] reportFields() default {};
    String userCommentLabel() default "ACRA-NULL-STRING";
    int toastTimeoutMs() default 3000;
    String userEmailAddress() default "ACRA-NULL-STRING";
    int maxSendRetries() default 5;
    boolean requireWifiForSending() default false;
    int notificationIconResId() default android.R.drawable.stat_notify_error;
    int notificationTextResId() default 0;
}
