package flipboard.app;

import flipboard.toolbox.helpers.FakeStethoHelper;
import flipboard.toolbox.helpers.StethoHelper;

public final class BuildConfig {
    public static final StethoHelper stetho = new FakeStethoHelper();
}
