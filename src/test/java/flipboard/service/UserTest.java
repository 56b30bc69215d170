/*
 * Exercises the User held by FlipboardManager. It adds sections, waits for work queued on the IO
 * runnables, then builds a new User for the same uid to show that the sections were stored. It
 * also moves sections to check the resulting order and the position field. waitForIo posts a latch
 * countdown to the IO queue and waits for it to run.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user's favourites: kept in the app's storage across starts, and reordered the way the home screen asks. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    private static Section topic(String name) {
        return new Section("flipboard/topic%2F" + name, null, name, "flipboard", null, false);
    }

    private static List<String> remoteIds(User user) {
        List<String> ids = new ArrayList<>();
        for (Section section : user.sections) {
            ids.add(section.getRemoteId());
        }
        return ids;
    }

    private static void waitForIo() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        FlipboardManager.postOnIoRunnable(done::countDown);
        // await returns false after 5 s without failing the test, so a slow write shows up only in
        // the assertions that follow.
        done.await(5, TimeUnit.SECONDS);
    }

    @Test
    public void aSectionAddedThroughUserIsThereAtTheNextStart() throws Exception {
        User user = FlipboardManager.instance.getUser();
        user.addSection(topic("science"), false, false, null);
        waitForIo();

        // A User built from the same uid reads its sections from storage, standing in for the next
        // start of the app.
        User nextStart = new User(user.uid);
        assertEquals(remoteIds(user), remoteIds(nextStart));
        assertEquals("flipboard/topic%2Fscience", nextStart.sections.get(nextStart.sections.size() - 1).getRemoteId());
    }

    @Test
    public void movingAFavouriteRenumbersThemAndKeepsCoverStoriesFirst() throws Exception {
        User user = FlipboardManager.instance.getUser();
        waitForIo();
        user.addSection(topic("a"), false, false, null);
        user.addSection(topic("b"), false, false, null);
        user.addSection(topic("c"), false, false, null);

        assertEquals(false, user.moveSection(0, 2));
        // With [cover stories, a, b, c], moving index 3 to index 1 gives [cover stories, c, a, b].
        // Each position is then expected to equal its index.
        user.moveSection(3, 1);
        waitForIo();

        List<String> ids = remoteIds(user);
        assertEquals("auth/flipboard/coverstories", ids.get(0));
        assertEquals(List.of("flipboard/topic%2Fc", "flipboard/topic%2Fa", "flipboard/topic%2Fb"), ids.subList(1, 4));
        for (int i = 0; i < user.sections.size(); i++) {
            assertEquals(i, user.sections.get(i).position);
        }
    }
}
