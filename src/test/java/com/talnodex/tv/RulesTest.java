/*
 * Calls BookImport (validate, relative, extract, commit), LibraryRemoval and ReadingLevel directly
 * on folders and ZIPs built by AppCase, and also checks how the shelf handles duplicate ids. Each
 * failure is checked by its exception message. error() catches any Exception and returns its
 * message; a step that does not throw fails the test.
 */
package com.talnodex.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends AppCase {
  interface Step {
    void run() throws Exception;
  }

  /**
   * fail throws an AssertionError, which is not an Exception and so escapes this catch. The return
   * after it only meets Java's rule that the method return a value.
   */
  static String error(Step step) {
    try {
      step.run();
    } catch (Exception expected) {
      return expected.getMessage();
    }
    fail("no error");
    return null;
  }

  /**
   * Builds a valid bear and applies one change. It also adds fake.png, which holds text, so a rule
   * about images can be hit. It returns the message validate throws.
   */
  String invalid(Consumer<JSONObject> change) throws Exception {
    JSONObject book = book("bear", "Bear", 1, true);
    change.accept(book);
    File directory = temp.newFolder();
    write(directory, book);
    Files.write(new File(directory, "fake.png").toPath(), "text".getBytes());
    return error(() -> BookImport.validate(directory));
  }

  static JSONObject page(JSONObject book, int index) {
    return book.optJSONArray("pages").optJSONObject(index);
  }

  /**
   * Wraps the checked exception from put so the Consumer lambdas can call it.
   */
  static void set(JSONObject object, String key, Object value) {
    try {
      object.put(key, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void validateChecksEachRuleOfTheFormat() throws Exception {
    assertEquals("不支持的教材格式版本", invalid(b -> set(b, "schemaVersion", 2)));
    // The upper-case id "Bear" is rejected where "bear" passes.
    assertEquals("无效书籍编号", invalid(b -> set(b, "id", "Bear")));
    assertEquals("缺少书名或版本", invalid(b -> set(b, "title", " ")));
    // A contentVersion of 0 gets the same message as a blank title.
    assertEquals("缺少书名或版本", invalid(b -> set(b, "contentVersion", 0)));
    assertEquals("教材页面数量必须为 1–500 页", invalid(b -> set(b, "pages", new JSONArray())));
    assertEquals("重复页面编号", invalid(b -> set(page(b, 1), "id", "page-1")));
    assertEquals("缺少资源：gone.png", invalid(b -> set(b, "cover", "gone.png")));
    assertEquals("不支持的资源格式：book.json", invalid(b -> set(page(b, 0), "image", "book.json")));
    // fake.png has an image extension, but its text content cannot be decoded.
    assertEquals("图片无法读取或尺寸过大", invalid(b -> set(b, "cover", "fake.png")));
    assertEquals("不支持的资源格式：cover.png", invalid(b -> set(page(b, 0), "audio", "cover.png")));
    assertEquals("正文缺少文字或整页文字图片标记", invalid(b -> set(page(b, 1), "text", " ")));
    assertEquals("教材没有正文页，请在内容包中标记 story 页面", invalid(b -> {
      set(page(b, 0), "kind", "cover");
      set(page(b, 1), "kind", "cover");
    }));
    // A playable id that points at a non-story page, and the same id listed twice, both count as
    // an invalid reference.
    assertEquals("正文页引用无效", invalid(b -> {
      set(page(b, 0), "kind", "cover");
      set(b, "playablePageIds", new JSONArray().put("page-1"));
    }));
    assertEquals("正文页引用无效", invalid(b -> set(b, "playablePageIds", new JSONArray().put("page-2").put("page-2"))));
    // Audio is optional, and a page whose image holds its text needs none.
    JSONObject book = book("bear", "Bear", 1, true);
    set(page(book, 0), "audio", JSONObject.NULL);
    page(book, 1).remove("text");
    set(page(book, 1), "imageContainsText", true);
    File directory = temp.newFolder();
    write(directory, book);
    assertEquals("bear", BookImport.validate(directory).getString("id"));
  }

  @Test
  public void relativePathsMayNotLeaveTheBook() throws Exception {
    File root = temp.newFolder("root");
    // An empty path, an absolute path, a backslash or a drive colon is malformed. A .. or .
    // segment is unsafe. A symlink leading outside root fails only once the path is resolved on
    // disk.
    for (String path : new String[] {"", "/etc/passwd", "a\\b.png", "c:b.png"}) {
      assertEquals("无效资源路径", error(() -> BookImport.relative(root, path)));
    }
    for (String path : new String[] {"../root2/a.png", "a/./b.png"}) {
      assertEquals("不安全的资源路径", error(() -> BookImport.relative(root, path)));
    }
    Files.createSymbolicLink(new File(root, "out").toPath(), temp.newFolder("outside").toPath());
    assertEquals("资源路径越界", error(() -> BookImport.relative(root, "out/a.png")));
    assertEquals(new File(root, "a/b.png"), BookImport.relative(root, "a/b.png"));
  }

  BookImport.Batch extract(File zip, File library) throws Exception {
    try (FileInputStream in = new FileInputStream(zip)) {
      return BookImport.extract(in, library);
    }
  }

  @Test
  public void extractTakesABookAtTheRootOrInTopLevelFolders() throws Exception {
    File library = temp.newFolder();
    JSONObject bear = book("bear", "Bear", 1, true);
    // With book.json at the root, only the root book is taken and the cat/ folder is ignored; its
    // pack folder is the staging folder itself.
    BookImport.Batch batch = extract(zip(new String[] {"", "cat/"}, bear, book("cat", "Cat", 1, true)), library);
    assertEquals(1, batch.packs.size());
    assertEquals(batch.staging, batch.packs.get(0).dir);
    assertEquals("bear", batch.packs.get(0).book.getString("id"));

    // A book two folders deep is not found.
    assertEquals("ZIP 应包含一本或多本教材目录", error(() -> extract(zip(new String[] {"a/b/"}, bear), library)));
    assertEquals("同一 ZIP 中书籍编号重复",
        error(() -> extract(zip(new String[] {"a/", "b/"}, bear, book("bear", "Bear", 2, true)), library)));
    // The same path twice: the second name is rewritten in place to equal the first.
    File same = zip(new String[] {"a/"}, bear);
    byte[] bytes = Files.readAllBytes(same.toPath());
    // ISO-8859-1 maps each byte to one char and back, so the ZIP is unchanged except for the name.
    // Both names have the same length, so the offsets in the ZIP stay valid.
    String text = new String(bytes, StandardCharsets.ISO_8859_1).replace("a/page-2.png", "a/page-1.png");
    Files.write(same.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    assertEquals("ZIP 中有重复路径", error(() -> extract(same, library)));
    // The "/" prefix makes every entry name absolute.
    assertEquals("无效资源路径", error(() -> extract(zip(new String[] {"/"}, bear), library)));
    // Only the first, successful batch is left: failures remove their staging folders.
    assertArrayEquals(new String[] {batch.staging.getName()}, library.list());
  }

  @Test
  public void commitKeepsOnlyTheChosenBooks() throws Exception {
    File library = temp.newFolder();
    BookImport.Batch batch = extract(zip(book("bear", "Bear", 1, true), book("cat", "Cat", 1, true)), library);
    // Committing with no ids chosen is an error.
    assertEquals("没有新增内容", error(() -> BookImport.commit(batch, library, Set.of())));
    BookImport.commit(batch, library, Set.of("cat"));
    String[] batches = library.list();
    assertEquals(1, batches.length);
    assertTrue(batches[0].startsWith("batch-"));
    assertArrayEquals(new String[] {"cat"}, new File(library, batches[0]).list());
  }

  @Test
  public void removalMovesOnlyMatchingBooksAndRollsBackWhenAMoveFails() throws Exception {
    File library = new File(app().getFilesDir(), "library");
    install(book("bear", "Bear", 1, true), book("cat", "Cat", 1, true));
    File batch = library.listFiles()[0];
    // owl is not in the library and is ignored.
    LibraryRemoval.remove(library, Set.of("bear", "owl"));
    assertArrayEquals(new String[] {batch.getName()}, library.list());
    assertArrayEquals(new String[] {"cat"}, batch.list());
    // A second batch that is a link to the first lists the same book twice: the second move
    // fails, and the first is put back.
    Files.createSymbolicLink(new File(library, "batch-link").toPath(), batch.toPath());
    assertEquals("无法移除教材，请重试", error(() -> LibraryRemoval.remove(library, Set.of("cat"))));
    assertArrayEquals(new String[] {"cat"}, batch.list());
    assertEquals(2, library.list().length);
  }

  @Test
  public void theShelfKeepsTheHigherContentVersionOfABook() throws Exception {
    // A tie keeps the copy loaded first, and the assets load before imported books.
    install(book("owl", "Old Owl", 1, false), book("sunny-day", "Imported Sun", 1, false));
    // A separate batch. Owl version 2 replaces Old Owl version 1.
    install(book("owl", "Owl", 2, false));
    start();
    assertEquals(List.of("Owl", "Sunny Day"), shelf());
  }

  @Test
  public void readingLevelsMapToGrades() {
    // Sample pairs at the band edges: surrounding spaces and lower case are accepted, and both
    // "z1" and "Z²" give 5+.
    String[][] grades = {{" aa ", "K"}, {"C", "K"}, {"D", "1"}, {"J", "1"}, {"K", "2"}, {"P", "2"},
        {"Q", "3"}, {"T", "3"}, {"U", "4"}, {"W", "4"}, {"X", "5"}, {"z", "5"}, {"z1", "5+"}, {"Z\u00b2", "5+"}};
    for (String[] grade : grades) assertEquals(grade[0], grade[1], ReadingLevel.gradeFor(grade[0]));
    // null, empty, two letters, Z3 and a digit all give null.
    for (String level : new String[] {null, "", "AB", "Z3", "1"}) assertNull(level, ReadingLevel.gradeFor(level));
  }
}
