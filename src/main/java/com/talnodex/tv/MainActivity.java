/*
 * A single-activity picture-book reader for TV. It loads books from bundled assets and from
 * imported folders under files/library, shows them on a filterable shelf of 12 cards per page, and
 * opens a book into a page reader with narration audio. It also has a settings screen and a
 * book-management dialog. Every screen is rebuilt from scratch by base(), which stops playback and
 * records the screen number (0 shelf, 1 reader, 2 settings); key handling and Back both read that
 * number. The lists books and folders are parallel, and selected indexes into both. Imports are
 * extracted on a worker thread and confirmed before commit, and deletions hide ids in the
 * "hidden-books" preference set before any files are removed.
 */
package com.talnodex.tv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all UI, library and playback state in fields. The worker threads started here post their
 * results back through runOnUiThread, and the code reads those fields only after that handoff.
 */
public class MainActivity extends Activity
{
    /**
     * The TV layout is designed for 960x540 dp. SHELF_ACTION_HEIGHT is the dp height that
     * addCompactPill passes to addPill.
     */
    static final int TV_LAYOUT_WIDTH = 960, TV_LAYOUT_HEIGHT = 540, SHELF_ACTION_HEIGHT = 38;
    /**
     * Decoded and scaled on first use by addBrandWordmark, then reused by the shelf and settings
     * headers for the life of this activity instance.
     */
    private Bitmap brandWordmark;

