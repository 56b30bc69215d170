package flipboard.abtest;

import static org.junit.Assert.assertEquals;

import flipboard.abtest.testcase.OOMTest;
import flipboard.service.FlipboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A/B experiments: a client test puts the same user id in the same group every time, and records it once. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {

    @Test
    public void anExperimentsGroupIsTheSameEachTimeForTheSameUserId() {
        FlipboardManager.setUdidFromSource("test", "reader-5"); // falls in bucket 84 of 100

        assertEquals(OOMTest.TestGroup.CONTROL_1, OOMTest.selectTestGroup());
        // A second call must give the same group, not draw a new one.
        assertEquals(OOMTest.TestGroup.CONTROL_1, OOMTest.selectTestGroup());
        assertEquals("231_2", Experiments.getExperimentsParam().split(",")[0]);
        // Counts how many times "231_" appears: "231_2,99_1" splits into two parts, so once.
        assertEquals(1, Experiments.getExperimentsParam().split("231_").length - 1);
    }
}
