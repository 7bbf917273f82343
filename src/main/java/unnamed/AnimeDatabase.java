/*
 * Stores an anime app's local user data in SQLite: favourites, subscriptions, recently played
 * anime with their last episode, per-episode playback positions, search keywords and saved
 * collections. Anime and collections are kept as Gson JSON text in a column beside their key and
 * an updated_at timestamp, and the list queries return rows newest first by that timestamp. Five
 * of the six tables have an export method that turns their rows into a JSON array string and an
 * import method that merges such a string back, updating rows whose key exists and inserting the
 * rest. Callers get the shared helper through Companion.getInstance, and each query closes its
 * cursor before returning.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

import io.vungdb.esplay.model.Anime;
import io.vungdb.esplay.model.Collection;
import io.vungdb.esplay.model.Episode;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an SQLiteOpenHelper, the database file is opened lazily by the first getReadableDatabase or
 * getWritableDatabase call. On that first open, onCreate runs if the file is new and onUpgrade
 * runs if its stored version is below 3.
 */
public final class AnimeDatabase extends SQLiteOpenHelper {
    /**
     * The shared helper, set by Companion.getInstance and null until that method has run once.
     */
    public static AnimeDatabase instance;
    public final Context context;
    /**
     * Holds getInstance, the way callers obtain the shared instance.
     */
    public static final Companion Companion = new Companion();