    @Override
    protected void attachBaseContext(Context base) {
        // On leanback or television devices, replaces the density so the real display measures
        // 960x540 dp. Other devices keep their own density.
        PackageManager packageManager = base.getPackageManager();
        boolean tv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packageManager.hasSystemFeature("android.hardware.type.television");
        if (tv) {
            DisplayManager displayManager =
                    base.getApplicationContext().getSystemService(DisplayManager.class);
            Display display = displayManager == null ? null : displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            if (display != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);
                // Taking the smaller ratio keeps the whole 960x540 layout inside both dimensions.
                // At 1920x1080 the scale is min(2, 2) = 2 and the density is round(2*160) = 320.
                // At 1280x720 the scale is 1.333 and the density is 213.
                float scale = Math.min(metrics.widthPixels / (float) TV_LAYOUT_WIDTH,
                        metrics.heightPixels / (float) TV_LAYOUT_HEIGHT);
                if (scale > 0f) {
                    int density = Math.round(scale * DisplayMetrics.DENSITY_DEFAULT);
                    // A new configuration context is created only when the computed density
                    // differs from the current one; otherwise the base context passes through
                    // unchanged.
                    if (density != base.getResources().getDisplayMetrics().densityDpi) {
                        Configuration configuration = new Configuration();
                        configuration.densityDpi = density;
                        base = base.createConfigurationContext(configuration);
                    }
                }
            }
        }
        super.attachBaseContext(base);
    }
    final int BG = 0xFFFFDC42, INK = 0xFF17284F, GREEN = 0xFF18AE79, GOLD = 0xFFFF9E36, BLUE = 0xFF3146C8, RED = 0xFFF05243;
    /**
     * Maps focus keys ("all", "level", "genre", "grade", "search", "letter:A" … "letter:Z") to the
     * views that shelf() just built. This lets focusFilter put focus back on the control the user
     * pressed, and shelf() clears the map on each rebuild.
     */
    final Map<String,View> filterViews = new HashMap<>();
    Typeface latin, regular, chinese;
    /**
     * The Handler is created on the main thread, so the auto-advance runnable posted in prepare()
     * runs there. removeCallbacksAndMessages(null) in resume, pause and stop cancels any pending
     * advance.
     */
    SharedPreferences prefs; AudioManager manager; MediaPlayer player; android.app.Dialog controls; Handler handler = new Handler();
    /**
     * books and folders must stay the same length and in the same order, because index i of
     * folders is the path prefix for book i. cards holds the shelf card views in display order for
     * the current page.
     */
    ArrayList<JSONObject> books = new ArrayList<>(), pages = new ArrayList<>(); ArrayList<String> folders = new ArrayList<>(); ArrayList<View> cards = new ArrayList<>();
    /**
     * generation is bumped by stop() so that callbacks from a released player compare unequal and
     * return early. waiting is true while an auto-advance countdown is pending. foreground is
     * false between onPause and onResume. delay is in seconds.
     */
    int shelfPage = 0, selected = 0, page = 0, screen = 0, generation = 0; boolean auto = false, entry = true, waiting = false, prepared = false, ended = false, foreground = true; String folder, searchQuery = ""; int delay = 5;
    /**
     * The value "全部" in any filter means that filter is off; matches() and filters() both test for
     * it.
     */
    String levelFilter = "全部", genreFilter = "全部", letterFilter = "全部", gradeFilter = "全部";
    boolean importing = false;
    float density; LinearLayout root; PlaybackButton playButton;
    /**
     * Holds an extracted but unconfirmed import. Its staging folder is removed on cancel, on
     * failure or in onDestroy, and kept only while the confirm dialog is open.
     */
    BookImport.Batch pendingBatch;
    /**
     * Negative focus-change codes are the loss cases (transient or permanent), so any loss pauses
     * playback. Regained focus does not resume playback.
     */
    AudioManager.OnAudioFocusChangeListener focus = change -> {
        if (change < 0) pause();
    };
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle state)
    {
        // Sets fullscreen immersive flags, then restores the three playback options from the
        // "reading" preferences. Fonts must be loaded before shelf(), because text() and button()
        // pick a Typeface on each call.
        super.onCreate(state); density = getResources().getDisplayMetrics().density; getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        prefs = getSharedPreferences("reading",MODE_PRIVATE); manager = (AudioManager)getSystemService(AUDIO_SERVICE); auto = prefs.getBoolean("auto",false); entry = prefs.getBoolean("entry",true); delay = prefs.getInt("delay",5);
        latin = Typeface.createFromAsset(getAssets(),"fonts/Nunito.ttf"); regular = Typeface.createFromAsset(getAssets(),"fonts/Nunito-Regular.ttf"); chinese = Typeface.createFromAsset(getAssets(),"fonts/NotoSansSC.ttf"); loadBooks(); shelf();
    }
    /**
     * Copies the whole stream in 8 KB chunks and decodes it as UTF-8. stream() decides whether the
     * path is a file or an asset.
     */
    String read(String path) throws Exception { InputStream i=stream(path); java.io.ByteArrayOutputStream o=new java.io.ByteArrayOutputStream(); byte[] b=new byte[8192]; int l; while((l=i.read(b))!=-1)o.write(b,0,l); i.close(); return o.toString("UTF-8"); }
    /**
     * Rounds to the nearest pixel. At density 2.0, 10 dp gives (int)(20 + 0.5) = 20 px, and 10.3
     * dp gives 21 px.
     */
    int dp(float value) { return (int)(value*density+.5f); }
    /**
     * Screen height converted back to dp.
     */
    int height() { return (int)(getResources().getDisplayMetrics().heightPixels/density); }
    LinearLayout line(boolean vertical) { LinearLayout item=new LinearLayout(this); item.setOrientation(vertical?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL); return item; }
    void base(int mode)
    {
        // stop() runs first so that leaving the reader releases the player, abandons audio focus
        // and invalidates pending callbacks before the views are replaced.
        stop(); screen=mode; root=line(true);
        // The background colour follows the mode: shelf, reader (white) or settings.
        int color=screen==0?BG:(screen==1?0xFFFFFFFF:0xFFFFF8E7);
        root.setBackground(new KidsDrawable(density,color,0,false,false,true));
        root.setPadding(dp(28),dp(18),dp(28),dp(18)); setContentView(root);
    }
    TextView text(String value,int size)
    {
        // The typeface is chosen from the text content through font(), so mixed labels get the
        // Chinese face whenever any CJK-range character is present.
        TextView item=new TextView(this); item.setText(value); item.setTextColor(INK); item.setTextSize(TypedValue.COMPLEX_UNIT_DIP,size); item.setIncludeFontPadding(false); item.setTypeface(font(value)); item.setGravity(Gravity.CENTER_VERTICAL); return item;
    }
    Drawable cardBackground(int index,boolean focused)
    {
        return new KidsDrawable(density,focused?0xFFFFF8E7:0xFFFFFFFF,focused?BLUE:0xFFE7ECF2,focused,false,false);
    }
    Drawable buttonBackground(String label,boolean focused)
    {
        // Labels in the fixed primary list get the blue fill. A label starting with "✓ " is the
        // selected option of a settings row and gets the green fill. button() repeats the same
        // label list for its text colour, so the two lists must be changed together.
        boolean primary=label.equals("添加图书")||label.equals("设置")||label.equals("图书管理")||label.equals("完成")||label.equals("上一组")||label.equals("下一组"); boolean active=label.startsWith("✓ ");
        return new KidsDrawable(density,primary?BLUE:active?GREEN:0xFFFFFFF8,focused?0xFF243BB4:primary?BLUE:0xFFD6DCE8,focused,true,false);
    }
    TvButton button(final String label,final Runnable action)
    {
        // The focus listener re-reads the current text, not the original label. This lets row()
        // relabel a button with or without "✓ " and still get the matching background on the next
        // focus change.
        final TvButton item=new TvButton(this); item.setText(label); item.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17); item.setTypeface(font(label)); item.setAllCaps(false); item.setTextColor(label.equals("添加图书")||label.equals("设置")||label.equals("图书管理")||label.equals("完成")||label.equals("上一组")||label.equals("下一组")||label.startsWith("✓ ")?0xFFFFFFFF:INK); item.setBackground(buttonBackground(label,false)); item.setPadding(dp(20),0,dp(20),0); item.setOnFocusChangeListener((view,focused)->item.setBackground(buttonBackground(item.getText().toString(),focused))); item.setOnClickListener(view->action.run()); return item;
    }
    android.app.Dialog styledDialog(String title)
    {
        // The window background is made transparent so the rounded panel drawable from dialogPanel
        // is the only visible frame.
        android.app.Dialog dialog=new android.app.Dialog(this);
        android.view.Window window=dialog.getWindow();
        if(window!=null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
    LinearLayout dialogPanel()
    {
        LinearLayout panel=line(true);
        panel.setPadding(dp(24),dp(14),dp(24),dp(12));
        panel.setBackground(new KidsDrawable(density,BG,0xFFE7AC35,false,false,false));
        return panel;
    }
    TvButton dialogButton(final String label,final Runnable action,final boolean primary)
    {
        // Reuses button() for click handling, then replaces its colours and focus listener with a
        // fixed primary or secondary style that ignores the label text.
        final TvButton item=button(label,action); item.setTextColor(primary?0xFFFFFFFF:INK);
        item.setBackground(new KidsDrawable(density,primary?BLUE:0xFFFFF8E7,primary?BLUE:0xFFE7AC35,false,true,false));
        item.setOnFocusChangeListener((view,focused)->item.setBackground(new KidsDrawable(density,primary?BLUE:0xFFFFF8E7,focused?0xFF243BB4:primary?BLUE:0xFFE7AC35,focused,true,false))); return item;
    }
    /**
     * Standard button slot: 52 dp tall with 6 dp side margins, used by the shelf pager.
     */
    void addButton(LinearLayout parent,TvButton item){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(52));p.setMargins(dp(6),dp(4),dp(6),dp(4));parent.addView(item,p);}
    Bitmap bitmap(String path,int size)
    {
        try {
            // The first pass decodes only the bounds. The sample size then doubles while the
            // longest side divided by it is still more than twice the requested size. For a 2400
            // px image with size 300: 2400 > 600 gives 2, 1200 > 600 gives 4, and 600 is not >
            // 600, so the decode uses 4 (600 px).
            BitmapFactory.Options options=new BitmapFactory.Options(); options.inJustDecodeBounds=true; InputStream probe=stream(path); BitmapFactory.decodeStream(probe,null,options); probe.close(); options.inSampleSize=1;
            while(Math.max(options.outWidth,options.outHeight)/options.inSampleSize>size*2) options.inSampleSize*=2;
            // Any failure, including a missing file or an undecodable image, is caught and returns
            // null. CoverView and ImageView then receive null.
            options.inJustDecodeBounds=false; InputStream input=stream(path); Bitmap result=BitmapFactory.decodeStream(input,null,options); input.close(); return result;
        } catch(Exception ignored) { return null; }
    }
    LinearLayout shelfHeader()
    {
        // The wordmark cell has weight 1, which pushes the two action pills to the right end of
        // the row.
        LinearLayout row=line(false); row.setGravity(Gravity.CENTER_VERTICAL);
        addBrandWordmark(row);
        addPill(row,chip("导入图书",()->chooseZip(),true),LinearLayout.LayoutParams.WRAP_CONTENT,SHELF_ACTION_HEIGHT);
        addPill(row,chip("家长设置",()->settings(),true),LinearLayout.LayoutParams.WRAP_CONTENT,SHELF_ACTION_HEIGHT);
        return row;
    }
    void addBrandWordmark(LinearLayout parent)
    {
        FrameLayout cell=new FrameLayout(this); parent.addView(cell,new LinearLayout.LayoutParams(0,dp(68),1)); ImageView logo=new ImageView(this);
        int boundsWidth = dp(150), boundsHeight = dp(56);
        // The first call decodes and scales the resource to fit 150x56 dp. Later calls reuse the
        // cached bitmap, which assumes the density does not change during the activity's life.
        if (brandWordmark == null) brandWordmark = loadBrandWordmark(boundsWidth, boundsHeight);
        BitmapDrawable drawable=new BitmapDrawable(getResources(),brandWordmark); drawable.setFilterBitmap(true); logo.setImageDrawable(drawable);
        logo.setContentDescription("PhoniPop 拼读泡泡"); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(boundsWidth,boundsHeight,Gravity.CENTER_VERTICAL|Gravity.START); p.setMarginStart(dp(6)); cell.addView(logo,p);
    }
    private Bitmap loadBrandWordmark(int width, int height)
    {
        Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.phonipop_brand_wordmark);
        // Fit-inside scaling. A 600x224 source in 150x56 gives min(0.25, 0.25) = 0.25, so the
        // target is 150x56. Math.max(1, …) keeps each side at least one pixel.
        float scale = Math.min(width / (float) source.getWidth(), height / (float) source.getHeight());
        int targetWidth = Math.max(1, Math.round(source.getWidth() * scale));
        int targetHeight = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap bitmap = source;
        // Shrink in halving steps before the final scale.
        while (bitmap.getWidth() > targetWidth * 2 || bitmap.getHeight() > targetHeight * 2) {
            // Each step halves the size, rounding odd sizes up with +1, but never drops below the
            // target. For 600x224 one step gives 300x112; the loop then stops because 300 is not
            // more than 300, and the final call scales to 150x56.
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    Math.max(targetWidth, (bitmap.getWidth() + 1) / 2),
                    Math.max(targetHeight, (bitmap.getHeight() + 1) / 2), true);
        }
        Bitmap result = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        // With no bitmap density set, the BitmapDrawable draws the bitmap at its pixel size, which
        // was already computed in dp-scaled pixels.
        result.setDensity(Bitmap.DENSITY_NONE);
        return result;
    }
    void shelf() { shelf(null); }
    /**
     * Rebuilds the shelf from scratch. If focusKey is given and its filter view can take focus,
     * focus goes there; otherwise it goes to the card for selected.
     */
    void shelf(String focusKey)
    {
        base(0); cards.clear(); filterViews.clear(); root.addView(shelfHeader()); filters();
        ArrayList<Integer> visible=new ArrayList<>(); for(int index=0;index<books.size();index++) if(matches(books.get(index))) visible.add(index);
        // Clamps the page to the last valid one. With 25 visible books the last page index is
        // (25-1)/12 = 2, so a stale shelfPage of 5 becomes 2 and shows items 24..24. With count 0
        // the page clamps to 0.
        int count=visible.size(); shelfPage=Math.min(shelfPage,Math.max(0,(count-1)/12)); ArrayList<Integer> shown=new ArrayList<>(visible.subList(shelfPage*12,Math.min(count,shelfPage*12+12)));
        // With nothing to show, the empty-state label is added and focus goes to the requested
        // filter, or to the "all" chip when no key was given.
        if(shown.isEmpty()) {root.addView(text("暂无教材",24)); focusFilter(focusKey==null?"all":focusKey); return;}
        final ScrollView scroller=new ScrollView(this); scroller.setFillViewport(false); LinearLayout grid=line(true); grid.setPadding(dp(5),dp(5),dp(5),dp(5)); scroller.addView(grid); root.addView(scroller,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        // Cards are laid out in rows of four equal-weight cells.
        for(int row=0;row<shown.size();row+=4)
        {
            LinearLayout rowView=line(false);
            for(int column=row;column<Math.min(row+4,shown.size());column++)
            {
                final int index=shown.get(column); final JSONObject book=books.get(index); LinearLayout item=line(true); item.setPadding(dp(18),dp(12),dp(18),dp(12)); item.setFocusable(true); item.setClickable(true);
                item.setBackground(cardBackground(index,false));
                // The cover path is the book's folder prefix plus its "cover" field, decoded at up
                // to twice 300 dp.
                CoverView cover=new CoverView(this,bitmap(folders.get(index)+book.optString("cover"),dp(300))); GradientDrawable coverBackground=new GradientDrawable(); coverBackground.setColor(Color.WHITE); coverBackground.setCornerRadius(dp(8)); cover.setBackground(coverBackground); cover.setClipToOutline(true); item.addView(cover,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(110)));
                TextView title=text(book.optString("title"),16); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setGravity(Gravity.CENTER); title.setPadding(dp(2),dp(4),dp(2),dp(4)); item.addView(title,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(58)));
                // Focusing a card updates selected, so shelf() called later, for example from the
                // reader's Back, restores focus to that book. Clicking opens it at its saved page.
                item.setContentDescription(book.optString("title")); item.setOnFocusChangeListener((view,focused)->{item.setBackground(cardBackground(index,focused)); if(focused) selected=index;}); item.setOnClickListener(view->{selected=index; open(false);});
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(196),1); p.setMargins(dp(6),dp(6),dp(6),dp(6)); rowView.addView(item,p); cards.add(item);
            }
            // Empty views pad a short last row to four cells so its cards keep the same width as
            // full rows.
            for(int blank=rowView.getChildCount();blank<4;blank++){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(196),1); p.setMargins(dp(6),dp(6),dp(6),dp(6)); rowView.addView(new View(this),p);}
            grid.addView(rowView);
        }
        LinearLayout pager=line(false); pager.setGravity(Gravity.CENTER);
        // The pager appears only when there are more than 12 books. Page count is (count+11)/12,
        // so 25 books shows "1 / 3". The previous and next buttons are disabled at the ends.
        if(count>12){final TvButton previous=button("上一组",()->{shelfPage--; shelf();}); previous.setEnabled(shelfPage>0); addButton(pager,previous); pager.addView(text((shelfPage+1)+" / "+((count+11)/12),16)); final TvButton next=button("下一组",()->{shelfPage++; shelf();}); next.setEnabled((shelfPage+1)*12<count); addButton(pager,next);}
        if(count>12) root.addView(pager);
        // indexOf returns -1 when selected is not on this page, and max(0, -1) falls back to the
        // first card. shown is non-empty here, so cards has at least one entry.
        if(focusKey==null||!focusFilter(focusKey)) cards.get(Math.max(0,shown.indexOf(selected))).requestFocus();
    }
    /**
     * Any character in U+2E80..U+FFFF selects the Chinese face. (?s) lets the pattern match across
     * line breaks in multi-line text.
     */
    Typeface font(String value){return value.matches("(?s).*[\\u2e80-\\uffff].*")?chinese:latin;}
    /**
     * A leading "/" marks an imported book on disk; anything else is an asset path such as
     * "books/<folder>/…".
     */
    InputStream stream(String path) throws IOException{return path.startsWith("/")?new FileInputStream(path):getAssets().open(path);}
    /**
     * Reading progress is stored per book id under "<id>-page" (index) and "<id>-page-id" (page
     * id). deleteBooks removes both keys.
     */
    String key(){return books.get(selected).optString("id")+"-page";}
    void open(boolean restart)
    {
        try{
            // Reader pages are built in the order given by BookPages.readingIds. For each id, the
            // first page in "pages" with that id is taken; ids without a match are skipped.
            pages.clear(); JSONObject book=books.get(selected); folder=folders.get(selected); JSONArray all=book.getJSONArray("pages"); JSONArray ids=BookPages.readingIds(book);
            for(int i=0;i<ids.length();i++) for(int j=0;j<all.length();j++) {JSONObject item=all.getJSONObject(j); if(item.optString("id").equals(ids.getString(i))) {pages.add(item); break;}}
            // Without restart, the saved index is clamped into range, and then the saved page id,
            // if found, overrides it so progress follows the page even when order changes. An
            // empty page list or any JSON error shows a toast and leaves the current screen as it
            // is.
            if(pages.isEmpty()) throw new IOException("教材没有正文页"); page=restart?0:Math.max(0,Math.min(pages.size()-1,prefs.getInt(key(),0))); if(!restart){String saved=prefs.getString(key()+"-id",""); for(int i=0;i<pages.size();i++) if(pages.get(i).optString("id").equals(saved)) page=i;} reader();
        }catch(Exception error){Toast.makeText(this,"教材无法打开",Toast.LENGTH_LONG).show();}
    }
    void reader()
    {
        // Progress is written each time a page is rendered, so turning pages or auto-advance saves
        // the position immediately. The screen is kept on while reading, and stop() clears that
        // flag.
        base(1); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); prefs.edit().putInt(key(),page).putString(key()+"-id",pages.get(page).optString("id")).apply(); JSONObject item=pages.get(page);
        LinearLayout header=line(false); header.setGravity(Gravity.CENTER_VERTICAL); BackIconButton back=new BackIconButton(this,()->shelf());
        LinearLayout.LayoutParams backParams=new LinearLayout.LayoutParams(dp(52),dp(48)); backParams.setMargins(dp(6),dp(4),dp(6),dp(4)); header.addView(back,backParams);
        TextView title=text(books.get(selected).optString("title"),18); title.setTextColor(INK); title.setTypeface(latin); title.setGravity(Gravity.CENTER); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); header.addView(title,new LinearLayout.LayoutParams(0,dp(48),1)); TextView count=text((page+1)+" / "+pages.size(),16); count.setTextColor(0xFFFFFFFF); count.setGravity(Gravity.CENTER); count.setPadding(dp(14),0,dp(14),0); count.setBackground(new KidsDrawable(density,0xFF233394,0xFF6475DF,false,true,false)); header.addView(count,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(42))); root.addView(header);
        // Page images are decoded at up to twice 800 dp. A wider-than-tall image makes content
        // vertical (image above text); otherwise it is horizontal (side by side). A failed decode
        // counts as portrait.
        Bitmap image=bitmap(folder+item.optString("image"),dp(800)); boolean landscape=image!=null&&image.getWidth()>image.getHeight(); LinearLayout content=line(landscape); content.setGravity(Gravity.CENTER); root.addView(content,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        ImageView picture=new ImageView(this); picture.setScaleType(ImageView.ScaleType.FIT_CENTER); picture.setImageBitmap(image); picture.setContentDescription(item.optString("text")); picture.setBackgroundColor(0xFFFFFFFF);
        LinearLayout textPanel=line(!landscape); textPanel.setGravity(Gravity.CENTER); textPanel.setPadding(dp(22),dp(12),dp(22),dp(12)); textPanel.setBackgroundColor(0xFFFFFFFF); TextView body=new FitSentence(this,landscape?30:36); body.setText(item.optString("text")); body.setTextColor(INK); body.setTextSize(landscape?30:36); body.setTypeface(regular); body.setGravity(landscape?Gravity.CENTER:Gravity.CENTER_VERTICAL); playButton=new PlaybackButton(this); playButton.setOnClickListener(view->toggle());
        // Pages flagged imageContainsText show the picture alone. Otherwise landscape gives the
        // picture 3/4 of the height above a text strip, and portrait splits the width 1:1.
        if(item.optBoolean("imageContainsText",false)) content.addView(picture,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT)); else { if(landscape){content.addView(picture,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,3)); content.addView(textPanel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); textPanel.addView(body,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));} else{content.addView(picture,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1)); content.addView(textPanel,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1)); textPanel.addView(body,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));}}
        // prepare() runs last because it may add a label into the play button's parent, which must
        // already be attached to controlsRow.
        LinearLayout controlsRow=line(false); controlsRow.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); controlsRow.setPadding(0,dp(4),dp(4),0); controlsRow.addView(playButton,new LinearLayout.LayoutParams(dp(68),dp(56))); root.addView(controlsRow,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(64))); playButton.requestFocus(); prepare(item);
    }
    // Play button states: 0 ready, 1 playing, 2 finished.
    void prepare(JSONObject item)
    {
        // An empty audio field or the literal text "null" hides the play button but keeps its
        // slot, and puts a "no audio" label at index 0 of the row. Otherwise the current
        // generation is captured for the listeners below.
        String audio=item.optString("audio",""); if(audio.isEmpty()||audio.equals("null")){playButton.setEnabled(false); playButton.setVisibility(View.INVISIBLE); TextView empty=text("无音频",14); ((LinearLayout)playButton.getParent()).addView(empty,0); return;} final int current=generation;
        try {
            player=new MediaPlayer(); player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Imported books read the audio straight from the file path. Assets are opened through
            // a file descriptor with offset and length because they live inside the APK.
            if(folder.startsWith("/")) player.setDataSource(folder+audio);
            else { AssetFileDescriptor d=getAssets().openFd(folder+audio); player.setDataSource(d.getFileDescriptor(),d.getStartOffset(),d.getLength()); d.close(); }
            // When prepared, playback starts only if entry-read is on and the activity is in the
            // foreground. On completion the button shows the finished state, and with auto mode on
            // a page other than the last, the next page is rendered after delay*1000 ms (5 s gives
            // 5000). The error listener returns true, so MediaPlayer does not also call the
            // completion listener.
            player.setOnPreparedListener(mp->{if(current!=generation)return; prepared=true; if(entry&&foreground) resume();}); player.setOnCompletionListener(mp->{if(current!=generation)return; ended=true; playButton.setState(2); if(auto&&page<pages.size()-1&&foreground){waiting=true; handler.postDelayed(()->{if(current!=generation||!foreground)return; waiting=false; page++; reader();},delay*1000);}}); player.setOnErrorListener((mp,what,extra)->{if(current==generation){Toast.makeText(this,"音频加载失败",Toast.LENGTH_SHORT).show(); playButton.setState(ended?2:0);} return true;}); player.prepareAsync();
        } catch(Exception error){Toast.makeText(this,"音频加载失败",Toast.LENGTH_SHORT).show();}
    }
    /**
     * Starts or restarts playback only when a prepared player exists and the activity is in the
     * foreground, and cancels any pending auto-advance first. A finished track is sought back to 0
     * before starting. toggle() pauses or resumes. pause() keeps the player for a later resume,
     * while stop() releases it and bumps generation.
     */
    void resume()
    {
        if(player==null||!prepared||!foreground)return; handler.removeCallbacksAndMessages(null); waiting=false; if(manager.requestAudioFocus(focus,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED)return;
        try{if(ended){player.seekTo(0); ended=false;} player.start(); playButton.setState(1);}catch(Exception ignored){}
    } void toggle(){if(waiting)pause();else if(player!=null&&prepared)if(player.isPlaying())pause();else resume();} void pause(){handler.removeCallbacksAndMessages(null); waiting=false; if(player!=null&&prepared){try{player.pause();}catch(Exception ignored){}} if(playButton!=null)playButton.setState(ended?2:0);} void stop(){generation++; handler.removeCallbacksAndMessages(null); waiting=false; prepared=false; ended=false; if(player!=null){player.release(); player=null;} if(manager!=null)manager.abandonAudioFocus(focus); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
    void settings()
    {
        // Settings gets its own screen mode and header. Each option row writes its preference as
        // soon as it is chosen, so "完成" only returns to the shelf.
        base(2); LinearLayout header=line(false); header.setGravity(Gravity.CENTER_VERTICAL); addBrandWordmark(header); final TvButton done=button("完成",()->shelf()); addCompactPill(header,done); root.addView(header); View gap=new View(this); root.addView(gap,new LinearLayout.LayoutParams(1,dp(4)));
        row("翻页方式",new String[]{"手动跟读","连续播放"},auto?1:0,position->{auto=position==1; prefs.edit().putBoolean("auto",auto).apply();});
        // Stored delays other than 3 or 5 are shown as the 8-second option; choosing an option
        // maps position 0/1/2 to 3/5/8 seconds.
        row("跟读间隔",new String[]{"3 秒","5 秒","8 秒"},delay==3?0:delay==5?1:2,position->{delay=new int[]{3,5,8}[position]; prefs.edit().putInt("delay",delay).apply();});
        row("进入页面时朗读",new String[]{"开启","关闭"},entry?0:1,position->{entry=position==0; prefs.edit().putBoolean("entry",entry).apply();});
        manageRow();
        done.requestFocus();
    }
    KidsDrawable settingsRowBackground(boolean focused){return new KidsDrawable(density,focused?0xFFFFF8E7:0xFFFFFFFF,0xFFE7ECF2,focused,true,false);}
    LinearLayout settingsRow(String label)
    {
        LinearLayout item=line(false); item.setGravity(Gravity.CENTER_VERTICAL); item.setPaddingRelative(dp(24),0,dp(16),0);
        item.setBackground(settingsRowBackground(false)); item.addView(text(label,16),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        // Rows are at most 760 dp wide and at least 56 dp narrower than the screen, which matches
        // the 28 dp side padding set in base().
        int width=Math.min(dp(760),getResources().getDisplayMetrics().widthPixels-dp(56));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(width,dp(58)); p.gravity=Gravity.CENTER_HORIZONTAL; p.setMargins(0,dp(3),0,dp(3)); root.addView(item,p);
        return item;
    }
    void manageRow()
    {
        // The whole row is also focusable and clickable and opens the same dialog as its "打开"
        // button, so either focus target works with the remote.
        LinearLayout item=settingsRow("图书管理"); addCompactPill(item,button("打开",this::manageBooks)); item.setFocusable(true);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)item.setDefaultFocusHighlightEnabled(false);
        item.setOnFocusChangeListener((view,focused)->item.setBackground(settingsRowBackground(focused)));
        item.setOnClickListener(view->manageBooks());
    }
    void row(String label,String[] options,int current,final Choice choice)
    {
        LinearLayout item=settingsRow(label); ArrayList<TvButton> buttons=new ArrayList<>();
        // Clicking an option stores its position, then relabels every button in the row. Only the
        // chosen one gets the "✓ " prefix, and buttonBackground reads that prefix to pick the
        // green fill.
        for(int i=0;i<options.length;i++){final int position=i; TvButton option=button((i==current?"✓ ":"")+options[i],()->{choice.set(position); for(int j=0;j<buttons.size();j++){TvButton other=buttons.get(j); String value=(j==position?"✓ ":"")+options[j]; other.setText(value); other.setTextColor(j==position?0xFFFFFFFF:INK); other.setBackground(buttonBackground(value,other.isFocused()));}}); buttons.add(option); addCompactPill(item,option);} 
    }
    /**
     * Callback for a settings row: receives the index of the option chosen.
     */
    interface Choice{void set(int position);}
    /**
     * Pauses first. "重听本页" sets ended so that resume() seeks to 0 before starting, if a prepared
     * player exists. The other item flips auto mode and saves it.
     */
    void menu() { pause(); new AlertDialog.Builder(this).setItems(new String[]{"重听本页",auto?"手动翻页":"连续播放"},(d,w)->{if(w==0){if(player!=null&&prepared){ended=true;resume();}}else{auto=!auto;prefs.edit().putBoolean("auto",auto).apply();}}).show(); }
    /**
     * On the reader, D-pad and Enter are consumed here so focus never moves. Only ACTION_DOWN with
     * repeat count 0 acts, so holding a key turns one page. Left and right wrap: on page 0 of
     * 8, left gives (0-1+8)%8 = 7. Centre or Enter toggles audio; up or down opens the menu.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){int c=e.getKeyCode(); if(screen==1&&(c==KeyEvent.KEYCODE_DPAD_UP||c==KeyEvent.KEYCODE_DPAD_DOWN||c==KeyEvent.KEYCODE_DPAD_LEFT||c==KeyEvent.KEYCODE_DPAD_RIGHT||c==KeyEvent.KEYCODE_DPAD_CENTER||c==KeyEvent.KEYCODE_ENTER)){if(e.getAction()!=KeyEvent.ACTION_DOWN)return true;if(c==KeyEvent.KEYCODE_DPAD_LEFT||c==KeyEvent.KEYCODE_DPAD_RIGHT){if(e.getRepeatCount()==0){page=(page+(c==KeyEvent.KEYCODE_DPAD_RIGHT?1:-1)+pages.size())%pages.size(); reader();} return true;} if(c==KeyEvent.KEYCODE_DPAD_CENTER||c==KeyEvent.KEYCODE_ENTER){if(e.getRepeatCount()==0)toggle(); return true;} if(c==KeyEvent.KEYCODE_DPAD_UP||c==KeyEvent.KEYCODE_DPAD_DOWN){if(e.getRepeatCount()==0)menu(); return true;}} return super.dispatchKeyEvent(e);} @Override public void onBackPressed(){if(screen!=0) shelf(); else super.onBackPressed();}
    /**
     * onPause marks the activity as background, so prepare and completion callbacks stop
     * auto-playing or advancing. onResume, when returning from the all-files-access settings page,
     * opens the storage list if access was granted, or shows a toast otherwise.
     */
    @Override protected void onPause(){foreground=false; pause(); if(manager!=null)manager.abandonAudioFocus(focus); super.onPause();} @Override protected void onResume(){super.onResume(); foreground=true; if(awaitingStorage){awaitingStorage=false; if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R&&Environment.isExternalStorageManager())storageRoots(); else Toast.makeText(this,"尚未允许读取本地教材，可使用系统文件选择",Toast.LENGTH_LONG).show();}}
    /**
     * A staging folder from an unconfirmed import is removed before the player is released.
     */
    @Override protected void onDestroy(){ if (pendingBatch != null) BookImport.remove(pendingBatch.staging); stop(); super.onDestroy();}
    void loadBooks()
    {
        // Remembers the selected book's id so the selection survives the reload and re-sort. It is
        // empty when nothing is loaded yet.
        String selectedId=books.isEmpty()?"":books.get(Math.min(selected,books.size()-1)).optString("id");
        books.clear(); folders.clear();
        try {
            // Bundled books are read in sorted folder order. A folder whose book.json is missing
            // or invalid is skipped silently.
            String[] folderNames=getAssets().list("books"); Arrays.sort(folderNames);
            for(String folderName:folderNames){try{putBook(new JSONObject(read("books/"+folderName+"/book.json")),"books/"+folderName+"/");}catch(Exception ignored){}}
            File imported = new File(getFilesDir(), "library"); imported.mkdirs(); File[] entries = imported.listFiles();
            if (entries != null) for(File entry: entries) {
                // Only "batch-" directories under files/library are scanned. Each one is either a
                // single book (book.json at its top) or holds one book per subdirectory.
                if (!entry.getName().startsWith("batch-")) continue;
                if (new File(entry,"book.json").isFile()) loadImported(entry);
                else { File[] children=entry.listFiles(); if(children!=null)for(File child:children) if(child.isDirectory())loadImported(child);} }
        }catch(Exception e){Toast.makeText(this,"部分教材无法读取",Toast.LENGTH_LONG).show();}
        // Titles are sorted case-insensitively through an index permutation, so books and folders
        // are reordered identically and stay paired.
        ArrayList<Integer> order=new ArrayList<>(); for(int i=0;i<books.size();i++)order.add(i); Collections.sort(order,(a,b)->books.get(a).optString("title").compareToIgnoreCase(books.get(b).optString("title")));
        ArrayList<JSONObject> sortedBooks=new ArrayList<>(); ArrayList<String> sortedFolders=new ArrayList<>(); for(int i:order){sortedBooks.add(books.get(i));sortedFolders.add(folders.get(i));} books=sortedBooks; folders=sortedFolders;
        // Restores selection by id. If that id is gone, selected falls back to 0.
        selected=0; for(int i=0;i<books.size();i++)if(books.get(i).optString("id").equals(selectedId))selected=i;
    }
    /**
     * A folder whose book.json cannot be read or parsed is skipped.
     */
    void loadImported(File folder) { try { putBook(new JSONObject(BookImport.read(new File(folder,"book.json"))),folder.getAbsolutePath()+"/"); } catch (Exception ignored) {} }
    /**
     * Hidden ids are dropped. For a duplicate id, the copy with the higher contentVersion (default
     * 1) wins and takes its folder too: bundled v1 plus imported v2 keeps the imported copy. On a
     * tie the first one loaded, which is the bundled copy, stays.
     */
    void putBook(JSONObject book,String bookFolder) { if(hiddenBooks().contains(book.optString("id"))) return; for(int i=0;i<books.size();i++) if(books.get(i).optString("id").equals(book.optString("id"))) { if(book.optInt("contentVersion",1)>books.get(i).optInt("contentVersion",1)){books.set(i,book); folders.set(i,bookFolder);} return; } books.add(book); folders.add(bookFolder); }
    /**
     * All five filters must pass. Missing level or genre counts as "未标注". The letter filter tests
     * the upper-cased title prefix, and search is a case-insensitive substring match on the title.
     */
    boolean matches(JSONObject book){return (levelFilter.equals("全部")||levelFilter.equals(book.optString("level","未标注")))&&(gradeFilter.equals("全部")||gradeFilter.equals(filterValue(book,"grade")))&&(genreFilter.equals("全部")||genreFilter.equals(book.optString("genre","未标注")))&&(letterFilter.equals("全部")||book.optString("title").toUpperCase(Locale.ROOT).startsWith(letterFilter))&&(searchQuery.isEmpty()||book.optString("title").toLowerCase(Locale.ROOT).contains(searchQuery.toLowerCase(Locale.ROOT)));}
    TvButton chip(String label,Runnable action,boolean active)
    {
        // Active chips are filled blue, inactive ones cream. Focus changes only the stroke colour
        // and the focused flag passed to KidsDrawable.
        final TvButton item=button(label,action);item.setTextColor(active?0xFFFFFFFF:INK);item.setBackground(new KidsDrawable(density,active?BLUE:0xFFFFF8E7,active?BLUE:0xFFE7AC35,false,true,false));item.setOnFocusChangeListener((view,focused)->item.setBackground(new KidsDrawable(density,active?BLUE:0xFFFFF8E7,focused?0xFF243BB4:active?BLUE:0xFFE7AC35,focused,true,false)));return item;
    }
    boolean focusFilter(String key)
    {
        // Focus is restored only while the shelf is on screen, which keeps a late dialog-dismiss
        // callback from moving focus on another screen.
        View item=filterViews.get(key); return screen==0&&item!=null&&item.requestFocus();
    }
    void addFilter(LinearLayout parent,String key,TvButton item,int width,int height)
    {
        // Registers the view under its key so shelf(key) can refocus it after a rebuild.
        filterViews.put(key,item); addPill(parent,item,width,height);
    }
    void addCompactPill(LinearLayout parent,TvButton item) { addPill(parent,item,LinearLayout.LayoutParams.WRAP_CONTENT,SHELF_ACTION_HEIGHT); }
    void addPill(LinearLayout parent,TvButton item,int width,int height)
    {
        // Pills use 14 dp text, overriding the 17 dp set by button().
        item.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(width,dp(height)); p.setMargins(dp(6),dp(4),dp(6),dp(4)); parent.addView(item,p);
    }
    void filters()
    {
        LinearLayout outer=line(true); LinearLayout primary=line(false); primary.setGravity(Gravity.CENTER_VERTICAL);
        // The "全部图书" chip is shown active only when no filter or search is set; pressing it clears
        // them all and returns to page 0.
        boolean all=levelFilter.equals("全部")&&genreFilter.equals("全部")&&gradeFilter.equals("全部")&&letterFilter.equals("全部")&&searchQuery.isEmpty();
        addFilter(primary,"all",chip("全部图书",()->{letterFilter="全部";genreFilter="全部";gradeFilter="全部";levelFilter="全部";searchQuery="";shelfPage=0;shelf("all");},all),LinearLayout.LayoutParams.WRAP_CONTENT,40);
        addFilter(primary,"level",chip(levelFilter.equals("全部")?"Level":"Level · "+levelFilter,()->filterMenu("level"),!levelFilter.equals("全部")),LinearLayout.LayoutParams.WRAP_CONTENT,40);
        // The stored genre values "fiction" and "nonfiction" are shown capitalised; any other
        // value is shown as stored.
        String genreName=genreFilter.equals("fiction")?"Fiction":genreFilter.equals("nonfiction")?"Nonfiction":genreFilter; addFilter(primary,"genre",chip(genreName.equals("全部")?"类型":"类型 · "+genreName,()->filterMenu("genre"),!genreFilter.equals("全部")),LinearLayout.LayoutParams.WRAP_CONTENT,40);
        addFilter(primary,"grade",chip(gradeFilter.equals("全部")?"Grade":"Grade · "+gradeFilter,()->filterMenu("grade"),!gradeFilter.equals("全部")),LinearLayout.LayoutParams.WRAP_CONTENT,40);
        // The empty weighted view pushes the search chip to the right end of the filter row.
        primary.addView(new View(this),new LinearLayout.LayoutParams(0,1,1)); TvButton search=chip("按书名查找",()->searchDialog(),!searchQuery.isEmpty()); search.setSearchIcon(true); addFilter(primary,"search",search,dp(154),38); outer.addView(primary);
        HorizontalScrollView lettersScroll=new HorizontalScrollView(this); lettersScroll.setHorizontalScrollBarEnabled(false); lettersScroll.setHorizontalFadingEdgeEnabled(false); lettersScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout letters=line(false); letters.setPadding(dp(6),0,dp(6),0);
        // Pressing the active letter again turns the letter filter off; each press resets to page
        // 0 and refocuses that letter after the rebuild.
        for(char c='A';c<='Z';c++){final String letter=String.valueOf(c); addLetter(letters,letter,()->{letterFilter=letterFilter.equals(letter)?"全部":letter;shelfPage=0;shelf("letter:"+letter);},letterFilter.equals(letter));}
        lettersScroll.addView(letters);
        outer.addView(lettersScroll); root.addView(outer);
    }
    void addLetter(LinearLayout parent,String letter,Runnable action,boolean active)
    {
        final TvButton item=new TvButton(this);
        // Letters register as "letter:X" so shelf("letter:X") can return focus to them.
        filterViews.put("letter:"+letter,item);
        item.setText(letter);
        item.setTypeface(latin);
        item.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        item.setTextColor(INK);
        item.setLetterStyle(active,RED);
        // The letter's look is drawn by TvButton itself, so a focus change only needs a redraw.
        item.setOnFocusChangeListener((view,focused)->item.invalidate());
        item.setOnClickListener(view->action.run());
        parent.addView(item,new LinearLayout.LayoutParams(dp(28),dp(34)));
    }
    void searchDialog()
    {
        final android.app.Dialog dialog=styledDialog("书名");
        // Any dismissal, including Cancel and Back, returns focus to the search chip.
        dialog.setOnDismissListener(d->focusFilter("search"));
        LinearLayout panel=dialogPanel(); panel.addView(text("书名",22),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(38)));
        final EditText edit=new EditText(this); edit.setSingleLine(true); edit.setText(searchQuery); edit.setHint("按书名查找"); edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15); edit.setTextColor(INK); edit.setHintTextColor(0xFF78839C); edit.setBackground(new KidsDrawable(density,0xFFFFFFFF,0xFFD6DCE8,false,true,false)); edit.setPaddingRelative(dp(18),0,dp(18),0); panel.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(44)));
        LinearLayout buttons=line(false); buttons.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); addCompactPill(buttons,dialogButton("取消",dialog::dismiss,false));
        addCompactPill(buttons,dialogButton("清除",()->{searchQuery="";shelfPage=0;dialog.dismiss();shelf("search");},false));
        // The query is trimmed; an all-space entry therefore clears the search like "清除" does.
        addCompactPill(buttons,dialogButton("查找",()->{searchQuery=edit.getText().toString().trim();shelfPage=0;dialog.dismiss();shelf("search");},true));
        // The dialog window size is set after show().
        panel.addView(buttons); dialog.setContentView(panel); dialog.show(); dialog.getWindow().setLayout(dp(620),WindowManager.LayoutParams.WRAP_CONTENT); edit.requestFocus();
    }
    String filterValue(JSONObject book,String key)
    {
        // The grade is not stored on the book; it is derived from the level through
        // ReadingLevel.gradeFor, and an unknown level gives "未标注".
        if(!key.equals("grade")) return book.optString(key,"未标注"); String value=ReadingLevel.gradeFor(book.optString("level")); return value!=null?value:"未标注";
    }
    void filterMenu(String key)
    {
        // The menu lists "全部" and then each distinct value found in the library. Grades follow the
        // fixed K..5+ order. Levels follow the listed sequence, with unknown levels sorted after
        // it in natural order. Genres use natural order. "全部" is removed from the set so it
        // appears once, at the top.
        final ArrayList<String> values=new ArrayList<>(); values.add("全部"); Comparator<String> order=Comparator.naturalOrder(); if(key.equals("grade"))order=Comparator.comparingInt(Arrays.asList("K","1","2","3","4","5","5+","未标注")::indexOf); else if(key.equals("level")){List<String> levelOrder=Arrays.asList("aa,A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,Z1,Z2".split(",")); order=Comparator.comparingInt((String v)->{int i=levelOrder.indexOf(v);return i<0?levelOrder.size():i;}).thenComparing(Comparator.naturalOrder());} Set<String> options=new TreeSet<>(order); for(JSONObject book:books) options.add(filterValue(book,key)); options.remove("全部"); values.addAll(options);
        // Picking a value sets that filter, resets to page 0 and rebuilds the shelf with focus on
        // the same chip. Dismissing without a pick refocuses the chip.
        new AlertDialog.Builder(this).setTitle(key.equals("level")?"Level":key.equals("grade")?"Grade":"类型").setItems(values.toArray(new String[0]),(d,w)->{String selectedFilter=values.get(w);if(key.equals("level"))levelFilter=selectedFilter;else if(key.equals("grade"))gradeFilter=selectedFilter;else genreFilter=selectedFilter;shelfPage=0;shelf(key);}).setOnDismissListener(d->focusFilter(key)).show();
    }
    /**
     * Set just before opening the all-files-access settings, so onResume knows to continue the
     * storage flow.
     */
    boolean awaitingStorage = false;
    void systemZip()
    {
        // Blocks a second picker while an import is being checked.
        if (importing) { Toast.makeText(this,"正在检查教材",Toast.LENGTH_SHORT).show(); return; }
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT); request.setType("*/*"); request.addCategory(Intent.CATEGORY_OPENABLE);
        // Tries ACTION_OPEN_DOCUMENT, then ACTION_GET_CONTENT for zip files, and finally the
        // built-in folder browser if no picker activity exists. Request code 71 is matched in
        // onActivityResult.
        try { startActivityForResult(request, 71); } catch (ActivityNotFoundException ignored) {
            try { request = new Intent(Intent.ACTION_GET_CONTENT); request.setType("application/zip"); request.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(request,71); }
            catch (ActivityNotFoundException noSelector) { localZip(); }
        }
    }
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful result for request 71 that carries a URI starts an import.
        if (request == 71 && result == RESULT_OK && data != null && data.getData() != null) importZip(data.getData());
    }
    void importZip(final Uri source) {
        // The importing flag keeps a second import from starting while one runs; the UI-thread
        // callbacks below clear it.
        if (importing) return;
        importing = true;
        final android.app.ProgressDialog progress = android.app.ProgressDialog.show(this, "添加图书", "正在检查教材…", true, false);
        new Thread(() -> {
            try {
                File libraryRoot = new File(getFilesDir(), "library"); libraryRoot.mkdirs();
                // Extraction runs off the main thread. The batch is handed back on the UI thread,
                // and if the activity is finishing by then, its staging folder is removed instead
                // of being shown.
                BookImport.Batch batch = BookImport.extract(getContentResolver().openInputStream(source), libraryRoot); runOnUiThread(() -> { progress.dismiss(); importing = false;
                    if (isFinishing() || isDestroyed()) BookImport.remove(batch.staging); else { pendingBatch = batch; confirmImport(batch); }
                });
            } catch (Exception error) { runOnUiThread(() -> { progress.dismiss(); importing = false; if (!isFinishing()) new AlertDialog.Builder(this).setTitle("无法导入").setMessage(error.getMessage()).setPositiveButton("确定",null).show(); }); }
        }).start();
    }
    /**
     * True if any page has a non-null, non-empty "audio" value. Books without audio are labelled
     * as picture-and-text only in the import summary.
     */
    boolean hasAudio(JSONObject book) { JSONArray pages = book.optJSONArray("pages"); if (pages != null) for (int i=0;i<pages.length();i++) { JSONObject page=pages.optJSONObject(i); if (page != null && !page.isNull("audio") && !page.optString("audio").isEmpty()) return true; } return false; }
    void confirmImport(final BookImport.Batch batch) {
        final Set<String> importableIds = new HashSet<>(); StringBuilder message = new StringBuilder();
        for (BookImport.Pack pack: batch.packs) {
            // installedVersion stays 0 when the id is not in the library. It becomes the loaded
            // copy's contentVersion (default 1) otherwise.
            int installedVersion = 0; for (JSONObject book: books) if (book.optString("id").equals(pack.book.optString("id"))) installedVersion = book.optInt("contentVersion",1);
            // A pack is importable only if its version is higher. Installed 2 with pack 3 is an
            // update; pack 2 or lower is listed as skipped; a new id counts as added because any
            // version of at least 1 beats 0.
            boolean newer = pack.book.optInt("contentVersion",1) > installedVersion; if (newer) importableIds.add(pack.book.optString("id"));
            message.append(newer ? (installedVersion == 0 ? "新增 · " : "更新 · ") : "跳过 · ").append(pack.book.optString("title")).append(hasAudio(pack.book) ? "" : "（仅图文，无音频）").append("\n");
        }
        // Cancel and Back both discard the staged files and clear pendingBatch.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("导入 " + batch.packs.size() + " 本教材").setMessage(message.toString()).setNegativeButton("取消", (d,w) -> { BookImport.remove(batch.staging); pendingBatch = null; }).setOnCancelListener(d -> { BookImport.remove(batch.staging); pendingBatch = null; });
        if (!importableIds.isEmpty()) dialog.setPositiveButton("添加",(d,w)->{
            try {
                // For re-imported ids that were hidden, the leftover library files for those ids
                // are removed first. The new packs are then committed, and finally the ids are
                // unhidden.
                Set<String> hidden = hiddenBooks(); Set<String> hiddenIds = new HashSet<>(importableIds); hiddenIds.retainAll(hidden);
                LibraryRemoval.remove(new File(getFilesDir(),"library"), hiddenIds);
                BookImport.commit(batch,new File(getFilesDir(),"library"), importableIds);
                // commit() is synchronous, so a failed write to the hidden set is detected and
                // reported through the catch below.
                hidden.removeAll(importableIds); if (!prefs.edit().putStringSet("hidden-books",hidden).commit()) throw new IOException("书架状态保存失败，请重试");
                // After a successful add the library is reloaded and every filter is cleared so
                // the new books are visible on the shelf.
                pendingBatch = null; loadBooks(); letterFilter="全部";genreFilter="全部";gradeFilter="全部";levelFilter="全部";searchQuery=""; shelf(); Toast.makeText(this,"已添加 " + importableIds.size() + " 本教材",Toast.LENGTH_LONG).show();
            }
            catch(Exception e){ BookImport.remove(batch.staging); pendingBatch=null; new AlertDialog.Builder(this).setMessage("保存失败："+e.getMessage()).setPositiveButton("确定",null).show(); }
        });
        else dialog.setPositiveButton("完成",(d,w)->{BookImport.remove(batch.staging);pendingBatch=null;});
        // When every pack was skipped, the only positive button is "完成", which discards the
        // staging folder.
        dialog.show();
    }
    void chooseZip()
    {
        // Ignored while an import is running.
        if (importing) return;
        new AlertDialog.Builder(this).setTitle("添加图书").setItems(new String[]{"U 盘 / 本地文件","系统文件选择"},(d,w)->{if(w==0)localZip();else systemZip();}).show();
    }
    void localZip()
    {
        // From Android 11 onward, browsing removable storage needs all-files access. The user is
        // sent to the system page for it, and onResume picks the flow up through awaitingStorage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            new AlertDialog.Builder(this).setTitle("允许读取 U 盘教材").setMessage("此方式需要在电视系统中允许文件访问，用于浏览文件夹和导入 ZIP。也可以取消并使用系统文件选择。").setNegativeButton("取消",null).setPositiveButton("去设置",(d,w)->{
                try { awaitingStorage=true; startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:"+getPackageName()))); }
                catch (ActivityNotFoundException e) { awaitingStorage=false; new AlertDialog.Builder(this).setMessage("电视未提供此授权入口，请使用系统文件选择或兼容文件管理器。").setPositiveButton("确定",null).show(); }
            }).show();
            return;
        }
        // Before Android 11 the read permission is requested with code 72, and
        // onRequestPermissionsResult continues to storageRoots when it is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},72); return; }
        storageRoots();
    }
    @Override public void onRequestPermissionsResult(int request,String[] permissions,int[]results){super.onRequestPermissionsResult(request,permissions,results); if(request==72){if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)storageRoots(); else Toast.makeText(this,"未获得文件读取权限",Toast.LENGTH_LONG).show();}}
    void storageRoots()
    {
        // Collects candidate storage roots in a LinkedHashSet, so duplicates from the different
        // sources collapse while the first-seen order is kept. The primary external storage comes
        // first.
        LinkedHashSet<File> roots=new LinkedHashSet<>(); roots.add(Environment.getExternalStorageDirectory());
        // App-specific external directories reveal volume roots by cutting the path at
        // "/Android/". "/storage/usb1/Android/data/x/files" gives "/storage/usb1".
        for(File directory:getExternalFilesDirs(null)) if(directory!=null){String path=directory.getAbsolutePath(); int marker=path.indexOf("/Android/"); if(marker>0)roots.add(new File(path.substring(0,marker)));}
        for(String path:new String[]{"/mnt/usb","/mnt/usb_storage"}){File directory=new File(path); if(directory.isDirectory()&&directory.canRead())roots.add(directory);} if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) for(StorageVolume volume:((StorageManager)getSystemService(STORAGE_SERVICE)).getStorageVolumes()) if(volume.getDirectory()!=null) roots.add(volume.getDirectory());
        // Entries under /storage other than "emulated" and "self" are added. Every candidate is
        // then kept only if it is a readable directory.
        File[] storage=new File("/storage").listFiles(); if(storage!=null) for(File item:storage) if(item.isDirectory()&&!item.getName().equals("emulated")&&!item.getName().equals("self")) roots.add(item); final ArrayList<File> usable=new ArrayList<>(); for(File root:roots) if(root.isDirectory()&&root.canRead()) usable.add(root);
        // The primary external storage is labelled as internal storage; every other root is
        // labelled as USB or storage.
        String[] labels=new String[usable.size()]; for(int i=0;i<labels.length;i++) labels[i]=(usable.get(i).equals(Environment.getExternalStorageDirectory())?"内部存储 · ":"U 盘 / 存储 · ")+usable.get(i).getName();
        (usable.isEmpty()?new AlertDialog.Builder(this).setMessage("未发现可读取的存储，请连接 U 盘并确认文件访问权限。").setPositiveButton("确定",null):new AlertDialog.Builder(this).setTitle("选择存储位置").setItems(labels,(d,w)->browseZip(usable.get(w),usable.get(w))).setNegativeButton("取消",null)).show();
    }
    void browseZip(File folder,File root)
    {
        // A folder that cannot be listed gets a message whose button returns to the storage list.
        File[] items=folder.listFiles(); AlertDialog.Builder dialog; if(items==null){dialog=new AlertDialog.Builder(this).setMessage("此目录不可读取，请检查权限或重新连接 U 盘。").setPositiveButton("返回",(d,w)->storageRoots());} else {
            final ArrayList<File> visible=new ArrayList<>(); for(File item:items) if(!item.getName().startsWith(".") && (item.isDirectory()||item.getName().toLowerCase(Locale.ROOT).endsWith(".zip")))visible.add(item);
            // Hidden dot-names are dropped, and only folders and .zip files are shown. Folders are
            // sorted before files, then names case-insensitively.
            Collections.sort(visible,(a,b)->a.isDirectory()!=b.isDirectory()?(a.isDirectory()?-1:1):a.getName().compareToIgnoreCase(b.getName())); String[]labels=new String[visible.size()]; for(int i=0;i<labels.length;i++)labels[i]=(visible.get(i).isDirectory()?"文件夹 · ":"")+visible.get(i).getName();
            // A chosen entry must resolve, by canonical path, to somewhere below the chosen root;
            // otherwise a toast is shown. "上一级" at the root goes back to the storage list instead
            // of leaving the volume.
            dialog=new AlertDialog.Builder(this).setTitle(folder.getName()).setItems(labels,(d,w)->{File child=visible.get(w); try{ if(!child.getCanonicalPath().startsWith(root.getCanonicalPath()+File.separator))throw new IOException(); if(child.isDirectory())browseZip(child,root); else importZip(Uri.fromFile(child)); }catch(Exception e){Toast.makeText(this,"无法读取所选路径",Toast.LENGTH_LONG).show();}}).setNegativeButton("取消",null).setNeutralButton("上一级",(d,w)->{if(folder.equals(root))storageRoots();else browseZip(folder.getParentFile(),root);});
            if(visible.isEmpty()) dialog.setMessage("此文件夹没有 ZIP 教材或子文件夹");
        }
        dialog.show();
    }
    /**
     * Returns a copy, so callers can add or remove ids without changing the set held by the
     * preferences until they write it back.
     */
    Set<String> hiddenBooks() { return new HashSet<>(prefs.getStringSet("hidden-books", Collections.emptySet())); }
    void manageBooks()
    {
        // Ids checked in the list are collected in selectedIds; the dialog keeps no other
        // selection state.
        final Set<String> selectedIds=new HashSet<>(); final android.app.Dialog dialog=styledDialog("图书管理"); LinearLayout panel=dialogPanel();
        panel.addView(text("图书管理",22),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(38)));
        ScrollView scroller=new ScrollView(this); scroller.setOverScrollMode(View.OVER_SCROLL_NEVER); LinearLayout list=line(true);
        for(final JSONObject book:books){final String id=book.optString("id"); LinearLayout row=line(false); row.setPaddingRelative(dp(24),0,dp(24),0);
        row.setBackground(manageBookBackground(false)); final android.widget.CheckBox check=new android.widget.CheckBox(this); check.setText(book.optString("title")); check.setTextColor(INK); check.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16); check.setTypeface(font(book.optString("title"))); check.setSingleLine(true); check.setEllipsize(TextUtils.TruncateAt.END); check.setPaddingRelative(dp(10),0,0,0); check.setButtonTintList(ColorStateList.valueOf(GREEN)); check.setBackground(null); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) check.setDefaultFocusHighlightEnabled(false);
        // Each row gets its focus highlight from the checkbox's focus, because the default focus
        // highlight is turned off.
        check.setOnFocusChangeListener((view,focused)->row.setBackground(manageBookBackground(focused))); check.setOnCheckedChangeListener((view,checked)->{if(checked)selectedIds.add(id);else selectedIds.remove(id);}); row.addView(check,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT)); list.addView(row,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(46)));}
        scroller.addView(list); panel.addView(scroller,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        LinearLayout buttons=line(false); buttons.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); addCompactPill(buttons,dialogButton("返回",dialog::dismiss,false));
        addCompactPill(buttons,dialogButton("恢复内置图书",()->{dialog.dismiss();restoreBuiltins();},false));
        // The checked ids are copied before the dialog closes, and deletion runs only after a
        // second confirmation.
        addCompactPill(buttons,dialogButton("删除所选",()->{if(selectedIds.isEmpty()){Toast.makeText(this,"请先选择图书",Toast.LENGTH_SHORT).show();return;}final Set<String>doomed=new HashSet<>(selectedIds); dialog.dismiss();new AlertDialog.Builder(this).setTitle("删除 "+doomed.size()+" 本图书？").setMessage("删除所选图书及阅读进度。导入内容将从 App 移除，U 盘原文件不受影响；内置书从书架隐藏，可在图书管理中恢复。").setNegativeButton("取消",null).setPositiveButton("删除",(ignored,choice)->deleteBooks(doomed)).show();},true));
        // The height is 46 dp per book plus 118 dp for the title and buttons, capped at the screen
        // height minus 64 dp. For 5 books that is 5*46+118 = 348 dp.
        panel.addView(buttons); dialog.setContentView(panel); dialog.show(); int maxHeight=getResources().getDisplayMetrics().heightPixels-dp(64), desired=dp(Math.max(1,books.size())*46+118); dialog.getWindow().setLayout(dp(760),Math.min(desired,maxHeight));
    }
    KidsDrawable manageBookBackground(boolean focused){return new KidsDrawable(density,0xFFFFFFF8,0xFFE7AC35,focused,true,false);}
    void restoreBuiltins()
    {
        // Unhides every bundled book id; hidden imported ids stay hidden. The set is written with
        // commit() so a failed write reaches the catch. After that the library is reloaded and the
        // filters are cleared.
        Set<String> hidden=hiddenBooks(); try{for(String folderName:getAssets().list("books")){try{String bookId=new JSONObject(read("books/"+folderName+"/book.json")).getString("id");hidden.remove(bookId);}catch(Exception ignored){}} if(!prefs.edit().putStringSet("hidden-books",hidden).commit())throw new IOException(); loadBooks();shelfPage=0;letterFilter="全部";genreFilter="全部";gradeFilter="全部";levelFilter="全部";searchQuery="";shelf();Toast.makeText(this,"已恢复内置图书",Toast.LENGTH_SHORT).show();}catch(Exception e){Toast.makeText(this,"恢复失败，请重试",Toast.LENGTH_LONG).show();}
    }
    void deleteBooks(final Set<String> requestedIds){
        // The ids are hidden first and written synchronously, so even if the file cleanup below
        // fails, the books stay off the shelf. Bundled books stay in the assets and remain hidden
        // until restored.
        final Set<String> hidden=hiddenBooks(); Set<String> afterVisibleDelete=new HashSet<>(hidden); afterVisibleDelete.addAll(requestedIds); if(!prefs.edit().putStringSet("hidden-books",afterVisibleDelete).commit()){Toast.makeText(this,"删除状态保存失败",Toast.LENGTH_LONG).show();return;} final android.app.ProgressDialog progress=android.app.ProgressDialog.show(this,"删除图书","正在移除所选内容…",true,false);
        // On a worker thread, removes the imported library files for those ids and their two
        // progress keys. A failed preference commit is raised as an error.
        new Thread(()->{try{LibraryRemoval.remove(new File(getFilesDir(),"library"),requestedIds); SharedPreferences.Editor editor=prefs.edit(); for(String id:requestedIds){editor.remove(id+"-page"); editor.remove(id+"-page-id");} if(!editor.commit())throw new IOException("阅读进度清理失败");
            // Back on the UI thread, the shelf is reloaded from page 0 unless the activity is
            // finishing or destroyed.
            runOnUiThread(()->{progress.dismiss(); if(isFinishing()||isDestroyed())return; loadBooks(); shelfPage=0; shelf(); Toast.makeText(this,"已删除 "+requestedIds.size()+" 本图书",Toast.LENGTH_LONG).show();});
        }catch(Exception e){runOnUiThread(()->{progress.dismiss(); if(isFinishing())return; new AlertDialog.Builder(this).setTitle("部分清理未完成").setMessage("所选图书已从书架隐藏。"+e.getMessage()).setPositiveButton("确定",(d,w)->{loadBooks();shelfPage=0;shelf();}).show();});}}).start();
    }
}
