package com.pelvemex.sunsettimer;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The settings search, and its index.
 * <p>
 * The index is the settings XML read whole — row titles, summaries and list entries — in the
 * app's language and in the other one of Hebrew and English. Matching ranks exact title start,
 * then word-start, then anywhere.
 */
final class SettingsSearch {
  private SettingsSearch() {}

  /**
   * One search hit. The displayed title, crumb and icon are in the app's language, and the
   * searchable text covers both indexed languages.
   */
  static final class Entry {
    final String key;
    /** The key of the screen the row lives on, same for both indexed languages. */
    final String page;
    final CharSequence title;
    @Nullable final CharSequence crumb;
    @Nullable final Drawable icon;
    /**
     * Normalized titles, one per indexed language. Summaries, list entries and the crumb go into
     * rest, each followed by a newline so the end of one text and the start of the next never read
     * as a single word.
     */
    final List<String> titles = new ArrayList<>();
    final StringBuilder rest = new StringBuilder();

    Entry(String key, String page, CharSequence title,
        @Nullable CharSequence crumb, @Nullable Drawable icon) {
      this.key = key;
      this.page = page;
      this.title = title;
      this.crumb = crumb;
      this.icon = icon;
    }

    Entry addText(@Nullable CharSequence title, @Nullable CharSequence... more) {
      if (title != null) titles.add(normalize(title.toString()));
      for (var text : more) {
        if (text != null) rest.append(normalize(text.toString())).append('\n');
      }
      return this;
    }
  }

