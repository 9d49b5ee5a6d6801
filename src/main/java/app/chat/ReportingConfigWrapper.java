/*
 * Answers each ACRA report setting by asking a delegate configuration when one is set, and
 * otherwise by returning a fixed default. Each accessor reads the public delegate field on every
 * call, so replacing or clearing it changes all later answers at once. Two accessors differ from
 * this pattern: reportEmailSubject checks applicationLogFile before the delegate, and
 * annotationType always goes to the delegate.
 */
package app.chat;

import java.lang.annotation.Annotation;

import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.sender.HttpSender;

public final class ReportingConfigWrapper implements AcraReportConfig {
    private String[] additionalSharedPreferences = null;
    private Boolean checkReportLock = null;
    private Integer connectionTimeout = null;
    private Boolean deleteOldUnsentReports = null;
    private String[] excludedSettingsKeys = null;
    private Boolean handleSilentReports = null;
    private Integer maxSendRetries = null;
    private String formKey = null;
    /**
     * When set, this value is returned as the report email subject ahead of anything the delegate
     * gives.
     */
    public String applicationLogFile = null;
    private String formUriBasicAuthLogin = null;
    private String formUriBasicAuthPassword = null;
    private ReportField[] reportFields = null;
    private Boolean includeDeviceId = null;
    private String[] logcatFilters = null;
    private String sharedPreferencesName = null;
    private Integer reportQueueSize = null;
    private ReportingInteractionMode interactionMode = null;
    /**
     * Public and mutable. Null means every accessor except annotationType falls back to its
     * built-in default.
     */
    public AcraReportConfig delegate = null;
    private Integer notificationTitleResId = null;
    private Integer dialogIconResId = null;
    private Integer notificationTextResId = null;
    private Integer dialogTitleResId = null;
    private Integer dialogTextResId = null;
    private Integer notificationIconResId = null;
    private Integer dialogCommentResId = null;
    private Integer dialogEmailPromptResId = null;
    private Integer dialogPositiveButtonResId = null;
    private Integer dialogNegativeButtonResId = null;
    private Integer dialogAcceptanceResId = null;
    private Integer mailTo = null;
    private String reportTitle = null;
    private Integer socketTimeout = null;
    private Boolean sendAsync = null;
    private Boolean includeCrashLogs = null;
    private String[] disabledCustomFields = null;
    private String[] reportSubject = null;
    private String formUri = null;
    private Integer logcatMaxLines = null;
    private String reportFileName = null;
    private Boolean sendReportsOnStart = null;
    private HttpSender.Method httpMethod = null;
    private HttpSender.Type reportContentType = null;

    /**
     * A null delegate is accepted and selects the defaults.
     */
    public ReportingConfigWrapper(AcraReportConfig delegate) {
        this.delegate = delegate;
    }

    @Override
    public final String[] customReportFields() {
        if (this.delegate != null) {
            return this.delegate.customReportFields();
        }
        // A new empty array is returned on each call, as with the other array defaults, so a
        // caller may change it without affecting later results.
        return new String[0];
    }

    @Override
    public final String[] excludeFields() {
        if (this.delegate != null) {
            return this.delegate.excludeFields();
        }
        return new String[0];
    }

    @Override
    public final Class<? extends Annotation> annotationType() {
        // There is no default here, so the delegate must be set before this is called.
        return this.delegate.annotationType();
    }

    @Override
    public final int toastTimeoutMs() {
        if (this.delegate != null) {
            return this.delegate.toastTimeoutMs();
        }
        // The default toast time is 3000 ms, three seconds.
        return 3000;
    }

    @Override
    public final ReportField[] reportFields() {
        if (this.delegate != null) {
            return this.delegate.reportFields();
        }
        return new ReportField[0];
    }

    @Override
    public final boolean sendReportsSilently() {
        if (this.delegate != null) {
            return this.delegate.sendReportsSilently();
        }
        // Without a delegate, reports are sent silently, which matches the SILENT interaction mode
        // default further down.
        return true;
    }

