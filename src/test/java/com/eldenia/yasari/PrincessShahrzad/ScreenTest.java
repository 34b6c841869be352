/*
 * Drives the Audio521004 screen under Robolectric and checks it through its views: the action bar,
 * the playlist rows read back from the RecyclerView, the track title and times, and the play and
 * pause buttons. The first test taps a row, settles and advances the host, and reads the
 * AudioService state and the starred row. It then long-presses another row and picks Share from
 * the dialog that opens. The second test plays a row, recreates the activity and checks that the
 * current row, the pause button and the action-bar refresh item are still there.
 */
package com.eldenia.yasari.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Host host = new Host();

    /**
     * The found view is cast to TextView, so the id must name a TextView under root; an id that is
     * absent gives a NullPointerException and fails the test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Each row as "title / description", with "*" before the current one. */
    private static List<String> rows(Audio521004 a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only the children the RecyclerView has laid out are read, not the adapter's full count;
        // all three rows of the packaged playlist are laid out here.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A visible item icon marks the current row, so after the second row is tapped its
            // entry reads "*Silence Two / ...".
            rows.add((row.findViewById(R.id.item_icon).getVisibility() == View.VISIBLE ? "*" : "")
                    + text(row, R.id.item_title) + " / " + text(row, R.id.item_description));
        }
        return rows;
    }

    /** The action bar's menu view (the framework options menu is shown there). */
    private static ActionMenuView actionMenu(View view) {
        // Depth-first search: the loop stops at the first ActionMenuView found, and a leaf that is
        // not a ViewGroup gives null.
        ActionMenuView found = view instanceof ActionMenuView ? (ActionMenuView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = actionMenu(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    @Test
    public void opensTheScreenPlaysATappedRowAndOffersTheRowMenu() {
        Host.media(30000);
        Audio521004 a = host.launch().get();
        assertEquals("Audio", a.getActionBar().getTitle().toString());
        // no parent screen in activity_000_classes: no up arrow
        assertEquals(0, a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(List.of("Silence One / A placeholder track of one second of silence",
                "Silence Two / A placeholder track of two seconds of silence",
                "Silence Three / A placeholder track of three seconds of silence"), rows(a));
        View screen = a.getWindow().getDecorView();
        assertEquals("no track", text(screen, R.id.track_title));
        // Joining the two labels checks both at once; before anything plays, each reads "0:00".
        assertEquals("0:00/0:00", text(screen, R.id.time_current) + "/" + text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertFalse(a.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        // the toolbar swatch: the theme's colorPrimary behind the bar, the toolbar style's icon colour
        assertEquals(0xFF3F51B5, ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) a.findViewById(R.id.time_total)).getCurrentTextColor());

        RecyclerView list = a.findViewById(R.id.recycler);
        // The second child is the second row, so the service should be playing the second track,
        // "Silence Two".
        list.getChildAt(1).performClick();
        // settle and then advance(1000) give the service time to start before its state and the
        // rows are read.
        host.settle();
        host.advance(1000);
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Silence Two", service.getCurrentItem().title);
        assertEquals("*Silence Two / A placeholder track of two seconds of silence", rows(a).get(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

        // a long press opens the row's context menu; the chosen entry reaches onContextItemSelected
        list.getChildAt(2).performLongClick();
        // The row's context menu appears as an AlertDialog, so the latest dialog is cast and its
        // list adapter supplies the labels.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            labels.add(entries.getAdapter().getItem(i).toString());
        }
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share"), labels);
        // Position 4 is "Share", the fifth label; the long-pressed row was the third, so the
        // shared text names "Silence Three".
        shadowOf(entries).performItemClick(4);
        // Robolectric records the ACTION_SEND activity instead of launching it, so its intent can
        // be inspected.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Silence Three", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void keepsTheScreenAcrossARecreate() {
        Host.media(30000);
        // The controller is kept so that the same activity can be recreated later.
        ActivityController<Audio521004> controller = host.launch();
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.settle();
        host.advance(1000);
        // recreate destroys and rebuilds the activity; the settle after it lets the rebuilt screen
        // catch up before its views are read.
        controller.recreate();
        host.settle();
        Audio521004 a = controller.get();
        assertEquals("Audio", a.getActionBar().getTitle().toString());
        assertEquals("Silence One", text(a.getWindow().getDecorView(), R.id.track_title));
        // The star on row 0 shows that the rebuilt screen picked up the current track instead of
        // starting again at "no track".
        assertEquals("*Silence One / A placeholder track of one second of silence", rows(a).get(0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // the options menu is shown in the action bar, with the playlist manager's refresh item
        ActionMenuView menu = actionMenu(a.getWindow().getDecorView());
        assertNotNull(menu.getMenu().findItem(R.id.refresh));
        // A non-empty child count means the bar actually laid out menu items, not just that the
        // menu holds them.
        assertTrue(menu.getChildCount() > 0);
    }
}
