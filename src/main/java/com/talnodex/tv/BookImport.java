/*
 * Unpacks a ZIP of picture-book packages into a uniquely named staging folder under the library
 * root, checks each package's book.json and media files, and later moves that staging folder into
 * the library. extract runs first and returns a Batch of validated Packs. commit then takes the
 * same Batch and the chosen ids, deletes the unchosen pack folders and renames staging to a batch-
 * folder. Failed checks throw IOException through require, and extract deletes its staging folder
 * before rethrowing any error.
 */
package com.talnodex.tv;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookImport {
public static class Pack {
 public File dir;
 public JSONObject book;
 Pack(File d, JSONObject b) { dir = d; book = b; }
}

public static class Batch {
 public File staging;
 public ArrayList<Pack> packs = new ArrayList<>();
}

static void require(boolean ok, String message) throws IOException {
 if (!ok) throw new IOException(message);
}

public static String read(File file) throws Exception {
 // Files over 2 MiB (2,097,152 bytes) are rejected before any byte is read.
 require(file.length() <= 2_097_152L, "教材描述文件过大");
 try (InputStream in = new FileInputStream(file)) {
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  byte[] buffer = new byte[8192]; int count;
  while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
  return out.toString("UTF-8");
 }
}

// Resolves a package-relative path, rejecting anything that could escape root.
static File relative(File root, String path) throws Exception {
 // Empty, absolute, backslash or colon paths are refused outright; the segment loop then refuses
 // any . or .. part, so a/../b fails even though it would stay inside root.
 require(!path.isEmpty() && !path.startsWith("/") && !path.contains("\\") && !path.contains(":"), "无效资源路径");
 for (String part : path.split("/")) require(!part.equals("..") && !part.equals("."), "不安全的资源路径");
 File out = new File(root, path);
 // The separator is appended so that a sibling such as root-extra cannot pass as a prefix of root;
 // canonical paths also resolve links, and a path equal to root itself fails.
 require(out.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator), "资源路径越界");
 return out;
}

static void resource(File root, String path, boolean audio) throws Exception {
 File f = relative(root, path);
 require(f.isFile() && f.length() > 0, "缺少资源：" + path);
 String lowerPath = path.toLowerCase(Locale.ROOT);
 // The test uses the lower-cased path, so Cover.PNG passes; matches must cover the whole string,
 // so the extension has to end the path.
 require(lowerPath.matches(audio ? ".*\\.(mp3|m4a|wav)" : ".*\\.(jpg|jpeg|png|webp)"), "不支持的资源格式：" + path);
 if (!audio) {
  // Only the image header is decoded, which reads the size without loading pixels; a file that
  // cannot be decoded leaves a non-positive width and fails.
  BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
  BitmapFactory.decodeFile(f.getPath(), options);
  require(options.outWidth > 0 && options.outHeight > 0 && options.outWidth <= 16000 && options.outHeight <= 16000, "图片无法读取或尺寸过大");
 }
}

public static JSONObject validate(File directory) throws Exception {
 JSONObject book = new JSONObject(read(new File(directory, "book.json")));
 require(book.getInt("schemaVersion") == 1, "不支持的教材格式版本");
 // Ids are 1 to 100 characters of lower-case letters, digits and hyphens, and may not start with a
 // hyphen.
 require(book.getString("id").matches("[a-z0-9][a-z0-9-]{0,99}"), "无效书籍编号");
 require(!book.getString("title").trim().isEmpty() && book.getInt("contentVersion") > 0, "缺少书名或版本");
 resource(directory, book.getString("cover"), false);
 // readingIds throws if playablePageIds is absent, so every package must declare that array, even
 // when it is empty.
 JSONArray pages = book.getJSONArray("pages"), playable = BookPages.readingIds(book);
 require(pages.length() > 0 && pages.length() <= 500, "教材页面数量必须为 1–500 页");
 require(playable.length() > 0, "教材没有正文页，请在内容包中标记 story 页面");
 Set<String> pageIds = new HashSet<>(), storyIds = new HashSet<>(); for (int i=0;i<pages.length();i++) {
  JSONObject p = pages.getJSONObject(i);
  require(pageIds.add(p.getString("id")), "重复页面编号"); resource(directory, p.getString("image"), false);
  // Audio is optional: a missing, null or empty audio field skips the check.
  if (p.has("audio") && !p.isNull("audio") && !p.optString("audio").isEmpty()) resource(directory, p.getString("audio"), true);
  if (p.optString("kind").equals("story")) {
   // A story page needs non-blank text unless imageContainsText marks the text as part of the
   // picture.
   require(!p.optString("text").trim().isEmpty() || p.optBoolean("imageContainsText", false), "正文缺少文字或整页文字图片标记");
   storyIds.add(p.getString("id"));
 }
 }
 // Each reading id must name a story page and may appear only once; an id that names a non-story
 // page fails.
 Set<String> used = new HashSet<>(); for (int i=0;i<playable.length();i++) require(storyIds.contains(playable.getString(i)) && used.add(playable.getString(i)), "正文页引用无效");
 return book;
}

