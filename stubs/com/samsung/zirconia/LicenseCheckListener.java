/* Stand-in for Samsung's Zirconia licence library (not served by a registry): the result listener. */
package com.samsung.zirconia;

public interface LicenseCheckListener {
    void licenseCheckedAsValid();

    void licenseCheckedAsInvalid();
}
