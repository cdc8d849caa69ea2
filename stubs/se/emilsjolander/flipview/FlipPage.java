/* Stand-in for the FlipView library (not served by a registry): a page view that FlipView can flip. During a flip
 * the page hands its state to a buddy page, which FlipView folds away over the new page. */
package se.emilsjolander.flipview;

import android.view.View;

public interface FlipPage {
    /** The page leaves the flip view (fully, with everything it runs, when release is true). */
    void releasePage(boolean release);

    /** The page is no longer shown: it stops what it runs. */
    void stopPage();

    /** The buddy that mirrors this page while it is flipped away, or null when the flip is over. */
    void setBuddy(View buddy);

    /** Whether the page takes a flip gesture now. */
    default boolean isPageActive() {
        return true;
    }
}
