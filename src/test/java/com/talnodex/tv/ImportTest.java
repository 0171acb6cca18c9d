/*
 * Drives imports end to end through MainActivity. A ZIP, picked either in the system picker or by
 * browsing external storage, is imported in the background. A summary alert then lists each book
 * as 新增, 更新 or 跳过. Its positive button keeps the batch and its negative button discards it. Each
 * path waits for activity.importing to turn false before reading the alert.
 */
package com.talnodex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

public class ImportTest extends AppCase {
  File library() {
    // The library root under the app's files folder, which holds one batch folder per import.
    return new File(app().getFilesDir(), "library");
  }

  /** Picks the ZIP in the system picker, as its result under request 71. */
  void pick(File zip) throws Exception {
    click("导入图书");
    choose("系统文件选择");
    // The picker must be started for a result with ACTION_OPEN_DOCUMENT; the chosen ZIP is
    // returned to it as a file Uri.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
    waitUntil(() -> !activity.importing);
  }

  /** All-files access, as the system's settings screen grants or refuses it. */
  static void access(int mode) {
    // Sets the app-op for this app's uid and package on Robolectric's AppOpsManager shadow.
    // MODE_ALLOWED or MODE_ERRORED stand for a grant or a refusal.
    shadowOf(app().getSystemService(AppOpsManager.class)).setMode(
        AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, app().getApplicationInfo().uid, app().getPackageName(), mode);
  }

  String message() {
    return shadowOf(alert()).getMessage().toString();
  }

  @Test
  public void importsNewerBooksFromThePickerAndSkipsTheRest() throws Exception {
    start();
    pick(zip(book("bear", "Bear", 1, true), book("cat", "Cat", 1, false)));
    assertEquals("导入 2 本教材", shadowOf(alert()).getTitle().toString());
    assertTrue(message().contains("新增 · Bear\n"));
    // A book with no audio gets the 仅图文 suffix in its line.
    assertTrue(message().contains("新增 · Cat（仅图文，无音频）"));
    press(alert(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(List.of("Bear", "Cat", "Sunny Day"), shelf());
    // Bear goes from version 1 to 2 and is updated. Cat stays at version 1 and is skipped even
    // though it now has audio, so only contentVersion decides.
    pick(zip(book("bear", "Bear 2", 2, true), book("cat", "Cat", 1, true)));
    assertTrue(message().contains("更新 · Bear 2"));
    assertTrue(message().contains("跳过 · Cat"));
    press(alert(), AlertDialog.BUTTON_NEGATIVE);
    // Discarding the second import leaves only the first batch folder, and the shelf is unchanged.
    assertEquals(1, library().list().length);
    assertEquals(List.of("Bear", "Cat", "Sunny Day"), shelf());
  }

  @Test
  public void aBrokenZipShowsWhyItCannotBeImported() throws Exception {
    start();
    File broken = temp.newFile();
    Files.write(broken.toPath(), "not a zip".getBytes());
    pick(broken);
    assertEquals("无法导入", shadowOf(alert()).getTitle().toString());
    // A file that is not a ZIP gets the same message as a ZIP with no book folders.
    assertEquals("ZIP 应包含一本或多本教材目录", message());
    // A failed import leaves no folder behind.
    assertEquals(0, library().list().length);
  }

  @Test
  public void importsFromAUsbDriveOnceAccessIsGranted() throws Exception {
    ShadowEnvironment.addExternalDir("sdcard");
    File drive = Environment.getExternalStorageDirectory();
    new File(drive, "Books").mkdirs();
    // The upper-case .ZIP extension is still listed; notes.txt is not, and the folder Old is
    // listed with the 文件夹 prefix.
    Files.copy(zip(book("bear", "Bear", 1, true)).toPath(), new File(drive, "Books/bear.ZIP").toPath());
    new File(drive, "Books/notes.txt").createNewFile();
    new File(drive, "Books/Old").mkdirs();
    // Access is refused at first, so the app has to explain and send the user to settings.
    access(AppOpsManager.MODE_ERRORED);
    start();
    click("导入图书");
    choose("U 盘 / 本地文件");
    assertEquals("允许读取 U 盘教材", shadowOf(alert()).getTitle().toString());
    press(alert(), AlertDialog.BUTTON_POSITIVE);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
    access(AppOpsManager.MODE_ALLOWED);
    // Pausing and resuming stands for the return from the settings screen: the app checks access
    // again and opens the storage chooser.
    controller.pause().resume();
    idle();
    assertEquals("选择存储位置", shadowOf(alert()).getTitle().toString());
    choose("内部存储 · " + drive.getName());
    choose("文件夹 · Books");
    assertEquals(List.of("文件夹 · Old", "bear.ZIP"), List.of(shadowOf(alert()).getItems()));
    // The neutral button goes up one level, back to the drive's root listing.
    press(alert(), AlertDialog.BUTTON_NEUTRAL);
    assertEquals(List.of("文件夹 · Books"), List.of(shadowOf(alert()).getItems()));
    choose("文件夹 · Books");
    choose("bear.ZIP");
    waitUntil(() -> !activity.importing);
    assertTrue(message().contains("新增 · Bear"));
    press(alert(), AlertDialog.BUTTON_POSITIVE);
    assertFalse(shelf().isEmpty());
    assertEquals(List.of("Bear", "Sunny Day"), shelf());
  }
}
