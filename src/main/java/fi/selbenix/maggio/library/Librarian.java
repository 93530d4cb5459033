/*
 * Routes logging and crash reporting to Sentry: setUpCrashReportSystem initializes the SDK with a
 * DSN from resources and a release name built from the version name, then installs
 * LibrarianErrorReporter so RichieErrorReporting forwards breadcrumbs and errors back into
 * addBreadcrumb and reportException. reportException always logs locally first and swallows any
 * exception thrown by the Sentry calls. The version helpers read package info and, if the lookup
 * fails, report it and return fixed defaults.
 */
package fi.selbenix.maggio.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.ErrorReporting;
import fi.selbenix.common.utils.RichieErrorReporting;

import io.sentry.android.core.SentryAndroid;
import io.sentry.core.Sentry;

import java.util.ArrayList;
import java.util.Arrays;

public class Librarian {
  public static void reportException(String message, Throwable throwable) {
    Log.error(message, throwable);
    try {
      if (throwable == null) {
        // A null throwable is replaced so Sentry still receives an exception, whose stack trace
        // then points at this call rather than being empty.
        throwable = new LoggingThrowable(message, null);
      }
      // The fingerprint is the message plus a fixed string, so reports with the same message group
      // into one issue whatever their stack traces.
      Sentry.setFingerprint(new ArrayList<>(Arrays.asList(message, "202104.18")));
      Sentry.captureException(throwable, message);
    } catch (Exception ignored) {
    }
  }

  public static void addBreadcrumb(String message) {
    try {
      Sentry.addBreadcrumb(message);
    } catch (Exception ignored) {
    }
  }

  public static void setUpCrashReportSystem(Application application) {
    String clientVersion = getClientVersion(application);
    SentryAndroid.init(application, options -> {
      options.setDsn(LibraryDeployment.getSentryId(application));
      options.setEnableSessionTracking(true);
      options.setRelease("standalone-android-" + clientVersion);
    });
    Sentry.setTag("packageName", application.getPackageName());
    RichieErrorReporting.INSTANCE.configure(new LibrarianErrorReporter());
  }

  public static String getAuthorizationIdentifier(Context context) {
    return context.getResources().getString(R.string.m_authorization_identifier);
  }

  public static String getBuildVersion(Context context) {
    try {
      return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      reportException("could not get package info", e);
      return "1";
    }
  }

  public static String getClientVersion(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      reportException("could not get package info", e);
      return "1.0";
    }
  }

  public static class LibrarianErrorReporter implements ErrorReporting {
    /**
     * Private, so only Librarian creates it, which happens once per call to
     * setUpCrashReportSystem.
     */
    private LibrarianErrorReporter() {
    }

    @Override
    public void addBreadcrumb(String s) {
      Librarian.addBreadcrumb(s);
    }

    @Override
    public void sendErrorReport(Throwable throwable) {
      Librarian.reportException(throwable.getMessage(), throwable);
    }

    @Override
    public void sendErrorReport(String s) {
      Librarian.reportException(s, null);
    }
  }
}