    public AnimeDatabase(Context context) {
        // The file is named AnimeDb at schema version 3. Raising the version needs a matching step
        // in onUpgrade and the new table in onCreate.
        super(context, "AnimeDb", null, 3);
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /**
     * Runs only for a database file that does not exist yet and builds all six tables at the
     * version 3 layout, so onUpgrade never runs for that file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db != null) {
            db.execSQL("CREATE TABLE favourite (id TEXT PRIMARY KEY, anime_json TEXT, updated_at INTEGER);");
        }
        if (db != null) {
            db.execSQL("CREATE TABLE recent_play (id TEXT PRIMARY KEY, anime_json TEXT, last_episode TEXT, updated_at INTEGER);");
        }
        if (db != null) {
            db.execSQL("CREATE TABLE recent_episode_play (id TEXT PRIMARY KEY, anime_id TEXT, current_position INTEGER, duration INTEGER);");
        }
        if (db != null) {
            db.execSQL("CREATE TABLE subscribe (id TEXT PRIMARY KEY, last_episode TEXT,anime_json TEXT,updated_at INTEGER);");
        }
        if (db != null) {
            db.execSQL("CREATE TABLE keywords (keyword TEXT PRIMARY KEY, updated_at INTEGER);");
        }
        if (db != null) {
            db.execSQL("CREATE TABLE collections (id TEXT PRIMARY KEY, data TEXT,updated_at INTEGER);");
        }
    }

    /**
     * Steps are independent. Each step creates a table that onCreate also creates, so both must
     * stay in sync.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step applies when the upgrade passes over its version, so skipped versions still get their tables
        if (oldVersion < 2 && newVersion >= 2 && db != null) {
            db.execSQL("CREATE TABLE keywords (keyword TEXT PRIMARY KEY, updated_at INTEGER);");
        }
        if (oldVersion < 3 && newVersion >= 3 && db != null) {
            db.execSQL("CREATE TABLE collections (id TEXT PRIMARY KEY, data TEXT,updated_at INTEGER);");
        }
    }

    /**
     * Returns whether the given table holds a row with this id. The table name is joined into the
     * SQL text, so it must name a table that has an id column, while the id itself is bound as a
     * parameter. The cursor is closed in the finally block after the count is read.
     */
    public final boolean hasIdInTable(String id, String table) {
        SQLiteDatabase db = getReadableDatabase();
        Intrinsics.checkNotNullExpressionValue(db, "getReadableDatabase(...)");
        Cursor c = db.rawQuery("SELECT id FROM " + table + " WHERE id=?", new String[]{id});
        Intrinsics.checkNotNullExpressionValue(c, "rawQuery(...)");
        Closeable closeable = c;
        boolean it = false;
        try {
            if (c.getCount() > 0) {
                it = true;
            }
            return it;
        } finally {
            CloseableKt.closeFinally(closeable, (Throwable) null);
        }
    }

    /**
     * With save true, stores the anime as Gson JSON under its id; with save false, deletes the row
     * for that id. SQLiteDatabase.insert returns -1 instead of throwing when the id already
     * exists, and in that case the stored row stays as it was.
     */
    public final void updateFavourite(Anime anime, boolean save) {
        Intrinsics.checkNotNullParameter(anime, "anime");
        if (save) {
            ContentValues values = new ContentValues();
            values.put("id", anime.getId());
            values.put("anime_json", new Gson().toJson(anime));
            // A zero lastChanged counts as unset, so the current time is used instead. An anime
            // whose lastChanged is 1700 keeps 1700 as its sort key in getFavourites.
            values.put("updated_at", Long.valueOf(anime.getLastChanged() == 0 ? System.currentTimeMillis() : anime.getLastChanged()));
            // The second argument is the column SQLite fills with NULL when the values are empty;
            // here the values hold three entries.
            getWritableDatabase().insert("favourite", "id", values);
            return;
        }
        getWritableDatabase().delete("favourite", "id=?", new String[]{anime.getId()});
    }

    public final boolean isFavourite(String id) {
        Intrinsics.checkNotNullParameter(id, "animeId");
        return hasIdInTable(id, "favourite");
    }

    public final List<Anime> getFavourites() {
        return getAnimeList("favourite");
    }

    /**
     * Reads all anime rows of the given table, newest first. Rows whose JSON cannot be parsed are deleted.
     */
    public final List<Anime> getAnimeList(String table) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + table + " ORDER BY updated_at DESC", null);
        Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
        Closeable closeable = cursor;
        try {
            List<Anime> result = new ArrayList<>();
            Gson gson = new Gson();
            // Rows with a null id are passed over unchanged, and rows with a blank id are skipped
            // by continue, also without being deleted.
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String json = cursor.getString(cursor.getColumnIndex("anime_json"));
                long updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
                if (id != null) {
                    try {
                        if (StringsKt.isBlank(id)) {
                            continue;
                        }
                        // Gson returns null for a null JSON column, so the next call throws and
                        // that row is deleted just like one with malformed JSON.
                        Anime anim = gson.fromJson(json, Anime.class);
                        // The updated_at column, not any timestamp inside the JSON, becomes
                        // lastChanged. The episode list is reset to empty, so each returned anime
                        // has a non-null list with no stored episodes.
                        anim.setLastChanged(updatedAt);
                        anim.setEpisodes(new ArrayList<>());
                        result.add(anim);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.wtf("AnimeDb", json);
                        // The broken row is deleted through a writable handle while this read
                        // cursor is still open, and the loop then goes on with the next row.
                        getWritableDatabase().delete(table, "id=?", new String[]{id});
                    }
                }
            }
            return result;
        } finally {
            CloseableKt.closeFinally(closeable, (Throwable) null);
        }
    }

    /**
     * Same save and delete paths as updateFavourite, applied to the subscribe table. Saving also
     * writes the current episode as text into last_episode.
     */
    public final void updateSubscription(Anime anime, boolean save) {
        Intrinsics.checkNotNullParameter(anime, "anime");
        if (save) {
            ContentValues values = new ContentValues();
            values.put("id", anime.getId());
            values.put("anime_json", new Gson().toJson(anime));
            values.put("last_episode", String.valueOf(anime.getCurrentEpisode()));
            values.put("updated_at", Long.valueOf(anime.getLastChanged() == 0 ? System.currentTimeMillis() : anime.getLastChanged()));
            getWritableDatabase().insert("subscribe", "id", values);
            return;
        }
        getWritableDatabase().delete("subscribe", "id=?", new String[]{anime.getId()});
    }

    public final boolean isSubscribed(String id) {
        Intrinsics.checkNotNullParameter(id, "animeId");
        return hasIdInTable(id, "subscribe");
    }

    /**
     * updateRecentPlay uses this check to choose between updating and inserting.
     */
    public final boolean isInRecentPlays(String id) {
        Intrinsics.checkNotNullParameter(id, "animeId");
        return hasIdInTable(id, "recent_play");
    }

    /**
     * Saving works as an upsert: an existing row is updated and a missing one inserted. updated_at
     * is set to the current time in both cases, so the anime moves to the front of getRecentPlays.
     * Removing deletes the recent_play row and every episode progress row whose anime_id matches.
     */
    public final void updateRecentPlay(Anime anime, String episodeId, boolean save) {
        Intrinsics.checkNotNullParameter(anime, "anime");
        Intrinsics.checkNotNullParameter(episodeId, "episodeId");
        if (save) {
            ContentValues values = new ContentValues();
            // Episodes and suggestions are emptied before serialising, which keeps them out of the
            // stored JSON. The caller's Anime object is changed in place as well.
            anime.setEpisodes(new ArrayList<>());
            anime.setSuggestions(new ArrayList<>());
            values.put("id", anime.getId());
            values.put("anime_json", new Gson().toJson(anime));
            values.put("last_episode", episodeId);
            values.put("updated_at", Long.valueOf(System.currentTimeMillis()));
            if (isInRecentPlays(anime.getId())) {
                getWritableDatabase().update("recent_play", values, "id=?", new String[]{anime.getId()});
                return;
            } else {
                getWritableDatabase().insert("recent_play", "id", values);
                return;
            }
        }
        getWritableDatabase().delete("recent_play", "id=?", new String[]{anime.getId()});
        getWritableDatabase().delete("recent_episode_play", "anime_id=?", new String[]{anime.getId()});
    }

    public final List<Anime> getRecentPlays() {
        return getAnimeList("recent_play");
    }

    /**
     * Same check as hasIdInTable, fixed to recent_episode_play, where id holds an episode id.
     */
    public final boolean hasRecentEpisodePlay(String id) {
        SQLiteDatabase db = getReadableDatabase();
        Intrinsics.checkNotNullExpressionValue(db, "getReadableDatabase(...)");
        Cursor c = db.rawQuery("SELECT id FROM recent_episode_play WHERE id=?", new String[]{id});
        Intrinsics.checkNotNullExpressionValue(c, "rawQuery(...)");
        Closeable closeable = c;
        boolean it = false;
        try {
            if (c.getCount() > 0) {
                it = true;
            }
            return it;
        } finally {
            CloseableKt.closeFinally(closeable, (Throwable) null);
        }
    }

    /**
     * Keyed by episode id, with anime_id linking the row to its anime so that removing the recent
     * play in updateRecentPlay also clears it. An existing row is updated in place and a new one
     * is inserted. Position and duration are stored as given, in whatever unit the caller uses.
     */
    public final void saveEpisodeProgress(Anime anime, Episode episode, long position, long duration) {
        Intrinsics.checkNotNullParameter(anime, "anime");
        Intrinsics.checkNotNullParameter(episode, "episode");
        ContentValues values = new ContentValues();
        values.put("id", episode.getId());
        values.put("anime_id", anime.getId());
        values.put("current_position", Long.valueOf(position));
        values.put("duration", Long.valueOf(duration));
        if (hasRecentEpisodePlay(episode.getId())) {
            getWritableDatabase().update("recent_episode_play", values, "id=?", new String[]{episode.getId()});
        } else {
            getWritableDatabase().insert("recent_episode_play", "id", values);
        }
    }

    /**
     * Returns the stored position for the episode, or 0 when the episode has no row.
     */
    public final long getEpisodePosition(Episode episode) {
        Intrinsics.checkNotNullParameter(episode, "episode");
        SQLiteDatabase db = getReadableDatabase();
        Intrinsics.checkNotNullExpressionValue(db, "getReadableDatabase(...)");
        Cursor cursor = db.rawQuery("SELECT current_position FROM recent_episode_play WHERE id=?", new String[]{episode.getId()});
        Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
        Closeable closeable = cursor;
        try {
            if (cursor.getCount() == 0) {
                return 0;
            }
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndex("current_position"));
        } finally {
            CloseableKt.closeFinally(closeable, (Throwable) null);
        }
    }

    /**
     * Returns the percentage watched, truncated toward zero: position 45000 with duration 120000
     * gives 4500000 / 120000 = 37. No row gives 0, and a zero duration also gives 0, which avoids
     * dividing by zero.
     */
    public final int getEpisodeProgress(Episode episode) {
        Intrinsics.checkNotNullParameter(episode, "episode");
        SQLiteDatabase db = getReadableDatabase();
        Intrinsics.checkNotNullExpressionValue(db, "getReadableDatabase(...)");
        Cursor cursor = db.rawQuery("SELECT current_position, duration FROM recent_episode_play WHERE id=?", new String[]{episode.getId()});
        Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
        Closeable closeable = cursor;
        try {
            if (cursor.getCount() == 0) {
                return 0;
            }
            cursor.moveToFirst();
            long position = cursor.getLong(cursor.getColumnIndex("current_position"));
            long duration = cursor.getLong(cursor.getColumnIndex("duration"));
            return duration == 0 ? 0 : (int) ((100 * position) / duration);
        } finally {
            CloseableKt.closeFinally(closeable, (Throwable) null);
        }
    }

    /**
     * The key joins the collection id and its api with an underscore, so id 5 with api 2 is stored
     * as "5_2"; deleteCollection and hasCollection build the same key. The whole collection goes
     * into data as Gson JSON, and insert leaves any existing row with that key as it is.
     */
    public final void saveCollection(Collection c) {
        Intrinsics.checkNotNullParameter(c, "collection");
        ContentValues values = new ContentValues();
        values.put("id", c.getId() + "_" + c.getApi());
        values.put("data", new Gson().toJson(c));
        values.put("updated_at", Long.valueOf(System.currentTimeMillis()));
        getWritableDatabase().insert("collections", "id", values);
    }

    /**
     * Parses each data column back into a Collection, newest first by updated_at. Unlike
     * getAnimeList, it neither skips nor deletes rows, so a parse failure reaches the caller after
     * the cursor has been closed.
     */
    public final List<Collection> getCollections() {
        List<Collection> result = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM collections ORDER BY updated_at DESC", null);
        if (cursor != null) {
            Closeable closeable = cursor;
            try {
                Gson gson = new Gson();
                while (cursor.moveToNext()) {
                    result.add(gson.fromJson(cursor.getString(cursor.getColumnIndex("data")), Collection.class));
                }
                return result;
            } finally {
                CloseableKt.closeFinally(closeable, (Throwable) null);
            }
        } else {
            return result;
        }
    }

    public final void deleteCollection(Collection c) {
        Intrinsics.checkNotNullParameter(c, "collection");
        getWritableDatabase().delete("collections", "id=?", new String[]{c.getId() + "_" + c.getApi()});
    }

    public final boolean hasCollection(Collection c) {
        Intrinsics.checkNotNullParameter(c, "collection");
        SQLiteDatabase db = getReadableDatabase();
        Intrinsics.checkNotNullExpressionValue(db, "getReadableDatabase(...)");
        Cursor cursor = db.rawQuery("SELECT * FROM collections WHERE id=?", new String[]{c.getId() + "_" + c.getApi()});
        Closeable closeable = cursor;
        try {
            return cursor.getCount() > 0;
        } finally {
            CloseableKt.closeFinally(closeable, (Throwable) null);
        }
    }

    /**
     * An existing keyword only gets a fresh updated_at, which moves it to the front of
     * getKeywords; a new keyword is inserted with the current time. The hasKeyword lookup picks
     * the branch, so it has to run before the write.
     */
    public final void saveKeyword(String keyword) {
        Intrinsics.checkNotNullParameter(keyword, "keyword");
        if (hasKeyword(keyword)) {
            ContentValues values = new ContentValues();
            values.put("updated_at", Long.valueOf(System.currentTimeMillis()));
            getWritableDatabase().update("keywords", values, "keyword=?", new String[]{keyword});
            return;
        }
        ContentValues values = new ContentValues();
        values.put("keyword", keyword);
        values.put("updated_at", Long.valueOf(System.currentTimeMillis()));
        getWritableDatabase().insert("keywords", "keyword", values);
    }

    public final void deleteKeyword(String keyword) {
        Intrinsics.checkNotNullParameter(keyword, "keyword");
        getWritableDatabase().delete("keywords", "keyword=?", new String[]{keyword});
    }

    /**
     * Newest first, and because saveKeyword refreshes updated_at on repeats, a keyword saved again
     * comes back to the front.
     */
    public final List<String> getKeywords() {
        List<String> keywords = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Intrinsics.checkNotNullExpressionValue(db, "getReadableDatabase(...)");
        Cursor cursor = db.rawQuery("SELECT * FROM keywords ORDER BY updated_at DESC", null);
        Closeable closeable = cursor;
        try {
            while (cursor.moveToNext()) {
                keywords.add(cursor.getString(cursor.getColumnIndex("keyword")));
            }
            return keywords;
        } finally {
            CloseableKt.closeFinally(closeable, (Throwable) null);
        }
    }

    public final boolean hasKeyword(String keyword) {
        SQLiteDatabase db = getReadableDatabase();
        Intrinsics.checkNotNullExpressionValue(db, "getReadableDatabase(...)");
        Cursor cursor = db.rawQuery("SELECT * FROM keywords WHERE keyword=?", new String[]{keyword});
        Closeable closeable = cursor;
        boolean it = false;
        try {
            if (cursor.getCount() > 0) {
                it = true;
            }
            return it;
        } finally {
            CloseableKt.closeFinally(closeable, (Throwable) null);
        }
    }

    /**
     * Like hasIdInTable, but matches the keyword column, so the table named here must have one;
     * importKeywords passes keywords.
     */
    public final boolean hasKeywordInTable(String keyword, String table) {
        SQLiteDatabase db = getReadableDatabase();
        Intrinsics.checkNotNullExpressionValue(db, "getReadableDatabase(...)");
        Cursor c = db.rawQuery("SELECT keyword FROM " + table + " WHERE keyword=?", new String[]{keyword});
        Intrinsics.checkNotNullExpressionValue(c, "rawQuery(...)");
        Closeable closeable = c;
        boolean it = false;
        try {
            if (c.getCount() > 0) {
                it = true;
            }
            return it;
        } finally {
            CloseableKt.closeFinally(closeable, (Throwable) null);
        }
    }

    /**
     * Returns the episode id stored by updateRecentPlay, or an empty string when the anime has no
     * recent_play row.
     */
    public final String getLastEpisode(String id) {
        Intrinsics.checkNotNullParameter(id, "animeId");
        SQLiteDatabase db = getReadableDatabase();
        Intrinsics.checkNotNullExpressionValue(db, "getReadableDatabase(...)");
        Cursor cursor = db.rawQuery("SELECT last_episode FROM recent_play WHERE id=?", new String[]{id});
        Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
        Closeable closeable = cursor;
        try {
            if (cursor.getCount() <= 0) {
                return "";
            }
            cursor.moveToFirst();
            String string = cursor.getString(cursor.getColumnIndex("last_episode"));
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            return string;
        } finally {
            CloseableKt.closeFinally(closeable, (Throwable) null);
        }
    }

    /**
     * Builds a JSON array with one object per favourite row, holding id, anime_json as the raw
     * stored string, and updated_at; this is the format importFavourites reads. The query has no
     * ORDER BY, so the rows come unsorted. A JSONException stops the loop and is printed, and the
     * array built so far is still returned.
     */
    public final String exportFavourites() {
        JSONArray favouritesArray = new JSONArray();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Intrinsics.checkNotNullExpressionValue(db, "getReadableDatabase(...)");
            Cursor cursor = db.rawQuery("SELECT * FROM favourite", null);
            Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
            Closeable closeable = cursor;
            try {
                while (cursor.moveToNext()) {
                    JSONObject favouriteObj = new JSONObject();
                    favouriteObj.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    favouriteObj.put("anime_json", cursor.getString(cursor.getColumnIndex("anime_json")));
                    favouriteObj.put("updated_at", cursor.getLong(cursor.getColumnIndex("updated_at")));
                    favouritesArray.put(favouriteObj);
                }
                // Closes the cursor on the normal path. The catch below closes it with the error
                // attached and rethrows, so only a JSONException is swallowed by the outer catch;
                // any other error reaches the caller.
                CloseableKt.closeFinally(closeable, (Throwable) null);
            } catch (Throwable th) {
                CloseableKt.closeFinally(closeable, th);
                throw th;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jSONArray = favouritesArray.toString();
        Intrinsics.checkNotNullExpressionValue(jSONArray, "toString(...)");
        return jSONArray;
    }

    /**
     * Same layout as exportFavourites plus last_episode, giving all four fields that
     * importRecentPlays requires.
     */
    public final String exportRecentPlays() {
        JSONArray playsArray = new JSONArray();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Intrinsics.checkNotNullExpressionValue(db, "getReadableDatabase(...)");
            Cursor cursor = db.rawQuery("SELECT * FROM recent_play", null);
            Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
            Closeable closeable = cursor;
            try {
                while (cursor.moveToNext()) {
                    JSONObject playObj = new JSONObject();
                    playObj.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    playObj.put("anime_json", cursor.getString(cursor.getColumnIndex("anime_json")));
                    playObj.put("updated_at", cursor.getLong(cursor.getColumnIndex("updated_at")));
                    playObj.put("last_episode", cursor.getString(cursor.getColumnIndex("last_episode")));
                    playsArray.put(playObj);
                }
                CloseableKt.closeFinally(closeable, (Throwable) null);
            } catch (Throwable th) {
                CloseableKt.closeFinally(closeable, th);
                throw th;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jSONArray = playsArray.toString();
        Intrinsics.checkNotNullExpressionValue(jSONArray, "toString(...)");
        return jSONArray;
    }

    /**
     * One object per progress row, with id, anime_id and current_position as a number. Duration is
     * read with getString and so written as text, and importRecentEpisodePlays also reads it with
     * getString, which keeps the two sides matched.
     */
    public final String exportRecentEpisodePlays() {
        JSONArray playsArray = new JSONArray();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Intrinsics.checkNotNullExpressionValue(db, "getReadableDatabase(...)");
            Cursor cursor = db.rawQuery("SELECT * FROM recent_episode_play", null);
            Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
            Closeable closeable = cursor;
            try {
                while (cursor.moveToNext()) {
                    JSONObject playObj = new JSONObject();
                    playObj.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    playObj.put("anime_id", cursor.getString(cursor.getColumnIndex("anime_id")));
                    playObj.put("current_position", cursor.getLong(cursor.getColumnIndex("current_position")));
                    playObj.put("duration", cursor.getString(cursor.getColumnIndex("duration")));
                    playsArray.put(playObj);
                }
                CloseableKt.closeFinally(closeable, (Throwable) null);
            } catch (Throwable th) {
                CloseableKt.closeFinally(closeable, th);
                throw th;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jSONArray = playsArray.toString();
        Intrinsics.checkNotNullExpressionValue(jSONArray, "toString(...)");
        return jSONArray;
    }

    /**
     * Same four fields as exportRecentPlays, taken from the subscribe table; importSubscriptions
     * expects all of them.
     */
    public final String exportSubscriptions() {
        JSONArray subscriptionsArray = new JSONArray();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Intrinsics.checkNotNullExpressionValue(db, "getReadableDatabase(...)");
            Cursor cursor = db.rawQuery("SELECT * FROM subscribe", null);
            Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
            Closeable closeable = cursor;
            try {
                while (cursor.moveToNext()) {
                    JSONObject subscriptionObj = new JSONObject();
                    subscriptionObj.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    subscriptionObj.put("anime_json", cursor.getString(cursor.getColumnIndex("anime_json")));
                    subscriptionObj.put("updated_at", cursor.getLong(cursor.getColumnIndex("updated_at")));
                    subscriptionObj.put("last_episode", cursor.getString(cursor.getColumnIndex("last_episode")));
                    subscriptionsArray.put(subscriptionObj);
                }
                CloseableKt.closeFinally(closeable, (Throwable) null);
            } catch (Throwable th) {
                CloseableKt.closeFinally(closeable, th);
                throw th;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jSONArray = subscriptionsArray.toString();
        Intrinsics.checkNotNullExpressionValue(jSONArray, "toString(...)");
        return jSONArray;
    }

    /**
     * Unlike the other exports, this one is ordered newest first. Any Exception, not only
     * JSONException, is passed to ErrorReporter.report, and the array built up to that point is
     * returned.
     */
    public final String exportKeywords() {
        JSONArray keywordsArray = new JSONArray();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Intrinsics.checkNotNullExpressionValue(db, "getReadableDatabase(...)");
            Cursor cursor = db.rawQuery("SELECT * FROM keywords ORDER BY updated_at DESC", null);
            Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
            Closeable closeable = cursor;
            try {
                while (cursor.moveToNext()) {
                    JSONObject keywordObj = new JSONObject();
                    keywordObj.put("keyword", cursor.getString(cursor.getColumnIndex("keyword")));
                    keywordObj.put("updated_at", cursor.getLong(cursor.getColumnIndex("updated_at")));
                    keywordsArray.put(keywordObj);
                }
                CloseableKt.closeFinally(closeable, (Throwable) null);
            } catch (Throwable th) {
                CloseableKt.closeFinally(closeable, th);
                throw th;
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        String jSONArray = keywordsArray.toString();
        Intrinsics.checkNotNullExpressionValue(jSONArray, "toString(...)");
        return jSONArray;
    }

    /**
     * Merges a string made by exportFavourites: each element updates the row with its id or
     * inserts a new one, and in both cases the imported updated_at replaces the stored one. A
     * missing key or malformed input throws JSONException, which ends the loop, and rows written
     * before that stay written.
     */
    public final void importFavourites(String data) {
        Intrinsics.checkNotNullParameter(data, "data");
        try {
            JSONArray jsonArray = new JSONArray(data);
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                String anime = jsonObject.getString("anime_json");
                long updated_at = jsonObject.getLong("updated_at");
                ContentValues contentValues = new ContentValues();
                contentValues.put("anime_json", anime);
                contentValues.put("updated_at", Long.valueOf(updated_at));
                Intrinsics.checkNotNull(id);
                if (hasIdInTable(id, "favourite")) {
                    getWritableDatabase().update("favourite", contentValues, "id=?", new String[]{id});
                } else {
                    // The id is added only for the insert, because on update the row already has
                    // it.
                    contentValues.put("id", id);
                    getWritableDatabase().insert("favourite", "id", contentValues);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges rows made by exportRecentPlays. An existing row takes the imported anime_json and
     * last_episode straight away, but its updated_at is only raised, never lowered.
     */
    public final void importRecentPlays(String data) {
        Intrinsics.checkNotNullParameter(data, "data");
        try {
            JSONArray jsonArray = new JSONArray(data);
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                String anime = jsonObject.getString("anime_json");
                long updated_at = jsonObject.getLong("updated_at");
                String last_episode = jsonObject.getString("last_episode");
                ContentValues contentValues = new ContentValues();
                contentValues.put("anime_json", anime);
                contentValues.put("last_episode", last_episode);
                Intrinsics.checkNotNull(id);
                if (hasIdInTable(id, "recent_play")) {
                    getWritableDatabase().update("recent_play", contentValues, "id=?", new String[]{id});
                    // The updated_at<? condition keeps the later timestamp: a stored 200 with an
                    // imported 150 stays 200, while an imported 300 replaces it, so an import
                    // cannot push a recent play further down the list.
                    getWritableDatabase().execSQL("UPDATE recent_play SET updated_at=? WHERE id=? AND updated_at<?", new String[]{String.valueOf(updated_at), id, String.valueOf(updated_at)});
                } else {
                    contentValues.put("id", id);
                    contentValues.put("updated_at", Long.valueOf(updated_at));
                    getWritableDatabase().insert("recent_play", "id", contentValues);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts progress rows by episode id with no timestamp comparison, so the imported position
     * and duration overwrite the local ones. Duration arrives as a string and is stored into the
     * INTEGER column, where SQLite's type affinity turns numeric text into an integer.
     */
    public final void importRecentEpisodePlays(String data) {
        Intrinsics.checkNotNullParameter(data, "data");
        try {
            JSONArray jsonArray = new JSONArray(data);
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                String anime_id = jsonObject.getString("anime_id");
                long current_position = jsonObject.getLong("current_position");
                String duration = jsonObject.getString("duration");
                ContentValues contentValues = new ContentValues();
                contentValues.put("anime_id", anime_id);
                contentValues.put("current_position", Long.valueOf(current_position));
                contentValues.put("duration", duration);
                Intrinsics.checkNotNull(id);
                if (hasIdInTable(id, "recent_episode_play")) {
                    getWritableDatabase().update("recent_episode_play", contentValues, "id=?", new String[]{id});
                } else {
                    contentValues.put("id", id);
                    getWritableDatabase().insert("recent_episode_play", "id", contentValues);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same upsert as importFavourites on the subscribe table, also carrying last_episode.
     * updated_at is overwritten unconditionally here, unlike in importRecentPlays.
     */
    public final void importSubscriptions(String data) {
        Intrinsics.checkNotNullParameter(data, "data");
        try {
            JSONArray jsonArray = new JSONArray(data);
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                String anime = jsonObject.getString("anime_json");
                long updated_at = jsonObject.getLong("updated_at");
                String last_episode = jsonObject.getString("last_episode");
                ContentValues contentValues = new ContentValues();
                contentValues.put("anime_json", anime);
                contentValues.put("last_episode", last_episode);
                contentValues.put("updated_at", Long.valueOf(updated_at));
                Intrinsics.checkNotNull(id);
                if (hasIdInTable(id, "subscribe")) {
                    getWritableDatabase().update("subscribe", contentValues, "id=?", new String[]{id});
                } else {
                    contentValues.put("id", id);
                    getWritableDatabase().insert("subscribe", "id", contentValues);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts keywords together with their imported timestamps. As in exportKeywords, any
     * Exception ends the loop and is passed to ErrorReporter.report.
     */
    public final void importKeywords(String data) {
        Intrinsics.checkNotNullParameter(data, "data");
        try {
            JSONArray jsonArray = new JSONArray(data);
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String keyword = jsonObject.getString("keyword");
                long updated_at = jsonObject.getLong("updated_at");
                ContentValues contentValues = new ContentValues();
                contentValues.put("keyword", keyword);
                contentValues.put("updated_at", Long.valueOf(updated_at));
                Intrinsics.checkNotNull(keyword);
                if (hasKeywordInTable(keyword, "keywords")) {
                    getWritableDatabase().update("keywords", contentValues, "keyword=?", new String[]{keyword});
                } else {
                    // The insert reuses the values unchanged, since they already hold the keyword,
                    // which is the key column.
                    getWritableDatabase().insert("keywords", "keyword", contentValues);
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Has no body. getInstance calls it on the existing instance, so anything placed here would
     * run on every later getInstance call.
     */
    public final void release() {
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Returns the shared AnimeDatabase, creating it on first use. When instance is null,
         * throwUninitializedPropertyAccessException throws, and the catch then builds the helper
         * from the application context. When instance exists, release is called and that same
         * object is returned. An exception thrown by release also lands in the catch and replaces
         * the instance.
         */
        public final AnimeDatabase getInstance(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            try {
                AnimeDatabase current = AnimeDatabase.instance;
                if (current == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("animeDb");
                }
                current.release();
            } catch (Exception e) {
                // The application context, rather than the caller's context, is the one stored in
                // the shared helper.
                Context applicationContext = context.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                AnimeDatabase.instance = new AnimeDatabase(applicationContext);
            }
            AnimeDatabase result = AnimeDatabase.instance;
            if (result != null) {
                return result;
            }
            Intrinsics.throwUninitializedPropertyAccessException("animeDb");
            return null;
        }
    }
}
