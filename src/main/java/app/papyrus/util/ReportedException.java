/*
 * Checked exception that carries only a message, built by AppPackageUtils.reportError for
 * Crashlytics.
 */
package app.papyrus.util;

final class ReportedException extends Exception {

  public ReportedException(String error) {
    super(error);
  }
}
