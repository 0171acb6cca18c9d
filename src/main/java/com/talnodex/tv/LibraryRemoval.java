/*
 * Deletes books by id from the library, looking in each batch- folder either for a book at its top
 * or for book subfolders. Matching folders are first renamed into one .removed- folder. If any
 * rename fails, the folders already moved are renamed back in reverse order and the error is
 * rethrown; the folder is deleted only after every move succeeds.
 */
package com.talnodex.tv;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class LibraryRemoval {
 // Moves matching books into a temporary folder first so a failure can be rolled back.
 public static void remove(File root, Set<String> ids) throws Exception {
  ArrayList<File> matches = new ArrayList<>(); File[] batches = root.listFiles();
  if (batches != null) for (File batch : batches) {
   // Only folders named batch- are scanned, so staging and .removed- folders are skipped.
   if (!batch.isDirectory() || !batch.getName().startsWith("batch-")) continue;
   if (new File(batch, "book.json").isFile()) {
    collect(root, batch, ids, matches); continue;
   }
   File[] children = batch.listFiles();
   if (children != null) for (File child : children) {
    if (child.isDirectory() && new File(child, "book.json").isFile()) {
     collect(root, child, ids, matches);
    }
   }
  }
  if (matches.isEmpty()) return;
  File transaction = new File(root, ".removed-" + UUID.randomUUID());
  if (!transaction.mkdir()) throw new IOException("无法准备删除目录");
  ArrayList<File> moved = new ArrayList<>();
  try {
   for (int i = 0; i < matches.size(); i++) {
    // Moved folders are named by index, so destination i pairs with matches.get(i) when rolling
    // back.
    File destination = new File(transaction, Integer.toString(i));
    if (!matches.get(i).renameTo(destination)) {
     throw new IOException("无法移除教材，请重试");
    }
    moved.add(destination);
   }
  } catch (Exception error) {
   for (int i = moved.size() - 1; i >= 0; i--) {
    if (!moved.get(i).renameTo(matches.get(i))) {
     // If a folder cannot be moved back, rollback stops and the transaction folder is kept along
     // with whatever it still holds; the original error is attached as the cause.
     throw new IOException("删除中断，部分内容已从书架移除", error);
    }
   }
   BookImport.remove(transaction); throw error;
  }
  BookImport.remove(transaction);
 }
 private static void collect(
     File root, File directory, Set<String> ids, List<File> output) throws Exception {
  // Each book folder must resolve inside root, which also refuses links that point elsewhere.
  if (!directory.getCanonicalPath().startsWith(
      root.getCanonicalPath() + File.separator)) {
   throw new IOException("教材目录越界");
  }
  JSONObject book;
  // A book.json that cannot be read or parsed makes the folder count as no match instead of
  // failing the removal.
  try { book = new JSONObject(BookImport.read(new File(directory, "book.json"))); }
  catch (Exception ignore) { return; }
  if (ids.contains(book.optString("id"))) output.add(directory);
 }
}
