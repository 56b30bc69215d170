/*
 * Tracks A/B experiment assignments and builds the comma-separated testId_groupId string reported
 * with requests. Client-side picks are persisted under the experiments_from_client preference. The
 * server's experiment map is stored as JSON under experiments_from_server and parsed into two
 * static lists: serverTests, and clientTests, which holds only the client tests this app
 * recognises and which also sets ExperimentFlags. loadServerExperiments rebuilds that state from
 * preferences, and saveServerExperiments replaces it when a new map arrives; until one of them
 * runs, getExperimentsParam returns only the persisted client entries.
 */
package flipboard.abtest;

import android.content.SharedPreferences;

import flipboard.json.JsonSerializationWrapper;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.util.FlipboardUtil;

import java.util.Map;

public class Experiments {
    private static String serverTests;
    private static StringBuilder clientTests = new StringBuilder();

    /**
     * Appends the pair to the persisted list as testId_groupId, e.g. test 231 group 2 becomes
     * 231_2; a blank id throws before anything is written.
     */
    public static void recordClientExperiment(String testId, String groupId) {
        if (JavaUtil.isBlank(testId) || JavaUtil.isBlank(groupId))
            throw new IllegalArgumentException("Experiment Id:" + testId + " or group id:" + groupId + " is null or empty");
        String trackExperimentString = Format.format("%s_%s", testId, groupId);
        SharedPreferences sharedPrefs = FlipboardManager.INSTANCE.getSharedPrefs();
        String prefFieldName = "experiments_from_client";
        String value = sharedPrefs.getString(prefFieldName, null);
        if (value == null || value.length() == 0) {
            value = trackExperimentString;
        } else if (!value.contains(trackExperimentString)) { // Check if the experiment is already in the persisted list.
            // Example: stored 231_1 plus new 246_2 gives 231_1,246_2; the same test with a
            // different group is appended as a separate entry.
            value = Format.format("%s,%s", value, trackExperimentString);
        }
        // apply() writes to disk asynchronously, but the in-memory preferences hold the new value
        // at once, so a following getExperimentsParam already includes it.
        FlipboardManager.INSTANCE.getSharedPrefs().edit().putString(prefFieldName, value).apply();
    }

    /**
     * A null map is ignored, leaving the stored JSON and the static lists as they were.
     */
    public static void saveServerExperiments(Map<String, Object> experiments) {
        if (experiments != null) {
            String prefFieldName = "experiments_from_server";
            String serverExperimentsJson = JsonSerializationWrapper.toJson(experiments);
            FlipboardManager.INSTANCE.getSharedPrefs().edit().putString(prefFieldName, serverExperimentsJson).apply();
            // Persisting before applying lets loadServerExperiments rebuild the same state on the
            // next start.
            applyServerExperiments(experiments);
        }
    }

    public static void loadServerExperiments(SharedPreferences sharedPrefs) {
        String prefFieldName = "experiments_from_server";
        String serverExperimentsJson = sharedPrefs.getString(prefFieldName, null);
        if (serverExperimentsJson != null) {
            // Parsed into a raw Map whose values applyServerExperiments then reads as per-test
            // maps.
            Map<String, Object> experiments = JsonSerializationWrapper.fromJson(serverExperimentsJson, Map.class);
            if (experiments != null) {
                applyServerExperiments(experiments);
            } else {
                // JSON that is present but parses to null is reported with the JSON attached
                // rather than thrown, and the static lists are left untouched.
                RuntimeException ex = new RuntimeException("Experiments was null, but json was not");
                FlipboardUtil.reportCrash(ex, serverExperimentsJson);
            }
        }
    }

    /**
     * Return experiments formatted as a comma-separated list
     */
    public static String getExperimentsParam() {
        // The result is built in a fixed order: persisted client picks, then server tests, then
        // supported client tests from the server map. A comma is added only when something
        // precedes a part, so 231_1, 12_2 and 246_3 give 231_1,12_2,246_3, and no data at all
        // gives an empty string.
        StringBuilder experiments = new StringBuilder();
        String value = FlipboardManager.INSTANCE.getSharedPrefs()
                .getString("experiments_from_client", null);
        if (value != null && value.length() > 0) {
            experiments.append(value);
        }
        if (serverTests != null) {
            if (experiments.length() != 0) {
                experiments.append(",");
            }
            experiments.append(serverTests);
        }
        if (clientTests != null && clientTests.length() > 0) {
            if (experiments.length() != 0) {
                experiments.append(",");
            }
            experiments.append(clientTests);
        }
        return experiments.toString();
    }

    /**
     * Read the experiments data and save server tests in serverTests and supported client tests in clientTests.
     */
    @SuppressWarnings("unchecked")
    private static synchronized void applyServerExperiments(Map<String, Object> experiments) {
        // clientTests is rebuilt on every call, while serverTests is replaced only when this map
        // holds at least one server test; synchronized so concurrent save and load calls do not
        // interleave the rebuild.
        StringBuilder tests = new StringBuilder();
        clientTests = new StringBuilder();
        for (String testId : experiments.keySet()) {
            // Each value is expected to be a map with a client_test boolean (default false) and a
            // group string; an entry whose group is blank is skipped entirely.
            Map<String, Object> test = JavaUtil.getMap(experiments, testId);
            boolean isClientTest = JavaUtil.getBoolean(test, "client_test", false);
            String groupId = JavaUtil.getString(test, "group");
            if (!JavaUtil.isBlank(groupId)) {
                if (isClientTest) {
                        boolean supported;
                        // Only tests 246 and 240 are recognised. For 246, groups 1 to 3 are
                        // supported and only group 3 turns the flag on; any other group turns it
                        // off and is dropped. For 240, groups 1 to 3 are supported only on first
                        // launch, with group 3 enabling the flag; in every other case the flag
                        // keeps its value.
                        switch (testId) {
                            case "246":
                                switch (groupId) {
                                    case "1":
                                        supported = true;
                                        ExperimentFlags.experiment246Enabled = false;
                                        break;
                                    case "2":
                                        supported = true;
                                        ExperimentFlags.experiment246Enabled = false;
                                        break;
                                    case "3":
                                        supported = true;
                                        ExperimentFlags.experiment246Enabled = true;
                                        break;
                                    default:
                                        ExperimentFlags.experiment246Enabled = false;
                                        supported = false;
                                        break;
                                }
                                break;
                            case "240":
                                if (FlipboardManager.INSTANCE.isFirstLaunch()) {
                                    if ("1".equals(groupId) || "2".equals(groupId)) {
                                        supported = true;
                                        ExperimentFlags.experiment240Enabled = false;
                                    } else if ("3".equals(groupId)) {
                                        supported = true;
                                        ExperimentFlags.experiment240Enabled = true;
                                    } else {
                                        supported = false;
                                    }
                                } else {
                                    supported = false;
                                }
                                break;
                            default:
                                supported = false;
                        }
                    // Example: {246: group 3, client_test true} and {12: group 2} leave
                    // clientTests as 246_3, serverTests as 12_2, and experiment246Enabled true.
                    if (supported) {
                        // Keep a list of the supported client-side experiments
                        if (clientTests.length() != 0) {
                            clientTests.append(',');
                        }
                        clientTests.append(testId);
                        clientTests.append('_');
                        clientTests.append(groupId);
                    }
                } else {
                    if (tests.length() != 0) {
                        tests.append(",");
                    }
                    tests.append(testId);
                    tests.append("_");
                    tests.append(groupId);
                }
            }
        }
        // An empty builder keeps the previous serverTests.
        if (tests.length() > 0) {
            serverTests = tests.toString();
        }
    }
}