public static Batch extract(InputStream source, File libraryRoot) throws Exception {
 // The random UUID in the name keeps repeated imports from sharing a staging folder.
 Batch batch = new Batch(); batch.staging = new File(libraryRoot, ".staging-" + UUID.randomUUID()); require(batch.staging.mkdirs(), "无法创建导入目录");
 try (ZipInputStream zip = new ZipInputStream(source)) {
  ZipEntry entry; byte[] buffer = new byte[32768]; long written = 0; int entries = 0; Set<String> seen = new HashSet<>();
  while ((entry = zip.getNextEntry()) != null) {
   // Each entry name passes through relative, so an entry whose path leads outside staging is
   // refused before any file is created.
   require(++entries <= 10_000, "文件数量超过限制"); String name = entry.getName(); require(seen.add(name), "ZIP 中有重复路径"); File out = relative(batch.staging, name);
   if (entry.isDirectory()) { require(out.mkdirs() || out.isDirectory(), "无法创建目录"); continue; }
   // Parent folders are created here for entries that arrive before their directory entry.
   require(out.getParentFile().mkdirs() || out.getParentFile().isDirectory(), "无法创建目录");
   long entryWritten = 0; try (OutputStream output = new FileOutputStream(out)) {
    // Limits apply to decompressed bytes and are checked before each buffer is written: 512 MiB
    // for the whole archive and 64 MiB per entry.
    int count; while ((count = zip.read(buffer)) != -1) { written += count; entryWritten += count; require(written <= 536_870_912L && entryWritten <= 67_108_864L, "解压大小超过限制（总计 512 MB，单文件 64 MB）"); output.write(buffer, 0, count); }
   }
  }
  // A book either sits at the archive root or in its top-level folders.
  ArrayList<File> roots = new ArrayList<>(); if (new File(batch.staging, "book.json").isFile()) roots.add(batch.staging);
  else { File[] children = batch.staging.listFiles(); if (children != null) for (File child : children) if (child.isDirectory() && new File(child, "book.json").isFile()) roots.add(child); }
  // The archive must hold between 1 and 100 book folders.
  require(!roots.isEmpty() && roots.size() <= 100, "ZIP 应包含一本或多本教材目录");
  // The same book id may not appear in two packs of one archive.
  Set<String> ids = new HashSet<>(); for (File root : roots) { JSONObject book = validate(root); require(ids.add(book.getString("id")), "同一 ZIP 中书籍编号重复"); batch.packs.add(new Pack(root, book)); }
 } catch (Exception error) { remove(batch.staging); throw error; }
 return batch;
}

public static void commit(Batch batch, File libraryRoot, Set<String> addedIds) throws Exception {
 require(!addedIds.isEmpty(), "没有新增内容");
 // whole is true when the only pack is the staging folder itself; in that case nothing is pruned,
 // since deleting that pack would delete staging.
 boolean whole = batch.packs.size() == 1 && batch.packs.get(0).dir.equals(batch.staging);
 if (!whole) for (Pack p : batch.packs) if (!addedIds.contains(p.book.getString("id"))) remove(p.dir);
 File target = new File(libraryRoot, "batch-" + UUID.randomUUID());
 // The whole staging folder, including every kept pack, moves into a fresh batch- folder; if the
 // rename fails, staging stays where it is.
 require(batch.staging.renameTo(target), "保存失败，请检查空间");
}

/**
 * Deletes depth-first so that folders are emptied before their own delete; the results of delete
 * are ignored.
 */
public static void remove(File file) { if (file == null) return; if (file.isDirectory()) { File[] children = file.listFiles(); if (children != null) for (File child : children) remove(child); } file.delete(); }
}
