/*
 * Covers the reading screen. A card opens its book on screen 1 at the saved page, the D-pad turns
 * pages and wraps around, and Enter and the play button control the page's clip. Continuous play
 * turns the page after a delay, and the up and down keys open a menu that replays the page or
 * switches the turning mode. Time moves only through later(), which advances the paused main
 * looper, so the one-second clips end exactly where the tests expect.
 */
package com.talnodex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;

public class ReaderTest extends AppCase {
  void key(int code, int repeat) {
    // A repeat count above 0 marks an auto-repeat of a held key; the up event then ends the press.
    activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat));
    activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0));
    idle();
  }

  void openBook(String title) {
    // The index comes from shelf order, so the title must be on the shelf page being shown.
    activity.cards.get(shelf().indexOf(title)).performClick();
    idle();
  }

  static void later(int millis) {
    // Advances the looper clock and runs every task that falls due within that span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  String pageId() {
    return activity.pages.get(activity.page).optString("id");
  }

  @Test
  public void opensReadingPagesInOrderAndResumesWhereItWasLeft() throws Exception {
    // playablePageIds sets the reading order, page-2 then page-1, whatever the pages array says.
    install(book("b", "Bear", 1, false).put("playablePageIds", new JSONArray().put("page-2").put("page-1")));
    start();
    openBook("Bear");
    assertEquals(1, activity.screen);
    assertEquals("page-2", pageId());
    assertNotNull(find("Bear"));
    assertNotNull(find("1 / 2"));
    assertNotNull(find("Two"));
    key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
    assertEquals("page-1", pageId());
    assertNotNull(find("2 / 2"));
    click("返回书架");
    assertEquals(0, activity.screen);
    openBook("Bear");
    assertEquals("page-1", pageId());
    activity.onBackPressed();
    assertEquals(0, activity.screen);
    // Resumed by page id, even after the book's pages are reordered.
    write(new File(activity.folders.get(0)), activity.books.get(0).put("playablePageIds", new JSONArray()));
    activity.loadBooks();
    openBook("Bear");
    assertEquals("page-1", pageId());
    assertEquals(0, activity.page);
    activity.onBackPressed();
    openBook("Sunny Day");
    assertEquals(List.of("page-1", "page-2"), List.of(pageId(), activity.pages.get(1).optString("id")));
  }

  @Test
  public void dpadTurnsPagesAroundAndAHeldKeyTurnsOne() {
    start();
    openBook("Sunny Day");
    // From the first page, left wraps to the last (index 1 of two); right from the last wraps back
    // to 0.
    key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
    assertEquals(1, activity.page);
    key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
    assertEquals(0, activity.page);
    key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
    // A repeated event from a held key does not turn a page, so the two presses move 0 → 1 only
    // once.
    key(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
    assertEquals(1, activity.page);
  }

  @Test
  public void pageAudioPlaysPausesAndReplays() {
    start();
    openBook("Sunny Day");
    // 进入页面时朗读 is on by default: the page reads by itself.
    assertTrue(shadowOf(activity.player).isReallyPlaying());
    assertEquals(1, activity.playButton.state);
    activity.playButton.performClick();
    assertFalse(activity.player.isPlaying());
    assertEquals(0, activity.playButton.state);
    activity.playButton.performClick();
    // After 1000 ms the one-second clip has ended and the state becomes 2; the next click restarts
    // it from position 0.
    later(1000);
    assertEquals(2, activity.playButton.state);
    activity.playButton.performClick();
    assertTrue(activity.player.isPlaying());
    assertEquals(0, activity.player.getCurrentPosition());
    // A transient loss of audio focus pauses playback.
    shadowOf(activity.manager).getLastAudioFocusRequest().listener
        .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertFalse(activity.player.isPlaying());
    activity.playButton.performClick();
    // The click restarts playback, so the pause shows that leaving the activity stops the clip.
    controller.pause();
    assertFalse(activity.player.isPlaying());
    controller.resume();
    // The second Sunny Day page has no clip: the player is released, the button hidden, and 无音频
    // shown.
    key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
    assertNull(activity.player);
    assertEquals(View.INVISIBLE, activity.playButton.getVisibility());
    assertNotNull(find("无音频"));
  }

  @Test
  public void withEntryReadingOffAPageWaitsForPlay() {
    // commit writes synchronously, so the activity reads entry=false when start() runs.
    app().getSharedPreferences("reading", 0).edit().putBoolean("entry", false).commit();
    start();
    openBook("Sunny Day");
    assertFalse(activity.player.isPlaying());
    key(KeyEvent.KEYCODE_ENTER, 0);
    assertTrue(activity.player.isPlaying());
  }

  @Test
  public void continuousPlayTurnsThePageAfterTheDelay() throws Exception {
    // Turn pages automatically, three seconds after a clip ends.
    app().getSharedPreferences("reading", 0).edit().putBoolean("auto", true).putInt("delay", 3).commit();
    install(book("b", "Bear", 1, true).put("playablePageIds", new JSONArray().put("page-2").put("page-1")));
    start();
    openBook("Sunny Day");
    later(1000);
    assertTrue(activity.waiting);
    // The clip ended at 1000 ms; 2900 ms later the turn is still pending, and it comes at exactly
    // 3000 ms.
    later(2900);
    assertEquals(0, activity.page);
    later(100);
    assertEquals(1, activity.page);
    // Enter while waiting stays on the page.
    activity.onBackPressed();
    openBook("Sunny Day");
    // The book resumes on page 1, where the automatic turn left it, and left takes it back to page
    // 0.
    key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
    later(1000);
    assertTrue(activity.waiting);
    key(KeyEvent.KEYCODE_ENTER, 0);
    later(10000);
    assertEquals(0, activity.page);
    // The last page never advances.
    activity.onBackPressed();
    openBook("Bear");
    // In Bear's order right goes to page-1, the last page. After its clip ends, no automatic turn
    // is waiting.
    key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
    later(1000);
    assertEquals(2, activity.playButton.state);
    assertFalse(activity.waiting);
  }

  @Test
  public void theMenuReplaysAndSwitchesPageTurning() {
    start();
    openBook("Sunny Day");
    later(600);
    // Up opens the menu and pauses a clip that is 600 ms in.
    key(KeyEvent.KEYCODE_DPAD_UP, 0);
    assertFalse(activity.player.isPlaying());
    assertEquals(List.of("重听本页", "连续播放"), List.of(shadowOf(alert()).getItems()));
    choose("重听本页");
    assertTrue(activity.player.isPlaying());
    // Replaying restarts from 0, so the position stays under 600.
    assertTrue(activity.player.getCurrentPosition() < 600);
    key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
    choose("连续播放");
    assertTrue(activity.prefs.getBoolean("auto", false));
    key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
    // Once continuous play is on, the same menu entry reads 手动翻页, and choosing it turns continuous
    // play off again.
    choose("手动翻页");
    assertFalse(activity.prefs.getBoolean("auto", true));
  }
}
