package app.chat;

/**
 * Marks an activity that ActivityErrorReporter does not hand to the error reporter.
 */
interface NoReportActivity {
}
