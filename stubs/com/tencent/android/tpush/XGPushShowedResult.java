/* Stand-in for the Tencent XG push SDK (not served by a registry): a shown notification. */
package com.tencent.android.tpush;

/**
 * Has no members here, unlike the SDK's class, which carries the shown message's details.
 */
public class XGPushShowedResult {
}
