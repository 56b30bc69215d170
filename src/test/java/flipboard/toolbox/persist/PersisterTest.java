/*
 * Saves values through a MemoryBackedPersister over a DiskPersister on one directory. It then
 * reads them back through a persister got again for that same directory. After a remove, a bare
 * DiskPersister must no longer find the key.
 */
package flipboard.toolbox.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import flipboard.json.FlipboardSerializer;
import flipboard.json.JsonSerializationWrapper;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The user's cached state, as UserDataCache keeps it: a memory cache over one file a key. */
@RunWith(RobolectricTestRunner.class)
public class PersisterTest {

    @Test
    public void savedValuesSurviveANewPersisterOnTheSameDirectory() throws Exception {
        // Runs before any FlipboardSerializer is made, so the adapters it registers are in place.
        JsonSerializationWrapper.registerAdapters();
        // AsyncTask work then runs at once on the calling thread, so background writes finish
        // before the reads that follow.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "user-data-cache");
        // The mkdir result is ignored; the directory may already exist.
        dir.mkdir();
        Persister first = MemoryBackedPersister.Companion.get(new DiskPersister(dir, new FlipboardSerializer()));
        first.save("version", 3);
        first.save("favorites", "a b");

        Persister second = MemoryBackedPersister.Companion.get(new DiskPersister(dir, new FlipboardSerializer()));
        assertEquals(Integer.valueOf(3), second.load("version", Integer.class));
        Map<String, Object> all = second.loadAll();
        // loadAll holds exactly the two saved keys: version as 3 and favorites as "a b".
        assertEquals(2, all.size());
        assertEquals("a b", all.get("favorites"));

        second.remove("favorites");
        // A fresh DiskPersister bypasses any memory cache, so null shows that the key is gone from
        // disk.
        assertNull(new DiskPersister(dir, new FlipboardSerializer()).load("favorites", String.class));
    }
}
