/*
 * Builds and publishes the list of entries shown in the content drawer: an account header,
 * optional tablet-only folders, then a categories header followed by folders parsed from the
 * watched contentGuide.json. loadTopLevel starts a background thread that adds the tablet entries,
 * registers a remote-file observer and then waits on the items list until the observer's onUpdate
 * has rebuilt it and set sectionsLoaded. The synchronized items list is the shared state and also
 * the monitor for that wait and notify. Observers registered through observeTopLevel receive
 * ContentDrawerHandlerMessage events, some relayed from FlipboardManager section and account
 * events, carrying the item list, null, a URL or the manager's argument.
 */
package flipboard.service;

import android.content.Context;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigContentGuide;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.DualBrick;
import flipboard.model.GuideSwitch;
import flipboard.model.TripleBrick;
import flipboard.toolbox.Observable;
import flipboard.toolbox.Observer;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentDrawerHandler {

    public final static Log LOG = Log.getLog("contentdrawerhandler");


    /**
     * Rewrites the list in place and returns the same list. Each section whose brick has perRow 2
     * or 3 gets that brick wrapped in a DualBrick or TripleBrick, which absorbs up to one or two
     * directly following sections with the same perRow; the absorbed sections are then dropped.
     * Items of type 3 with children are processed recursively, and a section's subhead is cleared
     * when it equals the last subhead kept, so a run of sections sharing one subhead shows it
     * once.
     */
    public static <T extends ContentDrawerListItem> List<T> mergeBricks(List<T> items) {
        // Absorbed items are collected here and removed only after the loop, so indices stay valid
        // while iterating.
        List<T> removals = new ArrayList<T>();
        // Last subhead kept at this list level; items that are not type 4 do not reset it.
        String subhead = null;
        for (int i = 0; i < items.size(); i++) {
            T currentItem = items.get(i);
            // Null when the current item is the last one.
            T nextItem = (i + 1 < items.size()) ? items.get(i + 1) : null;

            // merge adjacent bricks into dual or triple bricks
            if (currentItem != null &&
                    currentItem.getItemType() == 4) {
                // The cast assumes every item of type 4 is a ConfigSection.
                ConfigSection currentSection = (ConfigSection) currentItem;
                if (currentSection.brick != null) {
                    if (currentSection.brick.perRow == 2) {
                        // The DualBrick is created even when no partner follows, so a lone
                        // two-per-row brick is still wrapped.
                        DualBrick dualBrick = new DualBrick();
                        dualBrick.setBrick(currentSection.brick);
                        if (nextItem != null && nextItem.getItemType() == 4) {
                            ConfigSection nextSection = (ConfigSection) nextItem;
                            if (nextSection.brick != null && nextSection.brick.perRow == 2) {
                                dualBrick.childBrick = nextSection.brick;
                                dualBrick.childBrick.section = nextSection;
                                removals.add(nextItem);
                                // Skipping the absorbed index keeps it from being processed again
                                // as a current item, including in the subhead check.
                                i++;
                            }
                        }
                        currentSection.brick = dualBrick;
                    } else if (currentSection.brick.perRow == 3) {
                        TripleBrick tripleBrick = new TripleBrick();
                        tripleBrick.setBrick(currentSection.brick);
                        if (nextItem != null && nextItem.getItemType() == 4) {
                            ConfigSection nextSection = (ConfigSection) nextItem;
                            if (nextSection.brick != null && nextSection.brick.perRow == 3) {
                                tripleBrick.secondColumn = nextSection.brick;
                                tripleBrick.secondColumn.section = nextSection;
                                removals.add(nextItem);
                                i++;
                            }
                        }
                        // Re-read after the possible i++, so this looks at the item after the
                        // second column rather than at nextItem again. Example: four consecutive
                        // perRow-3 sections A, B, C, D give A a TripleBrick holding A, B and C,
                        // while D starts a new TripleBrick holding only itself.
                        T nextNextItem = (i + 1 < items.size()) ? items.get(i + 1) : null;
                        if (nextNextItem != null && nextNextItem.getItemType() == 4) {
                            ConfigSection nextNextSection = (ConfigSection) nextNextItem;
                            if (nextNextSection.brick != null && nextNextSection.brick.perRow == 3) {
                                tripleBrick.thirdColumn = nextNextSection.brick;
                                tripleBrick.thirdColumn.section = nextNextSection;
                                removals.add(nextNextItem);
                                i++;
                            }
                        }
                        currentSection.brick = tripleBrick;
                    }
                }

                // Example: subheads "News", "News", "Sports" leave the second section with a null
                // subhead and make "Sports" the one to compare against next.
                if (subhead != null && subhead.equals(currentSection.subhead)) {
                    currentSection.subhead = null;
                } else {
                    subhead = currentSection.subhead;
                }
            }

            // recurse
            if (currentItem.getItemType() == 3 &&
                    currentItem.getChildren() != null) {
                // Children are merged in place, so the returned list is not needed.
                mergeBricks(currentItem.getChildren());
            }
        }
        items.removeAll(removals);
        return items;
    }

    /**
     * Used for string resources while building entries.
     */
    Context context;
    /**
     * Delivers ContentDrawerHandlerMessage events, with this handler as the source, to the
     * registered observers.
     */
    final Observable.Proxy<ContentDrawerHandler, ContentDrawerHandlerMessage, Object> observableProxy;

    /**
     * Drawer entries. The synchronized wrapper makes single calls atomic; multi-step rebuilds and
     * the sectionsLoaded hand-off also lock on this list and use it for wait and notify.
     */
    public final List<ContentDrawerListItem> items;
    /**
     * Set true by onUpdate after a rebuild and false at its start; loadTopLevel and
     * observeTopLevel use it to return the current items instead of loading.
     */
    boolean sectionsLoaded;
    /**
     * Guarded by items. Once a loader thread is started, later loadTopLevel calls return at that
     * check unless the earlier sectionsLoaded test has already returned.
     */
    private boolean topLevelLoading;
    /**
     * Cleared on ADD_ACCOUNT and FLIPBOARD_ACCOUNT_LOGGED_IN; nothing in this class sets it back
     * to true.
     */
    public boolean accountReady = true;


    /**
     * Events sent to observers. The argument is the items list for TOPLEVEL_INVALIDATED (or null
     * before loading) and SECTIONS_INVALIDATED, the failing URL for FAIL_FETCH_SECTIONS, null for
     * SECTIONS_RESET, and the manager's argument for the two account messages.
     */
    public enum ContentDrawerHandlerMessage {
        TOPLEVEL_INVALIDATED,
        FAIL_FETCH_SECTIONS,
        SECTIONS_INVALIDATED,
        SECTIONS_RESET,
        FLIPBOARD_ACCOUNT_UPDATED,
        FLIPBOARD_ACCOUNT_LOGGED_IN
    }

    /**
     * Seeds items with the account header at index 0, which the later inserts at 1 and 2 and the
     * top-level trimming count on. It then subscribes to FlipboardManager, so section and account
     * events are forwarded as this handler's messages.
     */
    public ContentDrawerHandler(Context appContext) {
        this.context = appContext;

        observableProxy = new Observable.Proxy<ContentDrawerHandler, ContentDrawerHandlerMessage, Object>(this);

        items = Collections.synchronizedList(new ArrayList<ContentDrawerListItem>());
        items.add(0, new ContentDrawerListItemHeader(appContext.getResources().getString(R.string.account_header), appContext.getResources().getString(R.string.account_header)));
        FlipboardManager.INSTANCE.addSectionsObserver(new Observer<FlipboardManager, FlipboardManager.SectionsAndAccountMessage, Object>() {
            @Override
            public void onEvent(FlipboardManager o, FlipboardManager.SectionsAndAccountMessage eventType, Object arg) {
                switch (eventType) {
                    case ADD_ACCOUNT:
                        LOG.debug("add account received in ContentDrawerHandler");
                        accountReady = false;
                        break;

                    case REMOVE_ACCOUNT:
                        LOG.debug("remove account received in ContentDrawerHandler");
                        break;

                    case RESET_SECTIONS:
                        LOG.debug("reset sections received in ContentDrawerHandler");
                        synchronized (items) {
                            // Notifying while holding items keeps an onUpdate rebuild from
                            // changing the list while observers react.
                            observableProxy.notifyObservers(ContentDrawerHandlerMessage.SECTIONS_RESET, null);
                        }
                        break;

                    case SECTIONS_CHANGED:
                        LOG.debug("sections changed received in ContentDrawerHandler");
                        synchronized (items) {
                            observableProxy.notifyObservers(ContentDrawerHandlerMessage.SECTIONS_INVALIDATED, items);
                        }
                        break;

                    case FLIPBOARD_ACCOUNT_UPDATED:
                        LOG.debug("flipboard account updated in ContentDrawerHandler");
                        // Entering and leaving the lock makes this notification wait until any
                        // rebuild that holds items has finished.
                        synchronized (items) {
                            // only acquires the lock, the items are not changed here
                        }
                        observableProxy.notifyObservers(ContentDrawerHandlerMessage.FLIPBOARD_ACCOUNT_UPDATED, arg);
                        break;

                    case FLIPBOARD_ACCOUNT_LOGGED_IN:
                        LOG.debug("flipboard account logged in in ContentDrawerHandler");
                        accountReady = false;
                        observableProxy.notifyObservers(ContentDrawerHandlerMessage.FLIPBOARD_ACCOUNT_LOGGED_IN, arg);
                        break;

                    case FLIPBOARD_ACCOUNT_CREATED:
                        LOG.debug("flipboard account created in ContentDrawerHandler");
                        // A created account is reported to observers as FLIPBOARD_ACCOUNT_UPDATED.
                        observableProxy.notifyObservers(ContentDrawerHandlerMessage.FLIPBOARD_ACCOUNT_UPDATED, arg);
                        break;
                }
            }
        });
    }

    public final void removeObserver(Observer<ContentDrawerHandler, ContentDrawerHandlerMessage, Object> observer) {
        this.observableProxy.removeObserver(observer);
    }

    /**
     * Registers the observer and immediately sends it TOPLEVEL_INVALIDATED. If loaded, the event
     * carries the items; otherwise it carries null as a loading signal, and the load is started so
     * the result reaches the observer as a later event.
     */
    public final void observeTopLevel(Observer<ContentDrawerHandler, ContentDrawerHandlerMessage, Object> observer) {
        this.observableProxy.addObserver(observer);
        if (sectionsLoaded) {
            observer.onEvent(this, ContentDrawerHandlerMessage.TOPLEVEL_INVALIDATED, items);
        } else {
            observer.onEvent(this, ContentDrawerHandlerMessage.TOPLEVEL_INVALIDATED, null);
            loadTopLevel();
        }
    }

    /**
     * If already loaded, only re-broadcasts the items. Otherwise it starts a loader thread unless
     * topLevelLoading, checked and set under the items lock, shows one was already started.
     */
    public final void loadTopLevel() {
        if (sectionsLoaded) {
            this.observableProxy.notifyObservers(ContentDrawerHandlerMessage.TOPLEVEL_INVALIDATED, items);
            return;
        }
        synchronized (items) {
            if (topLevelLoading) {
                return;
            }
            topLevelLoading = true;
        }

        // Runs on its own thread because it blocks in items.wait() until onUpdate delivers the
        // content guide.
        new Thread() {
            @Override
            public void run() {
                final ContentDrawerHandler handler = ContentDrawerHandler.this;
                final FlipboardManager fm = FlipboardManager.INSTANCE;
                // Read once here and captured by onUpdate, which uses it to size the top-level
                // block.
                final boolean showNotificationsAndFavorites = fm.getUser().shouldShowNotifications();

                // On tablet 2.0 these entries appear in top level of drawer.
                if (FlipboardApplication.instance.isTablet2()) {
                    {
                        ConfigFolder favorites = new ConfigFolder();
                        favorites.groupid = "_favorites_";
                        favorites.title = context.getString(R.string.my_favorites);
                        favorites.icon = "content_guide_flipboard";
                        // Indices 1 and 2 place these entries right after the account header added
                        // by the constructor.
                        items.add(1, favorites);
                    }
                    if (showNotificationsAndFavorites) {
                        ConfigFolder favorites = new ConfigFolder();
                        favorites.groupid = "_favorites_";
                        favorites.title = context.getString(R.string.section_group_group_activity);
                        favorites.icon = "content_guide_notifications";
                        items.add(2, favorites);
                    }
                }

                if (!sectionsLoaded) {
                    // onUpdate rebuilds items and wakes this thread through items.notify();
                    // onMaintenance and onError only report FAIL_FETCH_SECTIONS with the URL and
                    // leave sectionsLoaded unchanged.
                    fm.watchRemoteFile("contentGuide.json", new RemoteWatchedFile.Observer() {
                        @Override
                        public final void onUpdate(String url, byte[] savedData, boolean fetchedRemote) {
                            // Cleared first, so a parse failure below leaves the list marked as
                            // not loaded.
                            handler.sectionsLoaded = false;
                            ConfigContentGuide configContentGuide =
                                    JsonSerializationWrapper.fromBytes(savedData, ConfigContentGuide.class);
                            // A null guide or null section list returns early and leaves items
                            // unchanged.
                            if (configContentGuide == null || configContentGuide.sections == null) {
                                Log.main.error("Failed to load valid content guide, it or its sections is null");
                                return;
                            }

                            List<ConfigFolder> itemList = configContentGuide.sections;
                            FlipboardManager.INSTANCE.setEditions(configContentGuide.editions);

                            ConfigFolder frontpage = null; // spotlight folder, its sections become a carousel card
                            // Walks the folders once. The "new" group moves to the front with a
                            // GuideSwitch appended when there is more than one edition,
                            // "simplifiedui" is dropped, and "exploreSpotlight" is taken out to
                            // feed the carousel.
                            for (int i = 0; i < itemList.size(); i++) {
                                ConfigFolder folder = itemList.get(i);
                                if (folder.isGroup("new")
                                        && configContentGuide.editions.size() > 1) {
                                    // No i-- here. After removing at i and inserting at 0, index i
                                    // holds the folder that was at i-1, which was already visited,
                                    // so the loop continues with the folder that followed.
                                    // Example: [a, b, new, c] becomes [new, a, b, c] and the loop
                                    // resumes at c.
                                    itemList.remove(i);
                                    GuideSwitch guideSwitch = new GuideSwitch();
                                    folder.getChildren().add(guideSwitch);
                                    itemList.add(0, folder);
                                } else if (folder.isGroup("simplifiedui")) {
                                    // The i-- keeps the loop from skipping the folder that shifts
                                    // into this index.
                                    itemList.remove(i--);
                                } else if (folder.isGroup("exploreSpotlight")) {
                                    itemList.remove(i--);
                                    frontpage = folder;
                                }
                            }
                            // The spotlight's sections become a CarouselCard placed first among
                            // the children of whichever folder is now first; that is the "new"
                            // group when it was moved.
                            if (frontpage != null) {
                                ConfigFolder cf = itemList.get(0);
                                CarouselCard card = new CarouselCard();
                                card.sections = frontpage.sections;
                                cf.getChildren().add(0, card);
                            }
                            // The rebuild, the loaded flag and the notify all run under the items
                            // lock, so the waiting thread and other lock holders never see a
                            // half-built list.
                            synchronized (items) {
                                // Number of leading entries kept before the categories block,
                                // clamped to the list size. Example: on a phone with only the
                                // account header, 4 or 3 becomes 1, nothing is removed, the
                                // categories header goes to index 1, and the folders follow from
                                // index 2.
                                int endTopLevels = showNotificationsAndFavorites ? 4 : 3;
                                if (items.size() < endTopLevels) {
                                    endTopLevels = items.size();
                                }
                                if (items.size() > endTopLevels) {
                                    // Drops everything after the kept entries, such as a
                                    // categories block from an earlier update. It works backwards
                                    // so the remaining indices stay valid.
                                    for (int i = items.size() - 1; i >= endTopLevels; i--) {
                                        items.remove(i);
                                    }
                                }
                                int headerIndex = Math.min(items.size(), endTopLevels);
                                String categoriesTitle = context.getResources().getString(R.string.section_group_categories);
                                // If a kept entry already has the categories title (ignoring
                                // case), the new header and folders are inserted at that entry's
                                // index instead of after all kept entries.
                                for (int i = 0; i < headerIndex; i++) {
                                    if (categoriesTitle.equalsIgnoreCase(items.get(i).getTitle())) {
                                        headerIndex = i;
                                    }
                                }
                                items.add(headerIndex, new ContentDrawerListItemHeader(categoriesTitle, null));
                                items.addAll(headerIndex + 1, itemList);

                                // Bricks are merged across the whole list, top-level entries
                                // included, after the folders are in place.
                                mergeBricks(items);
                                sectionsLoaded = true;
                                // Wakes the loader thread waiting on items. notify must be called
                                // while holding the items lock, which this block does.
                                items.notify();
                                // On tablet 2.0 observers get SECTIONS_INVALIDATED, elsewhere
                                // TOPLEVEL_INVALIDATED. The woken loader thread then sends
                                // TOPLEVEL_INVALIDATED as well.
                                ContentDrawerHandlerMessage msgType = FlipboardApplication.instance.isTablet2()
                                        ? ContentDrawerHandlerMessage.SECTIONS_INVALIDATED
                                        : ContentDrawerHandlerMessage.TOPLEVEL_INVALIDATED;
                                handler.observableProxy.notifyObservers(msgType, handler.items);
                            }
                        }

                        @Override
                        public final void onMaintenance(String url) {
                            LOG.warn("fail loading sections.json, maintenance: %s", url);
                            handler.observableProxy.notifyObservers(ContentDrawerHandlerMessage.FAIL_FETCH_SECTIONS, url);
                        }

                        @Override
                        public final void onError(String url) {
                            LOG.warn("fail loading sections.json: %s", url);
                            handler.observableProxy.notifyObservers(ContentDrawerHandlerMessage.FAIL_FETCH_SECTIONS, url);
                        }
                    });
                }

                // Blocks until onUpdate sets sectionsLoaded. The loop re-checks after each
                // wake-up, and an interrupt is printed before the wait resumes.
                synchronized (items) {
                    while (!sectionsLoaded) {
                        try {
                            items.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (items != null) {
                        handler.observableProxy.notifyObservers(ContentDrawerHandlerMessage.TOPLEVEL_INVALIDATED, items);
                    }
                }
            }
        }.start();
    }
}
