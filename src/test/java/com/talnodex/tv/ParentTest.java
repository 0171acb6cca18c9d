/*
 * Covers the parent settings screen and the book-management dialog. Choices are saved in
 * preferences and hold after the activity is destroyed and started again. Management deletes
 * imported books from disk, hides built-in books instead, and can restore what it hid.
 */
package com.talnodex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ParentTest extends AppCase {
  @Test
  public void settingsAreSavedAndHoldAfterARestart() {
    start();
    click("家长设置");
    assertEquals(2, activity.screen);
    // The ✓ prefix marks the current choice in each group; 手动跟读 is the default here.
    assertNotNull(find("✓ 手动跟读"));
    click("连续播放");
    click("8 秒");
    click("关闭");
    // The check moves to the new choice at once, and the old choice loses it.
    assertNotNull(find("✓ 连续播放"));
    assertNotNull(find("手动跟读"));
    assertNotNull(find("5 秒"));
    // A full teardown followed by a new start() proves the values come from storage, not from the
    // old instance.
    controller.pause().stop().destroy();
    start();
    assertTrue(activity.auto);
    assertEquals(8, activity.delay);
    // Choosing 关闭 stores entry as false.
    assertFalse(activity.entry);
    click("家长设置");
    for (String chosen : new String[] {"✓ 连续播放", "✓ 8 秒", "✓ 关闭"}) assertNotNull(find(chosen));
    click("完成");
    assertEquals(0, activity.screen);
  }

  @Test
  public void managementDeletesImportedAndHidesBuiltInBooks() throws Exception {
    install(book("bear", "Bear", 1, false), book("cat", "Cat", 1, false));
    File library = new File(app().getFilesDir(), "library");
    start();
    // Opens Bear (the first card once sorted) and goes back, which saves a reading position under
    // bear-page-id.
    activity.cards.get(0).performClick();
    idle();
    activity.onBackPressed();
    assertTrue(activity.prefs.contains("bear-page-id"));
    click("家长设置");
    click("打开");
    clickInDialog("删除所选");
    // Deleting with nothing checked only shows a toast.
    assertEquals("请先选择图书", ShadowToast.getTextOfLatestToast());
    ((CheckBox) find(dialogView(), "Bear")).setChecked(true);
    ((CheckBox) find(dialogView(), "Sunny Day")).setChecked(true);
    clickInDialog("删除所选");
    press(alert(), AlertDialog.BUTTON_POSITIVE);
    // The removal finishes in the background, so the test waits until the shelf shrinks.
    waitUntil(() -> shelf().size() == 1);
    assertEquals(List.of("Cat"), shelf());
    // Deleting a book also drops its saved reading position.
    assertFalse(activity.prefs.contains("bear-page-id"));
    assertTrue(activity.hiddenBooks().contains("sunny-day"));
    String[] left = library.list();
    assertEquals(1, left.length);
    // The batch folder is kept with only cat inside it.
    assertEquals(List.of("cat"), List.of(new File(library, left[0]).list()));
    click("家长设置");
    click("打开");
    clickInDialog("恢复内置图书");
    assertEquals(List.of("Cat", "Sunny Day"), shelf());
    // Restoring brings back only the hidden built-in book; the deleted Bear stays gone.
    assertNull(find("Bear"));
  }
}
