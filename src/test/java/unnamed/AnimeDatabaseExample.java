/*
 * Gets the shared database through the companion getInstance, marks two anime as favourites and
 * saves a keyword. It then prints each favourite's id, the keyword list and the favourites export.
 */
package unnamed;

import android.content.Context;

import io.vungdb.esplay.model.Anime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: app code's use of the database, with Robolectric as the Android host.
 * Run it with: mvn -B test -Dtest=AnimeDatabaseExample
 */
@RunWith(RobolectricTestRunner.class)
public class AnimeDatabaseExample {
    @Test
    public void run() {
        // The Robolectric application is the context that getInstance opens the database with.
        Context context = RuntimeEnvironment.getApplication();
        AnimeDatabase db = AnimeDatabase.Companion.getInstance(context);

        // These anime are built from an id alone, so their lastChanged stays at its default 0.
        db.updateFavourite(new Anime("naruto"), true);
        db.updateFavourite(new Anime("bleach"), true);
        db.saveKeyword("mecha");

        for (Anime anime : db.getFavourites()) {
            System.out.println("favourite: " + anime.getId());
        }
        System.out.println("keywords: " + db.getKeywords());
        System.out.println("export: " + db.exportFavourites());
    }
}
