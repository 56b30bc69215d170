/*
 * Hashes test id plus UDID into a bucket counted from 1 and checks it lies within an inclusive
 * range.
 */
package flipboard.abtest;

public class PseudoRandom {
    public static boolean isInBucket(Integer testId, String udid, int totalBuckets, int bucketMin, int bucketMax) {
        int bucket = (int) (Math.abs(MurmurHash.hashObject(testId.toString() + udid) / (double) Integer.MAX_VALUE) * totalBuckets) + 1;
        return bucket >= bucketMin && bucket <= bucketMax && bucketMax <= totalBuckets;
    }
}
