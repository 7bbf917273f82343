/*
 * Runs AnimeDatabase under Robolectric. Each test clears the shared instance, opens it through the
 * companion getInstance, calls its public methods, and checks the results through the getters, the
 * JSON exports and raw SQLite queries. Helpers build Anime with a given lastChanged and fill,
 * export or import the five exported tables in one fixed order. Another helper writes an
 * older-schema file by hand before the first getInstance, so that the upgrade path runs. The
 * second group of tests fixes the edge rules: unreadable rows, repeated saves, zero durations,
 * merging on import, and import text that is not JSON.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.vungdb.esplay.model.Anime;
import io.vungdb.esplay.model.Collection;
import io.vungdb.esplay.model.Episode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnimeDatabaseTest {
    /**
     * Set again in setUp before each test; every helper that opens the database or its file uses
     * it.
     */
    private Context context;

    @Before
    public void setUp() {
        // Each Robolectric test has its own files, so the shared instance of an earlier test must go.
        AnimeDatabase.instance = null;
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * After setUp clears the instance, the first call creates it and later calls return that same
     * object, as the first test checks with assertSame.
     */
    private AnimeDatabase db() {
        return AnimeDatabase.Companion.getInstance(context);
    }

    /**
     * The tests expect lastChanged back as updated_at and use it as the newest-first sort key; for
     * example, 100 and 200 are listed as a2, then a1.
     */
    private static Anime anime(String id, long lastChanged) {
        Anime anime = new Anime(id);
        anime.setLastChanged(lastChanged);
        return anime;
    }

    private static List<String> ids(List<Anime> list) {
        List<String> ids = new ArrayList<>();
        for (Anime anime : list) {
            ids.add(anime.getId());
        }
        return ids;
    }

    /**
     * Puts one row in each exported table: favourite a1 at 100, recent play a2 at e3, progress 40
     * of 80 (read later as 50 percent), subscription a3, and keyword mecha.
     */
    private static void fillEachTable(AnimeDatabase db) {
        db.updateFavourite(anime("a1", 100), true);
        db.updateRecentPlay(new Anime("a2"), "e3", true);
        db.saveEpisodeProgress(new Anime("a2"), new Episode("e3"), 40, 80);
        db.updateSubscription(anime("a3", 300), true);
        db.saveKeyword("mecha");
    }

    /**
     * The list order is favourites, recent plays, episode plays, subscriptions, keywords;
     * importEachTable reads by the same indexes, so the two must change together.
     */
    private static List<String> exportEachTable(AnimeDatabase db) {
        return Arrays.asList(db.exportFavourites(), db.exportRecentPlays(), db.exportRecentEpisodePlays(),
                db.exportSubscriptions(), db.exportKeywords());
    }

    private static void importEachTable(AnimeDatabase db, List<String> backup) {
        db.importFavourites(backup.get(0));
        db.importRecentPlays(backup.get(1));
        db.importRecentEpisodePlays(backup.get(2));
        db.importSubscriptions(backup.get(3));
        db.importKeywords(backup.get(4));
    }

    /**
     * Builds a one-row recent_play backup for a1 whose anime_json is itself a JSON string, so it
     * is escaped twice: once for Java and once inside the outer JSON.
     */
    private static String recentPlayBackup(long updatedAt, String lastEpisode) {
        return "[{\"id\":\"a1\",\"anime_json\":\"{\\\"id\\\":\\\"a1\\\"}\",\"updated_at\":" + updatedAt
                + ",\"last_episode\":\"" + lastEpisode + "\"}]";
    }

    /** Writes a database file of an older version by hand, as an earlier release left it. */
    private void oldDatabase(int version, String... statements) {
        // Must run before the first db() call in a test, so that getInstance finds this file
        // already in place and opens it as an older database.
        File file = context.getDatabasePath("AnimeDb");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : statements) {
            old.execSQL(statement);
        }
        // Stored as the file's version; the upgrade tests then expect the same file to read as
        // version 3 once the database has opened it.
        old.setVersion(version);
        old.close();
    }

    /**
     * Reads the first column of the first row, so it suits only single-value queries such as
     * COUNT(*); try-with-resources closes the cursor.
     */
    private static long count(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    // One test a job

    @Test
    public void firstCallCreatesTheTablesAndLaterCallsShareTheDatabase() {
        AnimeDatabase db = db();
        assertSame(db, db());
        SQLiteDatabase sql = db.getReadableDatabase();
        assertEquals(3, sql.getVersion());
        // All six names must be present in sqlite_master; a missing or renamed table makes the
        // count fall below 6.
        assertEquals(6, count(sql, "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name IN "
                + "('favourite','recent_play','recent_episode_play','subscribe','keywords','collections')"));
    }

    @Test
    public void versionOneDatabaseIsUpgradedKeepingItsRows() {
        // A version-1 file has the four play tables but no keywords or collections, so the keyword
        // and collection calls below pass only if the upgrade adds both and keeps row a1.
        oldDatabase(1,
                "CREATE TABLE favourite (id TEXT PRIMARY KEY, anime_json TEXT, updated_at INTEGER);",
                "CREATE TABLE recent_play (id TEXT PRIMARY KEY, anime_json TEXT, last_episode TEXT, updated_at INTEGER);",
                "CREATE TABLE recent_episode_play (id TEXT PRIMARY KEY, anime_id TEXT, current_position INTEGER, duration INTEGER);",
                "CREATE TABLE subscribe (id TEXT PRIMARY KEY, last_episode TEXT,anime_json TEXT,updated_at INTEGER);",
                "INSERT INTO favourite VALUES ('a1', '{\"id\":\"a1\"}', 100)");

        AnimeDatabase db = db();
        assertEquals(Arrays.asList("a1"), ids(db.getFavourites()));
        db.saveKeyword("mecha");
        assertTrue(db.hasKeyword("mecha"));
        db.saveCollection(new Collection("12", 3));
        assertTrue(db.hasCollection(new Collection("12", 3)));
        assertEquals(3, db.getReadableDatabase().getVersion());
    }

    @Test
    public void favouritesAreSavedListedNewestFirstAndRemoved() {
        AnimeDatabase db = db();
        db.updateFavourite(anime("a1", 100), true);
        db.updateFavourite(anime("a2", 200), true);
        assertTrue(db.isFavourite("a1"));
        // a2 has updated_at 200 against a1's 100, so a2 is listed first.
        assertEquals(Arrays.asList("a2", "a1"), ids(db.getFavourites()));

        // Removing needs only the id; this Anime has no lastChanged set.
        db.updateFavourite(new Anime("a1"), false);
        assertFalse(db.isFavourite("a1"));
        assertEquals(Arrays.asList("a2"), ids(db.getFavourites()));
    }

    @Test
    public void subscriptionsAreSavedListedAndRemoved() {
        AnimeDatabase db = db();
        db.updateSubscription(anime("a1", 100), true);
        assertTrue(db.isSubscribed("a1"));
        // getAnimeList takes the table name itself as its argument.
        assertEquals(Arrays.asList("a1"), ids(db.getAnimeList("subscribe")));

        db.updateSubscription(new Anime("a1"), false);
        assertFalse(db.isSubscribed("a1"));
        assertTrue(db.getAnimeList("subscribe").isEmpty());
    }

    @Test
    public void recentPlaysKeepTheEpisodePlayedAndAreRemoved() {
        AnimeDatabase db = db();
        db.updateRecentPlay(new Anime("a1"), "e3", true);
        assertTrue(db.isInRecentPlays("a1"));
        assertEquals("e3", db.getLastEpisode("a1"));
        assertEquals(Arrays.asList("a1"), ids(db.getRecentPlays()));

        db.updateRecentPlay(new Anime("a1"), "e3", false);
        assertFalse(db.isInRecentPlays("a1"));
        // Once the recent play is removed, the last episode reads as an empty string, not null.
        assertEquals("", db.getLastEpisode("a1"));
    }

    @Test
    public void episodeProgressIsSavedAndUpdated() {
        AnimeDatabase db = db();
        Episode episode = new Episode("e1");
        db.saveEpisodeProgress(new Anime("a1"), episode, 30000, 120000);
        assertTrue(db.hasRecentEpisodePlay("e1"));
        assertEquals(30000, db.getEpisodePosition(episode));
        // Progress is the position over the duration as a whole percent: 30000 of 120000 gives 25.
        assertEquals(25, db.getEpisodeProgress(episode));

        db.saveEpisodeProgress(new Anime("a1"), episode, 119999, 120000);
        assertEquals(119999, db.getEpisodePosition(episode));
        // 119999 of 120000 is 99.99 percent and reads as 99, so the percent is cut down, not
        // rounded.
        assertEquals(99, db.getEpisodeProgress(episode));
    }

    @Test
    public void collectionsAreKeyedByIdAndApi() {
        AnimeDatabase db = db();
        db.saveCollection(new Collection("12", 3));
        assertTrue(db.hasCollection(new Collection("12", 3)));
        // The same id under another api counts as a different collection, because both values make
        // up the key.
        assertFalse(db.hasCollection(new Collection("12", 4)));
        assertEquals("12", db.getCollections().get(0).getId());

        db.deleteCollection(new Collection("12", 3));
        assertFalse(db.hasCollection(new Collection("12", 3)));
        assertTrue(db.getCollections().isEmpty());
    }

    @Test
    public void keywordSavedAgainMovesFirst() throws InterruptedException {
        AnimeDatabase db = db();
        db.saveKeyword("mecha");
        // The pauses give each save a distinct time, so the newest-first order is fixed; saving
        // mecha again renews its time and moves it ahead of isekai.
        Thread.sleep(5);
        db.saveKeyword("isekai");
        Thread.sleep(5);
        db.saveKeyword("mecha");
        assertEquals(Arrays.asList("mecha", "isekai"), db.getKeywords());
        assertTrue(db.hasKeyword("isekai"));

        db.deleteKeyword("isekai");
        assertFalse(db.hasKeyword("isekai"));
        assertEquals(Arrays.asList("mecha"), db.getKeywords());
    }

    @Test
    public void exportsGiveEachTableAsJsonArrays() throws Exception {
        AnimeDatabase db = db();
        fillEachTable(db);

        JSONObject favourite = new JSONArray(db.exportFavourites()).getJSONObject(0);
        assertEquals("a1", favourite.getString("id"));
        assertEquals(100, favourite.getLong("updated_at"));
        // anime_json is exported as a string that holds JSON, so it has to be parsed a second
        // time.
        assertEquals("a1", new JSONObject(favourite.getString("anime_json")).getString("id"));
        assertEquals("e3", new JSONArray(db.exportRecentPlays()).getJSONObject(0).getString("last_episode"));
        JSONObject episode = new JSONArray(db.exportRecentEpisodePlays()).getJSONObject(0);
        assertEquals("a2", episode.getString("anime_id"));
        assertEquals(40, episode.getLong("current_position"));
        assertEquals(80, episode.getLong("duration"));
        JSONObject subscription = new JSONArray(db.exportSubscriptions()).getJSONObject(0);
        assertEquals("a3", subscription.getString("id"));
        // A subscription saved with no episode exports last_episode as the string 0.
        assertEquals("0", subscription.getString("last_episode"));
        assertEquals("mecha", new JSONArray(db.exportKeywords()).getJSONObject(0).getString("keyword"));
    }

    @Test
    public void importsRestoreWhatWasExported() {
        AnimeDatabase db = db();
        fillEachTable(db);
        List<String> backup = exportEachTable(db);

        // Closing, deleting the file and clearing the instance leave an empty database, so every
        // value checked below can only come from the import.
        db.close();
        context.deleteDatabase("AnimeDb");
        AnimeDatabase.instance = null;
        AnimeDatabase restored = db();
        importEachTable(restored, backup);

        assertEquals(100, restored.getFavourites().get(0).getLastChanged());
        assertEquals("e3", restored.getLastEpisode("a2"));
        // 40 of 80 gives 50 percent, which shows that both position and duration came back.
        assertEquals(50, restored.getEpisodeProgress(new Episode("e3")));
        assertTrue(restored.isSubscribed("a3"));
        assertEquals(Arrays.asList("mecha"), restored.getKeywords());
    }

    // The rules the jobs rest on

    @Test
    public void versionTwoDatabaseGetsOnlyCollections() {
        // Only keywords exists in this version-2 file, so opening it must keep the mecha row and
        // add collections.
        oldDatabase(2,
                "CREATE TABLE keywords (keyword TEXT PRIMARY KEY, updated_at INTEGER);",
                "INSERT INTO keywords VALUES ('mecha', 100)");

        AnimeDatabase db = db();
        assertEquals(Arrays.asList("mecha"), db.getKeywords());
        db.saveCollection(new Collection("12", 3));
        assertTrue(db.hasCollection(new Collection("12", 3)));
    }

    @Test
    public void unreadableFavouriteIsDroppedAndDeleted() {
        AnimeDatabase db = db();
        db.updateFavourite(anime("a1", 100), true);
        // Inserted straight into the table with text that is not JSON; reading the list must skip
        // this row, and isFavourite then shows that the row was deleted.
        db.getWritableDatabase().execSQL("INSERT INTO favourite VALUES (?, ?, ?)", new Object[]{"bad", "not json", 200});

        assertEquals(Arrays.asList("a1"), ids(db.getFavourites()));
        assertFalse(db.isFavourite("bad"));
    }

    @Test
    public void favouriteSavedAgainStaysWhileRecentPlayIsReplacedAndMovedFirst() throws InterruptedException {
        AnimeDatabase db = db();
        db.updateFavourite(anime("a1", 100), true);
        db.updateFavourite(anime("a1", 900), true);
        // Saving a1 again with 900 leaves 100, so a favourite that is already present keeps its
        // first row.
        assertEquals(100, db.getFavourites().get(0).getLastChanged());

        db.updateRecentPlay(new Anime("a1"), "e1", true);
        Thread.sleep(5);
        db.updateRecentPlay(new Anime("a2"), "e1", true);
        Thread.sleep(5);
        // Recent plays behave the other way: a1 saved again after a2 moves first and takes the new
        // episode e2.
        db.updateRecentPlay(new Anime("a1"), "e2", true);
        assertEquals(Arrays.asList("a1", "a2"), ids(db.getRecentPlays()));
        assertEquals("e2", db.getLastEpisode("a1"));
    }

    @Test
    public void removingRecentPlayRemovesOnlyThatAnimesProgress() {
        AnimeDatabase db = db();
        db.updateRecentPlay(new Anime("a1"), "e1", true);
        db.saveEpisodeProgress(new Anime("a1"), new Episode("e1"), 10, 100);
        db.saveEpisodeProgress(new Anime("a2"), new Episode("e2"), 20, 100);

        // Removing a1's recent play deletes the progress stored under anime a1, while a2's row for
        // e2 stays.
        db.updateRecentPlay(new Anime("a1"), "e1", false);
        assertFalse(db.hasRecentEpisodePlay("e1"));
        assertEquals(20, db.getEpisodePosition(new Episode("e2")));
    }

    @Test
    public void progressIsZeroForZeroDurationOrNoRow() {
        AnimeDatabase db = db();
        // A zero duration would divide by zero, so it reads as 0 percent, as does an episode that
        // has no row.
        db.saveEpisodeProgress(new Anime("a1"), new Episode("e1"), 10, 0);
        assertEquals(0, db.getEpisodeProgress(new Episode("e1")));
        assertEquals(0, db.getEpisodeProgress(new Episode("none")));
        assertEquals(0, db.getEpisodePosition(new Episode("none")));
    }

    @Test
    public void importRecentPlaysKeepsTheLaterUpdatedAt() {
        AnimeDatabase db = db();
        db.importRecentPlays(recentPlayBackup(500, "e1"));
        db.importRecentPlays(recentPlayBackup(400, "e2"));
        // The older 400 row still brings its last_episode e2, but updated_at stays at the larger
        // 500; the later 600 then replaces it.
        assertEquals(500, db.getRecentPlays().get(0).getLastChanged());
        assertEquals("e2", db.getLastEpisode("a1"));

        db.importRecentPlays(recentPlayBackup(600, "e3"));
        assertEquals(600, db.getRecentPlays().get(0).getLastChanged());
    }

    @Test
    public void importOfTextThatIsNotJsonChangesNothing() {
        AnimeDatabase db = db();
        fillEachTable(db);
        List<String> before = exportEachTable(db);
        // Clears earlier log entries so that only reports from the imports below are counted.
        ShadowLog.clear();

        importEachTable(db, Collections.nCopies(5, "not json"));

        assertEquals(before, exportEachTable(db));
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("ErrorReporter");
        // Five rejected imports are expected to give exactly one report, and the export comparison
        // above shows that no table changed.
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).throwable instanceof org.json.JSONException);
    }
}
