/*
 * Checks the audio screen and the playing service together by working only the views, the options
 * menu and the context menu, then reading back both the service's state and what the views show.
 * setUp sets 30000 ms media, launches the activity and takes the service; each helper that clicks
 * a row, button or menu item then lets the host settle, so the service and the screen have handled
 * it before the asserts. host.advance moves time on, which the tests use to reach Playing, the end
 * of a track, a new position and the paused blink.
 */
package com.eldenia.yasari.PrincessShahrzad;

import static com.eldenia.yasari.PrincessShahrzad.AudioService.PlaybackState.Paused;
import static com.eldenia.yasari.PrincessShahrzad.AudioService.PlaybackState.Playing;
import static com.eldenia.yasari.PrincessShahrzad.AudioService.PlaybackState.Preparing;
import static com.eldenia.yasari.PrincessShahrzad.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 7 through the screen as the app joins it, with the service playing. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Host host = new Host();
    private Audio521004 a;
    private AudioService s;

    @Before
    public void setUp() {
        Host.media(30000);
        a = host.launch().get();
        s = host.service(AudioService.class);
    }

    /**
     * Child view i of the list; the tests treat it as playlist row i.
     */
    private View row(int i) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(i);
    }

    private void tap(int row) {
        row(row).performClick();
        host.settle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Calls the options handler directly with a fake item of that id, without opening the menu.
     */
    private void menu(int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Title of the service's current item, as opposed to what the bar shows.
     */
    private String playing() {
        return s.getCurrentItem().title;
    }

    @Test
    public void tappingARowPlaysItAndTheBarShowsIt() {
        // Row 1 is Silence Two; 200 ms after the tap it is Playing.
        tap(1);
        host.advance(200);
        assertEquals(Playing, s.getState());
        assertEquals("Silence Two", text(R.id.track_title));
        // 30000 ms of media shows as 0:30.
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // Only the playing row shows its icon.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.item_icon).getVisibility());
        assertNotEquals(View.VISIBLE, row(0).findViewById(R.id.item_icon).getVisibility());
        // After 3000 ms the time label reads 0:03 and the seek bar, counted in ms, reads 3000, so
        // 3000 / 1000 = 3.
        host.advance(3000);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void transportPausesResumesMovesAndStops() {
        click(R.id.play); // no row selected: the first row plays
        // 5200 ms gives a position well above zero to compare after the pause.
        host.advance(5200);
        assertEquals("Silence One", playing());
        click(R.id.pause);
        // Paused: 3000 ms pass and the position stays put; after resuming, 1000 ms add about 1000
        // to it, within 100.
        int position = s.getPosition();
        assertEquals(Paused, s.getState());
        host.advance(3000);
        assertEquals(position, s.getPosition());
        click(R.id.play);
        host.advance(1000);
        assertEquals(Playing, s.getState());
        assertEquals(position + 1000, s.getPosition(), 100);

        click(R.id.next);
        host.advance(200);
        assertEquals("Silence Two", playing());
        assertEquals("Silence Two", text(R.id.track_title));
        click(R.id.prev);
        host.advance(200);
        assertEquals("Silence One", playing());
        // Stop from the menu leaves the service Stopped with loading set, play shown and pause
        // hidden.
        menu(R.id.stop);
        assertEquals(Stopped, s.getState());
        assertTrue(s.isLoading() && shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void seekBarMovesThePlayer() {
        tap(0);
        host.advance(1200);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // The bar's maximum equals the track length in ms.
        assertEquals(30000, bar.getMax());
        // Calls the listener as a user drag (fromUser true) to 20000: the player seeks there, the
        // label reads 0:20, and 2000 ms later the position is near 22000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        host.settle();
        assertEquals(20000, s.getPosition(), 50);
        assertEquals("0:20", text(R.id.time_current));
        host.advance(2000);
        assertEquals(22000, s.getPosition(), 100);
    }

    @Test
    public void repeatAndShuffleDecideWhatFollowsTheEndOfATrack() {
        // 1000 ms media, so 1150 ms runs past the end of a track.
        Host.media(1000);
        // Row 2 is the last row.
        tap(2);
        host.advance(1150);
        assertEquals(Stopped, s.getState()); // OFF: after the last row playback stops

        // From OFF one tap gives ONE_TRACK, and a toast names the mode.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
        tap(2);
        host.advance(1150);
        // With ONE_TRACK the same track starts over, so it is Preparing again.
        assertEquals(Preparing, s.getState());
        assertEquals("Silence Three", playing());

        // A second tap gives ALL_TRACKS; when Silence Three ends the list wraps to Silence One.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
        host.advance(1150);
        assertEquals("Silence One", playing());

        // Each menu item sets its mode outright, whatever the current mode is.
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, s.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());

        menu(R.id.stop);
        // With shuffle on, the track after an end is the next entry in shuffleOrder, not the next
        // row: starting from row order[0] plays order[1], then order[2].
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
        List<Integer> order = s.getPlaylist().shuffleOrder;
        tap(order.get(0));
        host.advance(1150);
        assertEquals(s.getPlaylist().itemAt(order.get(1)).title, playing());
        host.advance(1100);
        assertEquals(s.getPlaylist().itemAt(order.get(2)).title, playing());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.getShuffleMode());
    }

    @Test
    public void theBarFollowsTheServiceStates() {
        tap(1);
        // Right after the tap the service is still Preparing, yet the bar already shows the title
        // and pause.
        assertEquals(Preparing, s.getState());
        assertEquals("Silence Two", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        host.advance(1200);
        assertEquals("0:01", text(R.id.time_current));

        // While paused, the time label blinks: it changes visibility after 500 ms and is back as
        // it was after 1000 ms.
        click(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        boolean visible = shown(R.id.time_current);
        host.advance(500);
        assertNotEquals(visible, shown(R.id.time_current));
        host.advance(500);
        assertEquals(visible, shown(R.id.time_current));

        // After resuming it stays shown.
        click(R.id.play);
        host.advance(100);
        assertTrue(shown(R.id.time_current) && shown(R.id.pause));
        host.advance(500);
        assertTrue(shown(R.id.time_current));

        // Stop clears the title and resets the time to 0:00.
        menu(R.id.stop);
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));

        // Media set to raise error (1, -1004) 500 ms in: the service stops and the bar names the
        // track with both codes.
        MediaInfo failing = new MediaInfo(30000, 100);
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        tap(0);
        host.advance(1000);
        assertEquals(Stopped, s.getState());
        assertEquals("Unable to play Silence One (error 1, -1004)", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shareSendsTheTextTheScreenBuilds() {
        tap(1);
        host.advance(200);
        // Share sends a plain-text ACTION_SEND naming the playing track.
        menu(R.id.share);
        assertEquals("Listening to Silence Two", sentText());

        // A context item with id 2 in group 4 yields Silence Three, the title of row 2, even while
        // Silence Two plays.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(4);
        a.onContextItemSelected(item);
        assertEquals("Listening to Silence Three", sentText());

        menu(R.id.stop);
        menu(R.id.share); // nothing plays: the selected row
        assertEquals("Listening to Silence Two", sentText());
    }

    /**
     * Takes the next activity the screen started, checks it is a plain-text send and returns its
     * text; each call uses up one started intent.
     */
    private String sentText() {
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
