package com.rsa.jcm.ec;

public final class VersionInfo {
  private VersionInfo() {

  }

  public static String getVersionString() {
    return "6.1"; //$NON-NLS-1$
  }

  public static double getVersionDouble() {
    return 6.1;
  }

  /**
   * Produces the module name, the version and two fixed build tokens, separated by spaces.
   */
  public static String getBuildInfo() {
    final StringBuffer buildInfo = new StringBuffer();

    buildInfo.append("BSAFE Java Crypto Module "); //$NON-NLS-1$
    buildInfo.append(getVersionString());
    buildInfo.append(" "); //$NON-NLS-1$
    buildInfo.append("20120702"); //$NON-NLS-1$
    buildInfo.append(" "); //$NON-NLS-1$
    buildInfo.append("1648"); //$NON-NLS-1$

    return buildInfo.toString();
  }

  /**
   * Returns the Product name. For example, Java Crypto Module.
   * @return The Product name
   */
  public static String getProductName() {
    // Checked on every call, so the returned name follows the FIPS mode in force at that moment.
    if (FipsState.isFipsMode()) {
        return "Java Crypto Module FIPS140"; //$NON-NLS-1$
    }
    return "Java Crypto Module"; //$NON-NLS-1$
  }
}