  /** Accent-stripped, case-folded, punctuation-free, single-spaced text — the searchable form. */
  static String normalize(String text) {
    var b = new StringBuilder(text.length());
    // Starts true so that leading separators are dropped, not kept as a space.
    boolean space = true;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // The maqaf lies inside the niqqud range below, so it has to be tested first or it would be
      // deleted instead of spaced.
      if (c == '\u05be') c = ' '; // Hebrew maqaf joins words
      else if (c >= '\u0591' && c <= '\u05c7') continue; // niqqud and cantillation
      // Dropping these keeps "don't" as "dont" and keeps Hebrew abbreviations written with geresh
      // or gershayim as one word.
      if (c == '\'' || c == '\u2019' || c == '\u2018' || c == '\u05f3' || c == '\u05f4'
          || c == '"' || c == '`') continue; // apostrophes and quotes are dropped, not spaced
      // Example: "Candle-lighting  Time!" becomes "candle lighting time".
      if (!Character.isLetterOrDigit(c)) c = ' ';
      if (c == ' ') {
        if (space) continue;
        space = true;
      } else space = false;
      b.append(Character.toLowerCase(c));
    }
    int end = b.length();
    // Runs of spaces have already collapsed, so there can be at most one trailing space.
    if (end > 0 && b.charAt(end - 1) == ' ') b.setLength(end - 1);
    return b.toString();
  }

  /** Ranked matches: exact title start, title word-start, title substring, anything substring. */
  static List<Entry> find(List<Entry> index, String query) {
    // A null, empty or punctuation-only query matches nothing.
    var q = normalize(query == null ? "" : query);
    if (q.isEmpty()) return Collections.emptyList();
    // q has single inner spaces and no spaces at either end, so no word is empty.
    var words = q.split(" ");
    List<Entry> hits = new ArrayList<>();
    List<Integer> scores = new ArrayList<>();
    for (var e : index) {
      int score = score(e, q, words);
      if (score < 0) continue;
      int at = 0;
      while (at < hits.size() && scores.get(at) <= score) at++; // stable within each rank
      hits.add(at, e);
      scores.add(at, score);
    }
    return hits;
  }

  /** 0 title starts with the query; 1 words start a title word; 2 contained; 3 somewhere else;
   *  -1 no match. */
  private static int score(Entry e, String query, String[] words) {
    // 3 here means no title matched yet.
    int best = 3;
    for (String title : e.titles) {
      // Only the whole query as a prefix earns rank 0, and either language's title can earn it.
      if (title.startsWith(query)) return 0;
      if (allWords(title, words, true)) best = Math.min(best, 1);
      else if (allWords(title, words, false)) best = Math.min(best, 2);
    }
    if (best < 3) return best;
    // Copies rest so the entry's own text is left unchanged. Titles are added so that words split
    // between a title and a summary still rank 3.
    var all = new StringBuilder(e.rest);
    for (String t : e.titles) all.append(t).append('\n');
    return allWords(all.toString(), words, false) ? 3 : -1;
  }

  /**
   * Each word is searched on its own, in any order, and two words may match the same spot.
   */
  private static boolean allWords(String text, String[] words, boolean wordStart) {
    for (String word : words) {
      int at = text.indexOf(word);
      if (wordStart) {
        // Position 0, or a position after a space or newline, counts as a word start.
        while (at > 0 && Character.isLetterOrDigit(text.charAt(at - 1))) {
          at = text.indexOf(word, at + 1); // not this word's first letter — keep looking
        }
      }
      if (at < 0) return false;
    }
    return true;
  }

  /**
   * Reads the settings index from the settings XML, in the app's language and the other one of
   * Hebrew and English. Screens are indexed as pages; categories only name the crumb; other rows
   * need a key and a title, and must be selectable and not hidden.
   */
  static List<Entry> build(Context context) {
    var resources = context.getResources();
    // The second language is English when the app shows Hebrew, and Hebrew otherwise.
    var other = inLanguage(context,
        AppLocale.isHebrew(context) ? Locale.ENGLISH : Locale.forLanguageTag("iw"))
        .getResources();
    var hidden = SettingsActivity.SettingsFragment.hiddenKeys(context);
    List<Entry> index = new ArrayList<>();
    // The XML depth is kept so that the matching END_TAG closes the right scope.
    var open = new ArrayDeque<int[]>(); // {0=screen|1=category, title res, xml depth}
    var pageKeys = new ArrayDeque<String>(); // key of each open screen, newest first
    try (var xml = resources.getXml(R.xml.root_preferences)) {
      for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
        if (type == XmlPullParser.END_TAG) {
          // pop() runs only when the depth matches the top, and pageKeys pops only for screens,
          // which keeps the two stacks aligned.
          if (!open.isEmpty() && open.peek()[2] == xml.getDepth()
              && open.pop()[0] == 0) pageKeys.pop();
          continue;
        }
        if (type != XmlPullParser.START_TAG) continue;
        int depth = xml.getDepth();
        var row = new Row(xml);
        var tag = xml.getName();
        // Skipping the root keeps it from becoming a page or a crumb.
        if (depth == 1) continue; // the tree's own root
        if ("PreferenceScreen".equals(tag)) {
          open.push(new int[] {0, row.title, depth});
          pageKeys.push(row.key);
          index.add(row.entry(context, resources, other, null, null));
        } else if ("PreferenceCategory".equals(tag)) {
          open.push(new int[] {1, row.title, depth});
        } else if (row.key != null && row.title != 0 && row.selectable
            && !hidden.contains(row.key)) {
          // The page is null for rows outside any nested screen. The crumb is built in the shown
          // language only.
          index.add(row.entry(context, resources, other, pageKeys.peek(), crumb(resources, open)));
        }
      }
    } catch (XmlPullParserException | IOException e) {
      // On a parse error, the entries read so far are still returned.
      Log.w("SettingsSearch", "settings list unreadable", e);
    }
    return index;
  }

  /** The enclosing screen and category, joined. */
  @Nullable
  private static CharSequence crumb(Resources res, Deque<int[]> open) {
    // open is a stack (newest first): walking it keeps the nearest enclosing screen, and the
    // nearest category inside it. Scopes without a title are skipped.
    String category = null, screen = null;
    for (var scope : open) {
      // A category counts only if it is met before any screen, so a category that encloses the
      // nearest screen is ignored. Example result: "Zmanim ▸ Candles".
      if (scope[0] == 1 && category == null && scope[1] != 0 && screen == null)
        category = res.getString(scope[1]);
      if (scope[0] == 0 && screen == null && scope[1] != 0) screen = res.getString(scope[1]);
    }
    if (screen == null) return category;
    return category == null ? screen : screen + " \u25b8 " + category;
  }

  /** The same resources, reconfigured into another language: the other half of the index. */
  private static Context inLanguage(Context context, Locale locale) {
    // Works on a copy so the caller's configuration is left untouched.
    var config = new Configuration(context.getResources().getConfiguration());
    config.setLocale(locale);
    return context.createConfigurationContext(config);
  }

  /** One row of the settings tree, as read from its attributes. */
  private static final class Row {
    String key;
    int title;
    int icon;
    int entries;
    final List<Integer> texts = new ArrayList<>();
    /**
     * A row without the attribute is selectable.
     */
    boolean selectable = true;

    Row(XmlResourceParser xml) {
      for (int i = 0; i < xml.getAttributeCount(); i++) {
        switch (xml.getAttributeName(i)) {
          case "key" -> key = xml.getAttributeValue(i);
          // 0 when the title isn't a resource reference; build() skips such rows.
          case "title" -> title = xml.getAttributeResourceValue(i, 0);
          case "icon" -> icon = xml.getAttributeResourceValue(i, 0);
          case "selectable" -> selectable = xml.getAttributeBooleanValue(i, true);
          case "entries" -> entries = xml.getAttributeResourceValue(i, 0);
          // Both switch states' summaries are indexed, so a row is found by either text.
          case "summary", "summaryOn", "summaryOff" -> {
            int text = xml.getAttributeResourceValue(i, 0);
            if (text != 0) texts.add(text);
          }
          default -> {}
        }
      }
    }

    Entry entry(Context context, Resources shown, Resources other,
        @Nullable String page, @Nullable CharSequence crumb) {
      var entry = new Entry(key, page, shown.getText(title), crumb,
          icon == 0 ? null : ContextCompat.getDrawable(context, icon));
      for (var res : new Resources[] {shown, other}) {
        List<CharSequence> more = new ArrayList<>();
        for (var text : texts) more.add(res.getText(text));
        if (entries != 0) Collections.addAll(more, res.getTextArray(entries));
        // Each language contributes its title to titles, and its summaries and entries to rest.
        entry.addText(res.getText(title), more.toArray(new CharSequence[0]));
      }
      // Added once, to rest only, in the shown language.
      if (crumb != null) entry.addText(null, crumb);
      return entry;
    }
  }
}
