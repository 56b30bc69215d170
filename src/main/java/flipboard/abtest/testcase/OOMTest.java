/*
 * Assigns a device to a memory experiment group by hashing test 231 with the device UDID into one
 * of 100 buckets, and records the chosen group as a client experiment.
 */
package flipboard.abtest.testcase;

import flipboard.abtest.Experiments;
import flipboard.abtest.PseudoRandom;
import flipboard.service.FlipboardManager;

public class OOMTest {
    public enum TestGroup {
        KEEP_BITMAPS(1, 10, 1, false),
        CONTROL_1(81, 90, 2, true),
        CONTROL_2(91, 100, 3, true);

        int minBucket;
        int maxBucket;
        int groupIndex;
        public final boolean unloadFlippingBitmaps;

        TestGroup(int minBucket, int maxBucket, int groupIndex, boolean unloadFlippingBitmaps) {
            this.minBucket = minBucket;
            this.maxBucket = maxBucket;
            this.groupIndex = groupIndex;
            this.unloadFlippingBitmaps = unloadFlippingBitmaps;
        }
    }

    public static TestGroup selectTestGroup() {
        String udid = FlipboardManager.INSTANCE.getUdid();
        // Groups are checked in declaration order. Buckets 11 to 80 match no group, so null is
        // returned and nothing is recorded.
        for (TestGroup group : TestGroup.values()) {
            if (PseudoRandom.isInBucket(231, udid, 100, group.minBucket, group.maxBucket)) {
                Experiments.recordClientExperiment("231", String.valueOf(group.groupIndex));
                return group;
            }
        }
        return null;
    }
}
