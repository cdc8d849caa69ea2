/* Stand-in for the Play licensing library (not served by a registry): the callback a licence check ends in. */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
    enum ApplicationErrorCode {
        INVALID_PACKAGE_NAME,
        NOT_MARKET_MANAGED
    }

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);
}
