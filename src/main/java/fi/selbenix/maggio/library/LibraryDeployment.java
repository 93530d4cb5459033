/*
 * Fixes deployment settings for this build: assertions run in non-debug mode, preview is always
 * off, and the Sentry DSN comes from a string resource.
 */
package fi.selbenix.maggio.library;

import android.content.Context;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.Assertions;

public class LibraryDeployment {
  public static void setAssertDebugMode() {
    Assertions.setDebugBuild(false);
  }

  public static String getSentryId(Context baseContext) {
    return baseContext.getString(R.string.m_sentry_id);
  }

  public static boolean isPreview() {
    return false;
  }
}
