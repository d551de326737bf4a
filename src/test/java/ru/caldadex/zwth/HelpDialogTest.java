/*
 * Opens the help dialog from the main menu twice, each time checking the version line and
 * following one link. Following a link closes help and shows a page dialog whose text equals the
 * matching help string. links and pages are parallel arrays indexed by the same i. Each page is
 * dismissed at the end of the loop, so the next pass opens help again from the menu.
 */
package ru.caldadex.zwth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpDialogTest {

    @Test
    public void helpShowsVersionAndOpensEachPage() throws Exception {
        AppTestSupport.buildDatabase();
        ZWthActivity activity = Robolectric.buildActivity(ZWthActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        int[] links = {R.id.tvHDInterface, R.id.tvHDColors};
        int[] pages = {R.string.help_interface, R.string.help_color};
        for (int i = 0; i < 2; i++) {
            shadowOf(activity).clickMenuItem(R.id.mZMHelp);
            Dialog help = ShadowDialog.getLatestDialog();
            assertTrue(help.isShowing());
            // The version line is matched exactly on both passes.
            assertEquals("2.0 (7)", ((TextView) help.findViewById(R.id.tvHDVersion)).getText().toString());
            help.findViewById(links[i]).performClick();
            assertFalse(help.isShowing());
            Dialog page = ShadowDialog.getLatestDialog();
            assertTrue(page.isShowing());
            // The page's content view holds a scroll container, and that container's first child
            // is the text view compared below.
            ViewGroup scroll = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(activity.getString(pages[i]), ((TextView) scroll.getChildAt(0)).getText().toString());
            page.dismiss();
        }
    }
}
