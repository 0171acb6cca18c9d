/*
 * Covers the shelf on start: books sorted by title, an empty state, pages of twelve cards, and the
 * Level, 类型 and Grade filters. Also covers the letter toggle and the title search, and how 全部图书
 * resets the shelf after each of them.
 */
package com.talnodex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import java.util.List;
import java.util.Set;
import org.junit.Test;

public class ShelfTest extends AppCase {
  @Test
  public void startsOnTvWithTheShelfSortedByTitle() throws Exception {
    // Titles sort without regard to case: Apple, banana, then the built-in Sunny Day.
    install(book("b", "banana", 1, true), book("a", "Apple", 1, true));
    start();
    assertEquals(2f, activity.getResources().getDisplayMetrics().density, 0f);
    assertEquals(List.of("Apple", "banana", "Sunny Day"), shelf());
  }

  @Test
  public void anEmptyLibrarySaysSo() {
    // Hiding the only built-in book leaves the shelf empty.
    app().getSharedPreferences("reading", 0).edit().putStringSet("hidden-books", Set.of("sunny-day")).commit();
    start();
    assertTrue(activity.cards.isEmpty());
    assertNotNull(find("暂无教材"));
  }

  @Test
  public void moreThanTwelveBooksArePaged() throws Exception {
    // Thirteen imported books (titled a to m) plus Sunny Day make 14. At 12 per page, page 2 holds
    // Book m and Sunny Day.
    for (int i = 0; i < 13; i++) install(book("book-" + i, "Book " + (char) ('a' + i), 1, false));
    start();
    assertEquals(12, activity.cards.size());
    assertNotNull(find("1 / 2"));
    assertFalse(find("上一组").isEnabled());
    click("下一组");
    assertEquals(List.of("Book m", "Sunny Day"), shelf());
    assertNotNull(find("2 / 2"));
    assertFalse(find("下一组").isEnabled());
    click("上一组");
    assertEquals(12, activity.cards.size());
  }

  @Test
  public void filtersNarrowTheShelfAndAllBooksResetsThem() throws Exception {
    install(book("b", "Bear", 1, false).put("level", "M").put("genre", "nonfiction"),
        book("c", "Cat", 1, false).put("level", "Z1"));
    start();
    click("Level");
    // The options are 全部 followed by the levels present, sorted. C is not from either installed
    // book.
    assertEquals(List.of("全部", "C", "M", "Z1"), List.of(shadowOf(alert()).getItems()));
    choose("M");
    assertEquals(List.of("Bear"), shelf());
    assertNotNull(find("Level · M"));
    click("全部图书");
    click("类型");
    // 未标注 collects books without a genre.
    assertEquals(List.of("全部", "fiction", "nonfiction", "未标注"), List.of(shadowOf(alert()).getItems()));
    choose("nonfiction");
    // The button label shows the genre capitalized.
    assertNotNull(find("类型 · Nonfiction"));
    assertEquals(List.of("Bear"), shelf());
    click("全部图书");
    click("Grade");
    // Grades come from the levels: M gives 2, Z1 gives 5+, and the remaining K matches the C
    // level.
    assertEquals(List.of("全部", "K", "2", "5+"), List.of(shadowOf(alert()).getItems()));
    choose("5+");
    assertEquals(List.of("Cat"), shelf());
    click("全部图书");
    assertEquals(3, shelf().size());
    click("S");
    assertEquals(List.of("Sunny Day"), shelf());
    // Clicking the same letter again turns its filter off.
    click("S");
    assertEquals(3, shelf().size());
  }

  @Test
  public void searchKeepsTitlesHoldingTheText() throws Exception {
    install(book("b", "Big Bear", 1, false));
    start();
    click("按书名查找");
    ((EditText) dialogView().findFocus()).setText(" bEAR ");
    clickInDialog("查找");
    assertEquals(List.of("Big Bear"), shelf());
    click("按书名查找");
    clickInDialog("取消");
    assertEquals(List.of("Big Bear"), shelf());
    click("按书名查找");
    clickInDialog("清除");
    assertEquals(List.of("Big Bear", "Sunny Day"), shelf());
  }
}