    @Override
    public final boolean alsoReportToFramework() {
        if (this.delegate != null) {
            return this.delegate.alsoReportToFramework();
        }
        return true;
    }

    @Override
    public final int maxSendRetries() {
        if (this.delegate != null) {
            return this.delegate.maxSendRetries();
        }
        // Up to 5 send retries by default, kept separate from the 3 connection retries in
        // connectionRetries.
        return 5;
    }

    @Override
    public final boolean deleteUnapprovedReports() {
        if (this.delegate != null) {
            return this.delegate.deleteUnapprovedReports();
        }
        // This delete flag and deleteOldUnsentReports both default to false.
        return false;
    }

    @Override
    public final String formKey() {
        if (this.delegate != null) {
            return this.delegate.formKey();
        }
        return "";
    }

    @Override
    public final String reportEmailSubject() {
        // The log file field wins over the delegate. Only when it is null do the delegate or the
        // empty default apply.
        if (this.applicationLogFile != null) {
            return this.applicationLogFile;
        }
        if (this.delegate != null) {
            return this.delegate.reportEmailSubject();
        }
        return "";
    }

    @Override
    public final String userEmailAddress() {
        if (this.delegate != null) {
            return this.delegate.userEmailAddress();
        }
        // The default is the sentinel string that isNullOrAcraNullString recognises, so callers
        // can treat a missing address like null.
        return "ACRA-NULL-STRING";
    }

    @Override
    public final String userCommentLabel() {
        if (this.delegate != null) {
            return this.delegate.userCommentLabel();
        }
        // Uses the same sentinel default as userEmailAddress.
        return "ACRA-NULL-STRING";
    }

    @Override
    public final boolean deleteOldUnsentReports() {
        if (this.delegate != null) {
            return this.delegate.deleteOldUnsentReports();
        }
        return false;
    }

    @Override
    public final String[] logcatArguments() {
        if (this.delegate != null) {
            return this.delegate.logcatArguments();
        }
        // The default logcat arguments ask for the last 100 lines (-t 100) with time-stamped
        // output (-v time). The 100 is written out here and does not follow logcatLineLimit.
        return new String[]{"-t", Integer.toString(100), "-v", "time"};
    }

    @Override
    public final String mailTo() {
        if (this.delegate != null) {
            return this.delegate.mailTo();
        }
        return "";
    }

    @Override
    public final int connectionRetries() {
        if (this.delegate != null) {
            return this.delegate.connectionRetries();
        }
        return 3;
    }

    @Override
    public final ReportingInteractionMode reportingInteractionMode() {
        if (this.delegate != null) {
            return this.delegate.reportingInteractionMode();
        }
        // SILENT is ACRA's mode for sending reports without asking the user, consistent with
        // sendReportsSilently defaulting to true.
        return ReportingInteractionMode.SILENT;
    }

    @Override
    public final int notificationTextResId() {
        if (this.delegate != null) {
            return this.delegate.notificationTextResId();
        }
        // Android never assigns resource id 0, so the 0 defaults here and below mean no resource
        // is given.
        return 0;
    }

    @Override
    public final int dialogTitleResId() {
        if (this.delegate != null) {
            return this.delegate.dialogTitleResId();
        }
        return 0;
    }

    @Override
    public final int dialogIconResId() {
        if (this.delegate != null) {
            return this.delegate.dialogIconResId();
        }
        // The two icon defaults are platform drawables: an alert icon for the dialog and an error
        // status icon for the notification.
        return android.R.drawable.ic_dialog_alert;
    }

    @Override
    public final int negativeButtonResId() {
        if (this.delegate != null) {
            return this.delegate.negativeButtonResId();
        }
        return 0;
    }

    @Override
    public final int positiveTextResId() {
        if (this.delegate != null) {
            return this.delegate.positiveTextResId();
        }
        return 0;
    }

