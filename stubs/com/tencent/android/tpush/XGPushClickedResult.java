/* Stand-in for the Tencent XG push SDK (not served by a registry): a clicked notification. */
package com.tencent.android.tpush;

/**
 * Has no members here, unlike the SDK's class, which carries the clicked message's details.
 */
public class XGPushClickedResult {
}
