/*
 * Chooses which pages of a book are read in sequence; BookImport.validate also uses this list to
 * check a package.
 */
package com.talnodex.tv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookPages {
  // Declared playable ids win; otherwise every "story" page is read in order.
  public static JSONArray readingIds(JSONObject book) throws JSONException {
    // getJSONArray throws JSONException when playablePageIds is missing, so the key is required;
    // an empty array falls through to the story pages.
    JSONArray declared = book.getJSONArray("playablePageIds");
    if (declared.length() > 0) return declared;
    JSONArray ids = new JSONArray();
    JSONArray pages = book.getJSONArray("pages");
    for (int i = 0; i < pages.length(); i++) {
      JSONObject page = pages.getJSONObject(i);
      // Pages with no kind or another kind are skipped, and story pages keep their order.
      if ("story".equals(page.optString("kind"))) ids.put(page.getString("id"));
    }
    return ids;
  }
}