    @Override
    public final int sharedPreferenceMode() {
        if (this.delegate != null) {
            return this.delegate.sharedPreferenceMode();
        }
        // Mode 0 is Context.MODE_PRIVATE.
        return 0;
    }

    @Override
    public final int notificationIconResId() {
        if (this.delegate != null) {
            return this.delegate.notificationIconResId();
        }
        return android.R.drawable.stat_notify_error;
    }

    @Override
    public final int notificationTitleResId() {
        if (this.delegate != null) {
            return this.delegate.notificationTitleResId();
        }
        return 0;
    }

    @Override
    public final int dialogTextResId() {
        if (this.delegate != null) {
            return this.delegate.dialogTextResId();
        }
        return 0;
    }

    @Override
    public final int commentPromptResId() {
        if (this.delegate != null) {
            return this.delegate.commentPromptResId();
        }
        return 0;
    }

    @Override
    public final int emailPromptResId() {
        if (this.delegate != null) {
            return this.delegate.emailPromptResId();
        }
        return 0;
    }

    @Override
    public final int positiveButtonResId() {
        if (this.delegate != null) {
            return this.delegate.positiveButtonResId();
        }
        return 0;
    }

    @Override
    public final String reportTitle() {
        if (this.delegate != null) {
            return this.delegate.reportTitle();
        }
        return "";
    }

    @Override
    public final int socketTimeoutMs() {
        if (this.delegate != null) {
            return this.delegate.socketTimeoutMs();
        }
        // The default socket timeout is 5000 ms, five seconds.
        return 5000;
    }

    @Override
    public final boolean requireWifiForSending() {
        if (this.delegate != null) {
            return this.delegate.requireWifiForSending();
        }
        // requireWifiForSending and deferReportsOnStartup both default to false.
        return false;
    }

    @Override
    public final boolean includePackageInfo() {
        if (this.delegate != null) {
            return this.delegate.includePackageInfo();
        }
        return true;
    }

    @Override
    public final String[] additionalHeaders() {
        if (this.delegate != null) {
            return this.delegate.additionalHeaders();
        }
        return new String[0];
    }

    @Override
    public final String[] additionalSharedPreferences() {
        if (this.delegate != null) {
            return this.delegate.additionalSharedPreferences();
        }
        return new String[0];
    }

    @Override
    public final String sharedPreferenceName() {
        if (this.delegate != null) {
            return this.delegate.sharedPreferenceName();
        }
        return "";
    }

    @Override
    public final String reportDescription() {
        if (this.delegate != null) {
            return this.delegate.reportDescription();
        }
        return "";
    }

    @Override
    public final int logcatLineLimit() {
        if (this.delegate != null) {
            return this.delegate.logcatLineLimit();
        }
        // 100 lines, the same count written into the default logcat arguments, though the two are
        // not linked.
        return 100;
    }

    @Override
    public final String formUri() {
        if (this.delegate != null) {
            return this.delegate.formUri();
        }
        // The default form address carries a %s placeholder. This class only returns the string
        // and fills nothing in.
        return "https://docs.google.com/spreadsheet/formResponse?formkey=%s&ifq";
    }

    @Override
    public final boolean deferReportsOnStartup() {
        if (this.delegate != null) {
            return this.delegate.deferReportsOnStartup();
        }
        return false;
    }

    @Override
    public final HttpSender.Method httpMethod() {
        if (this.delegate != null) {
            return this.delegate.httpMethod();
        }
        // Without a delegate, the defaults are the POST method and the FORM content type from
        // httpSenderType.
        return HttpSender.Method.POST;
    }

    @Override
    public final HttpSender.Type httpSenderType() {
        if (this.delegate != null) {
            return this.delegate.httpSenderType();
        }
        return HttpSender.Type.FORM;
    }

    /**
     * True for null and for the sentinel string that userEmailAddress and userCommentLabel return
     * when no delegate is set, so callers can test both cases in one call.
     */
    public static boolean isNullOrAcraNullString(String s) {
        return s == null || "ACRA-NULL-STRING".equals(s);
    }
}
