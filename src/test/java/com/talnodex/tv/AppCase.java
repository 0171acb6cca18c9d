/*
 * Base class for the Robolectric tests. Before each test it sets up a leanback TV whose media
 * clips all last one second. It builds books as JSON, with asset files copied from
 * books/sunny-day, and lays them out either in the app's library or in a ZIP in a temporary
 * folder. It starts MainActivity, then finds and clicks views by their exact label in the activity
 * or in the latest dialog. Every helper that changes the UI calls idle() afterwards, so posted
 * main-looper work has run before the next assertion. start() must run first, because the helpers
 * that read activity or controller need it.
 */
package com.talnodex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Helpers: a 1920x1080 TV, books written the way the app stores or imports them, view lookup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public abstract class AppCase {
  /**
   * The asset names copied into every book, whether it goes to a folder or a ZIP. book() refers
   * only to these names, so a written book finds all its resources. page-1.wav is copied even when
   * the book does not refer to it.
   */
  static final String[] FILES = {"cover.png", "page-1.png", "page-2.png", "page-1.wav"};
  /**
   * A fresh folder for each test. zip() creates its archive files here.
   */
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  /**
   * Set by start() and null until then, so find(String), click and shelf() may only run after
   * start().
   */
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before
  public void tv() {
    // Marks the device as a TV before any activity is built, since start() builds MainActivity
    // later.
    shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    // The device decodes every clip as one second long.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  MainActivity start() {
    // setup() takes the activity through create, start and resume, and makes it visible.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // Runs the work the activity posted while it was being set up.
    idle();
    return activity;
  }

  static void idle() {
    // Runs only the tasks on the paused main looper that are already due; delayed tasks wait until
    // the clock is moved on.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until a background job has handed its result back. */
  static void waitUntil(BooleanSupplier done) throws InterruptedException {
    // Polls every 10 ms, at most 1000 times (about ten seconds). It then returns without failing,
    // so a job that never finishes shows up in the caller's next assertion. Idling on each pass
    // delivers a result the job posted to the main thread, which may be what makes done true.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    // One last idle runs anything posted after done turned true.
    idle();
  }

  /** Two story pages (a landscape one, with audio when asked, and a portrait one), as in the assets. */
  static JSONObject book(String id, String title, int version, boolean audio) throws Exception {
    // For example, book("bear", "Bear", 1, false) gives page-1 with no audio key, then page-2, and
    // an empty playablePageIds. ReaderTest shows that an empty list reads the pages in their array
    // order.
    JSONObject first = new JSONObject().put("id", "page-1").put("kind", "story")
        .put("image", "page-1.png").put("text", "One");
    if (audio) first.put("audio", "page-1.wav");
    JSONObject second = new JSONObject().put("id", "page-2").put("kind", "story")
        .put("image", "page-2.png").put("text", "Two");
    // schemaVersion 1 is the version RulesTest expects validate to accept (2 is rejected).
    // contentVersion decides whether an import adds, updates or skips a book.
    return new JSONObject().put("schemaVersion", 1).put("id", id).put("title", title)
        .put("contentVersion", version).put("cover", "cover.png")
        .put("pages", new JSONArray().put(first).put(second)).put("playablePageIds", new JSONArray());
  }

  static byte[] asset(String name) throws Exception {
    // Opens the bundled asset again on every call; nothing is cached.
    try (InputStream in = app().getAssets().open("books/sunny-day/" + name)) {
      return in.readAllBytes();
    }
  }

  static void write(File directory, JSONObject book) throws Exception {
    // mkdirs also creates missing parents, so install()'s batch folder comes into being with its
    // first book.
    directory.mkdirs();
    for (String name : FILES) {
      try (OutputStream out = new FileOutputStream(new File(directory, name))) {
        out.write(asset(name));
      }
    }
    // book.json is written as UTF-8 after the resource files.
    try (OutputStream out = new FileOutputStream(new File(directory, "book.json"))) {
      out.write(book.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  /** Stores books as an earlier import left them: library/batch-…/<id>/. */
  static void install(JSONObject... books) throws Exception {
    // Each call makes a new, randomly named batch folder, so two install calls leave two batches.
    // RulesTest relies on this for its duplicate-id test.
    File batch = new File(app().getFilesDir(), "library/batch-" + UUID.randomUUID());
    for (JSONObject book : books) write(new File(batch, book.getString("id")), book);
  }

  /** A ZIP with one top-level folder per book. */
  File zip(JSONObject... books) throws Exception {
    String[] folders = new String[books.length];
    // The trailing slash turns each id into a path prefix for the entry names, e.g.
    // "bear/cover.png".
    for (int i = 0; i < books.length; i++) folders[i] = books[i].getString("id") + "/";
    return zip(folders, books);
  }

  /** A ZIP with each book's files under the folder of the same index ("" for the root). */
  File zip(String[] folders, JSONObject... books) throws Exception {
    File file = temp.newFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      for (int i = 0; i < books.length; i++) {
        // folders must have one entry per book. "" puts a book's files at the ZIP root. No
        // directory entries are written: folders exist only as name prefixes.
        for (String name : FILES) entry(zip, folders[i] + name, asset(name));
        entry(zip, folders[i] + "book.json", books[i].toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    return file;
  }

  static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(data);
    zip.closeEntry();
  }

  /** The view whose text or description is exactly the label, in the given window. */
  @SuppressWarnings("unchecked")
  static <T extends View> T find(View root, String label) {
    ArrayList<View> found = new ArrayList<>();
    // findViewsWithText matches text contained anywhere, ignoring case, so the loop below keeps
    // only exact matches. For example, looking up "手动跟读" also collects "✓ 手动跟读", which the loop
    // then drops.
    root.findViewsWithText(found, label,
        View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    for (View view : found) {
      // The content description is checked first, with null treated as ""; then the text of a
      // TextView. The first exact match in traversal order wins. null is returned when nothing
      // matches, and click() then fails on it.
      if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
          || view instanceof android.widget.TextView
              && label.contentEquals(((android.widget.TextView) view).getText())) {
        return (T) view;
      }
    }
    return null;
  }

  <T extends View> T find(String label) {
    return find(activity.getWindow().getDecorView(), label);
  }

  void click(String label) {
    find(label).performClick();
    idle();
  }

  static View dialogView() {
    // The most recently shown dialog recorded by Robolectric, with its window's decor view as the
    // search root.
    return ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  static void clickInDialog(String label) {
    find(dialogView(), label).performClick();
    idle();
  }

  static AlertDialog alert() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static void choose(String item) {
    // item must equal the text of a list entry exactly; its position in the latest alert's items
    // is the one clicked.
    List<CharSequence> items = List.of(shadowOf(alert()).getItems());
    shadowOf(alert()).clickOnItem(items.indexOf(item));
    idle();
  }

  static void press(AlertDialog dialog, int which) {
    // which is one of AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
    dialog.getButton(which).performClick();
    idle();
  }

  /** The titles of the shelf's cards, in order. */
  List<String> shelf() {
    List<String> titles = new ArrayList<>();
    // cards holds only the shelf page on show (ShelfTest shows 12 per page), and each card's title
    // is read from its content description.
    for (View card : activity.cards) titles.add(card.getContentDescription().toString());
    return titles;
  }
}
