/*
 * Takes content another app shares through an intent and turns it into a single item to flip,
 * shown in a bottom sheet over an empty, transparent view. onCreate picks the item's source from
 * the extras: a remote URL from the stream, a local image path, the start of a plain-text file, or
 * the EXTRA_TEXT string. It then takes the first URL found in the resulting text. Local paths
 * inside the app's own data directory are dropped first through isInAppDataDir. shareItem builds
 * the flip UI and wires sheet listeners, and dismissing the sheet finishes the activity.
 * navigatingFrom is set in onCreate and read later by shareItem.
 */
package flipboard.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;

import flipboard.app.R;
import flipboard.gui.FlipUIController;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.HttpUtil;
import flipboard.usage.UsageHelper;
import flipboard.util.FlipboardUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShareActivity extends FlipboardActivity {
    /**
     * Usage source label, defaulting to "other_app" when the extra is absent; it must be set
     * before shareItem runs.
     */
    private String navigatingFrom;

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Nothing is built if the superclass already started finishing, or if the intent carries
        // no extras.
        if (!isFinishing()) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                sheetEnabled = true;
                // Empty content view with a transparent sheet background.
                setContentView(new View(this));
                bottomSheetLayout.setBackgroundColor(0);
                bottomSheetLayout.setDefaultViewTransformer(null);

                Section section = null;
                if (bundle.containsKey("extra_section_id")) {
                    // section stays null when no section id extra is present and is passed on to
                    // shareItem as it is.
                    section = flipboardManager.getUser().findSection(bundle.getString("extra_section_id"));
                }
                navigatingFrom = bundle.getString("flipboard.extra.navigating.from", "other_app");

                String extraText = bundle.getString(Intent.EXTRA_TEXT);
                Uri extraStream = (Uri) bundle.get(Intent.EXTRA_STREAM);
                String imageUri = null;
                String text = null;

                log.info("User wants to share this text: " + extraText);
                log.info("and these are the extras %s", bundle);
                if (extraStream != null) {
                    log.info("User wants to share this URI: %s", extraStream);
                    String imagePath = FlipboardUtil.getImagePathFromUri(extraStream, this);
                    // A local path that resolves into the app's data directory is discarded, so
                    // the share falls back to EXTRA_TEXT.
                    if (imagePath != null && !imagePath.startsWith("http://") && !imagePath.startsWith("https://")
                            && isInAppDataDir(new File(imagePath))) {
                        log.info("Ignoring shared URI pointing into the app data directory: %s", extraStream);
                        imagePath = null;
                    }
                    if (imagePath != null) {
                        //  If the user tried to share a text file (they did "Share text with..."), parse that file
                        //  and share its content as text.
                        if ((!imagePath.startsWith("http://")) && (!imagePath.startsWith("https://"))) {
                            File file = new File(imagePath);
                            String mimeType = HttpUtil.getMimeType(file);
                            if (mimeType != null && mimeType.equalsIgnoreCase("text/plain")) {
                                log.info("User wants to share a text file, trying to read it: %s", imagePath);
                                char[] buffer = new char[10000];
                                try {
                                    BufferedReader input = null;
                                    try {
                                        input = new BufferedReader(new FileReader(file));
                                        // One read of at most 10000 chars; if it fills the buffer
                                        // exactly, the last char becomes an ellipsis to mark the
                                        // cut.
                                        boolean overload = input.read(buffer, 0, 10000) == 10000;
                                        if (overload) {
                                            buffer[9999] = '…';
                                        }
                                    } finally {
                                        if (input != null) {
                                            input.close();
                                        }
                                    }
                                } catch (IOException ex) {
                                    Logger.getLogger(ComposeActivity.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                text = new String(buffer);
                            } else {
                                log.info("User wants to share this image: %s", imagePath);
                                text = extraText;
                                imageUri = imagePath;
                            }
                        } else {
                            text = imagePath;
                        }
                    } else {
                        text = extraText;
                    }
                } else {
                    text = extraText;
                }

                String textUrl = null;
                if (text != null) {
                    // Only one URL is used, the first in the returned set's iteration order.
                    Set<String> urls = AndroidUtil.findUrls(text, 0);
                    if (urls.size() > 0) {
                        textUrl = urls.iterator().next();
                    }
                }

                if (textUrl == null && imageUri == null) {
                    //  If we can't find a URL inside the shared text, and there's no image URI, we can't share anything,
                    //  so we give up and open the composer.
                    Intent hackIntent = new Intent(this, ComposeActivity.class);
                    // The composer receives the original extras unchanged, so it can work from the
                    // raw shared data.
                    hackIntent.putExtras(bundle);
                    startActivity(hackIntent);
                    finish();
                } else {
                    if (textUrl != null) {
                        FeedItem item = new FeedItem();
                        item.setSourceURL(textUrl);
                        shareItem(section, item);
                    } else {
                        if (Uri.parse(imageUri).isRelative()) {
                            FeedItem item = new FeedItem();
                            item.setSourceURL(imageUri);
                            item.setType("image");
                            shareItem(section, item);
                        } else {
                            getToast().showWithIcon(R.drawable.toast_error, getString(R.string.flip_error_generic));
                            finish();
                        }
                    }
                }
            }
        }
    }

    private void shareItem(Section section, FeedItem item) {
        // Both calls from onCreate pass a non-null URL here, either textUrl or imageUri.
        if (item.getSourceURL() != null) {
            UsageHelper.createShareEvent(navigatingFrom).submit();

            // build the flip UI for the shared item
            final FlipUIController flipUIController = new FlipUIController(this, section, item, navigatingFrom, new FlipUIController.OnFlipFinishedListener() {
                @Override
                public final void onFlipFinished() {
                    // Dismissing the sheet fires the dismissed listener added in the posted
                    // runnable, which finishes the activity.
                    bottomSheetLayout.dismissSheet((Runnable) null);
                }
            });

            // react when the caption starts being edited
            flipUIController.captionEditingListener = new FlipUIController.OnBeganEditingCaptionListener() {
                @Override
                public final void onBeganEditingCaption() {
                    bottomSheetLayout.expandSheet();
                }
            };

            bottomSheetLayout.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                @Override
                public final void onSheetStateChanged(BottomSheetLayout.State state) {
                    // The keyboard is hidden whenever the sheet leaves the expanded state. The
                    // listener removes itself once the sheet is hidden, so it runs for one showing
                    // only.
                    if (state != BottomSheetLayout.State.EXPANDED) {
                        AndroidUtil.hideKeyboard(ShareActivity.this);
                    }
                    if (state == BottomSheetLayout.State.HIDDEN) {
                        bottomSheetLayout.removeOnSheetStateChangeListener(this);
                    }
                }
            });

            // Posting defers showing the sheet until the layout's queued work runs, after the
            // content view set in onCreate.
            bottomSheetLayout.post(new Runnable() {
                @Override
                public void run() {
                    bottomSheetLayout.setPeekSheetTranslation(0.0f);
                    bottomSheetLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                        @Override
                        public final void onDismissed(BottomSheetLayout bottomSheetLayout) {
                            ShareActivity.this.finish();
                            // A zero transition suppresses the exit animation; the listener then
                            // unregisters itself.
                            ShareActivity.this.overridePendingTransition(0, 0);
                            bottomSheetLayout.removeOnSheetDismissedListener(this);
                        }
                    });
                    bottomSheetLayout.showWithSheetView(flipUIController.rootView);
                }
            });
        } else {
            //  No source URL: show an error.
            getToast().showWithIcon(R.drawable.toast_error, getString(R.string.flip_error_generic));
        }
    }

    private boolean isInAppDataDir(File file) {
        try {
            // Canonical paths resolve symlinks and ".." parts. With dataDir "/data/data/pkg",
            // "/data/data/pkg/files/x" matches, while "/data/data/pkg2/x" does not, because of the
            // separator suffix.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If either path can't be resolved, the file counts as inside, so the caller discards
            // it.
            return true;
        }
    }

    @Override
    public final String getPageName() {
        // Fixed page name reported for this screen.
        return "share";
    }
}
