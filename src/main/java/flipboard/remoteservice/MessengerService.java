/*
 * Bound service that lets client apps ask for library feed sections to be refreshed through
 * Messenger IPC. A message with what 1 registers a client and its bundle and resumes networking.
 * What 2 unregisters the client and may pause networking, and what 3 requests an update of one
 * section for every registered client. For each update the handler records a pending section key,
 * arms a timeout, refetches the remote feeds file, maps the request to a section id and refreshes
 * that section. The client is answered through sendReply, using what 3 and a success flag, and the
 * clients, clientBundles and pendingReplies maps are shared by the handler, the timeout and every
 * callback.
 */
package flipboard.remoteservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.util.ArrayMap;

import flipboard.io.NetworkManager;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteWatchedFile;
import flipboard.service.Section;
import flipboard.toolbox.AppStateHelper;
import flipboard.toolbox.Observer;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class MessengerService extends Service {
    public static Log log = Log.getLog("library server");
    /** Watched file with the external library feed configuration. */
    RemoteWatchedFile feedsFile;
    /** Keeps track of all current registered clients. */
    ArrayList<Messenger> clients = new ArrayList<Messenger>(1);
    /**
     * Holds the registration data each client sent with its what 1 message. The package name and
     * library version are read from it later to tag that client's feed requests.
     */
    Map<Messenger, Bundle> clientBundles = new ArrayMap<Messenger, Bundle>();
    /** Section keys each client is still waiting for a reply on. */
    final Map<Messenger, ArrayList<String>> pendingReplies = new ArrayMap<Messenger, ArrayList<String>>();
    /** Target we publish for clients to send messages to IncomingHandler. */
    final Messenger messenger = new Messenger(new IncomingHandler());

    /** Sends the result of a request back to a client. */
    final void sendReply(String key, boolean result, Messenger replyTo, String errorMessage) {
        // Checks that the caller is on the UI thread before pendingReplies is changed.
        FlipboardUtil.checkUIThread("MessengerService:reply");
        // Removing the key marks the request as answered, so a later timeout for the same key
        // finds nothing and sends no second reply. If a client has two pending entries for the
        // same key, remove drops only one of them.
        ArrayList<String> pending = pendingReplies.get(replyTo);
        if (pending != null) {
            pending.remove(key);
        }

        try {
            // The reply reuses what 3, the same code clients send to request an update.
            // msg.replyTo lets the client message this service back.
            Message msg = Message.obtain(null, 3);
            msg.replyTo = messenger;
            Bundle b = new Bundle();
            b.putString("responseKey", key);
            b.putBoolean("result", result);
            // errorMessage is set only on failure and holds either an ErrorMessage name or a
            // Section message name. A success reply carries just the key and true.
            if (!result) {
                b.putString("errorMessage", errorMessage);
            }
            msg.setData(b);
            replyTo.send(msg);
        } catch (RemoteException e) {
            log.warn("Message not recieved");
            Log.main.warnException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The feeds file is looked up again on each bind. The update callback later calls
        // removeObserver on this field, so it must be set before any what 3 message is handled.
        feedsFile = FlipboardManager.INSTANCE.getRemoteFile("externalLibraryFeeds.json");
        return this.messenger.getBinder();
    }

    /**
     * Built with the no-argument Handler constructor when the service object is created, so
     * messages are handled on the looper of the thread that created the service.
     */
    class IncomingHandler extends android.os.Handler {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            switch(what) {
                case 1:
                    // Registering any client resumes networking. The data bundle is kept so this
                    // client's later requests can be tagged with it.
                    NetworkManager.instance.resume();
                    log.debug("resuming network");
                    // A client that registers twice appears twice in clients, so each update
                    // request is processed twice for it. A single unregister removes only one of
                    // those entries.
                    clients.add(message.replyTo);
                    clientBundles.put(message.replyTo, message.getData());
                    break;
                case 2:
                    clients.remove(message.replyTo);
                    clientBundles.remove(message.replyTo);
                    // Dropping the pending list means that a timeout or section callback still in
                    // flight for this client finds it gone from clients and sends nothing.
                    pendingReplies.remove(message.replyTo);
                    // Networking is paused only when no clients remain and the app is in the
                    // background. While the app is in the foreground, networking keeps running.
                    if (clients.isEmpty() && !AppStateHelper.isForeground()) {
                        NetworkManager.instance.pause();
                        log.debug("pausing network");
                    }
                    break;
                case 3:
                    // The same request is handled once per client, from last to first. One update
                    // message therefore starts a separate timeout, feeds fetch and refresh for
                    // every registered client.
                    for (int i = clients.size() - 1; i >= 0; i--) {
                        final Messenger client = clients.get(i);
                        final Bundle data = message.getData();
                        log.debug("update triggered: %s",
                                data.getString("categoryId") + " " +
                                        data.getString("pageKey") + " " +
                                        data.getString("contentType") + " " +
                                        data.getString("country"));
                        final String categoryId = data.getString("categoryId");
                        // This key is sent back with every reply. For example, categoryId "tech",
                        // country "us" and type "TEXT" give "tech_us_TEXT". It is built from the
                        // raw strings before validation, so even a rejected request gets a keyed
                        // answer.
                        final String sectionKey = categoryId + "_" + data.getString("country") + "_" + data.getString("contentType");
                        final FLFeedItemContentProvider.ContentType contentType;
                        final Locale locale;
                        try {
                            // valueOf throws on an unknown or null type name, and the Locale
                            // constructor throws on a null language or country. In either case the
                            // client gets INVALID_ARGUMENTS and the loop moves on to the next
                            // client.
                            contentType = FLFeedItemContentProvider.ContentType.valueOf(data.getString("contentType"));
                            locale = new Locale(data.getString("language"), data.getString("country"));
                        } catch (RuntimeException e) {
                            sendReply(sectionKey, false, client, MessengerService.ErrorMessage.INVALID_ARGUMENTS.toString());
                            continue;
                        }
                        // The timeout setting is in seconds and is converted below to milliseconds
                        // with a long multiplication.
                        final int timeoutSeconds = FlipboardManager.INSTANCE.getConfigSetting().FeedFetchLibraryTimeoutInterval;
                        ArrayList<String> pending = pendingReplies.get(client);
                        if (pending == null) {
                            pending = new ArrayList<String>();
                            pendingReplies.put(client, pending);
                        }
                        // The key must be added before the timeout is posted and before any reply
                        // is sent, because both the timeout and sendReply look for it in this
                        // list.
                        pending.add(sectionKey);
                        // The timeout replies TIMEOUT only if the client is still registered and
                        // the key is still pending, that is, if no other reply has removed it
                        // first.
                        FlipboardManager.postDelayed(timeoutSeconds * 1000L, new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<String> waiting = pendingReplies.get(client);
                                if (clients.contains(client) && waiting != null && waiting.contains(sectionKey)) {
                                    log.warn("Timeout of %d seconds has occured while fetching items for library, replying error", new Object[]{timeoutSeconds});
                                    sendReply(sectionKey, false, client, MessengerService.ErrorMessage.TIMEOUT.toString());
                                }

                            }
                        });
                        // The feeds file is refetched before the request is mapped to a section.
                        // Every callback, including the error and maintenance ones, then goes on
                        // with whatever copy of the file is on hand.
                        RemoteWatchedFile file = FlipboardManager.INSTANCE.watchRemoteFile("externalLibraryFeeds.json", new RemoteWatchedFile.Observer() {
                            @Override
                            public final void onUpdate(String filename, byte[] data, boolean firstFetch) {
                                MessengerService.log.debug("feeds file ready");
                                sectionUpdate();
                            }

                            @Override
                            public final void onError(String filename) {
                                MessengerService.log.warn("feeds file failed: %s", new Object[]{filename});
                                sectionUpdate();
                            }

                            @Override
                            public final void onMaintenance(String filename) {
                                MessengerService.log.warn("feeds file maintenance: %s", new Object[]{filename});
                                sectionUpdate();
                            }

                            private void sectionUpdate() {
                                Log.main.debug("doing the section update");
                                // The client's registration bundle supplies the package name and
                                // library version, and the request's token is added next to them.
                                // If there is no bundle, the extras stay empty.
                                Bundle b = MessengerService.this.clientBundles.get(client);
                                Bundle extra = new Bundle();
                                if (b != null) {
                                    extra.putString("apic", b.getString("AppPackageName"));
                                    extra.putString("apiv", b.getString("LibraryVersion"));
                                    extra.putString("apit", data.getString("token"));
                                }

                                // Without a network connection the client gets
                                // NO_NETWORK_CONNECTIVITY. A null section id, for example when the
                                // feeds file has no entry for the key, gets that same error.
                                if (NetworkManager.instance.isConnected()) {
                                    String sectionId = RemoteServiceUtil.getSectionId(categoryId, locale, contentType);
                                    if (sectionId != null) {
                                        String pageKey = data.getString("pageKey");
                                        IncomingHandler.this.updateFeed(sectionId, sectionKey, pageKey, client, extra);
                                    } else {
                                        MessengerService.this.sendReply(sectionKey, false, client, MessengerService.ErrorMessage.NO_NETWORK_CONNECTIVITY.toString());
                                    }
                                } else {
                                    MessengerService.this.sendReply(sectionKey, false, client, MessengerService.ErrorMessage.NO_NETWORK_CONNECTIVITY.toString());
                                }

                                // The observer detaches from feedsFile after its first callback,
                                // so a later file update does not repeat this request.
                                MessengerService.this.feedsFile.removeObserver(this);
                            }
                        });
                        file.forceRefresh = true;
                        file.fetch(false);
                    }

                    break;
                default:
                    // Unknown what codes fall through to the base Handler.
                    super.handleMessage(message);
            }

        }

        /**
         * Refreshes the section with the given id and answers the client when the refresh ends. A
         * section the user does not have yet is created, marked as a library section and added as
         * pending. A one-shot observer waits for END_UPDATE, EXCEPTION or RELOGIN, detaches, and
         * replies on the main thread. On success it saves the section and reports true, on failure
         * it sends the message name, and it sends nothing if the client has unregistered in the
         * meantime.
         */
        void updateFeed(String id, final String sectionKey, final String pageKey, final Messenger replyTo, Bundle extra) {
            if (id == null) {
                Log.main.warn("Invalid section id for: %s", new Object[]{sectionKey});
                MessengerService.this.sendReply(sectionKey, false, replyTo, MessengerService.ErrorMessage.INVALID_ARGUMENTS.toString());
            } else {
                Section section = FlipboardManager.INSTANCE.getUser().findSection(id);
                if (section == null) {
                    Log.main.warn("Adding section to Flipboard: " + sectionKey);
                    // A new section carries only its id here, and every other argument is null or
                    // false.
                    section = new Section(id, null, null, null, null, false);
                    section.tocSection.setLibrarySection(true);
                    FlipboardManager.INSTANCE.getUser().addPendingSection(section);
                }

                final Section finalSection = section;
                finalSection.addObserver(new Observer() {
                    @Override
                    public final void onEvent(Object sender, Object object, Object arg) {
                        final Section section = (Section)sender;
                        final Section.Message msg = (Section.Message)object;
                        if (msg == Section.Message.END_UPDATE || msg == Section.Message.EXCEPTION || msg == Section.Message.RELOGIN) {
                            // The observer is removed on the first terminal message, so one
                            // refresh gives at most one reply. Other messages leave it in place.
                            section.removeObserver(this);
                            FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (MessengerService.this.clients.contains(replyTo)) {
                                        if (msg == Section.Message.END_UPDATE) {
                                            // On success the section picks its table-of-contents
                                            // item, is marked modified and is saved before the
                                            // client is told.
                                            Section.pickTocItemFromList(section);
                                            section.markModified(true);
                                            section.saveChanges();
                                            sendReply(sectionKey, true, replyTo, null);
                                        } else if (msg == Section.Message.EXCEPTION || msg == Section.Message.RELOGIN) {
                                            sendReply(sectionKey, false, replyTo, msg.toString());
                                        }
                                    }

                                }
                            });
                        }

                    }
                });
                // A client-supplied page key requests that page through refreshPage, and otherwise
                // refreshInternal runs. Both calls get the extras built from the client's bundle.
                if (pageKey != null) {
                    section.refreshPage(true, pageKey, extra);
                } else {
                    section.refreshInternal(true, extra, -1);
                }
            }

        }
    }

    /**
     * The names of these constants are sent as the errorMessage string in failure replies,
     * alongside the Section message names EXCEPTION and RELOGIN.
     */
    static enum ErrorMessage {
        INVALID_ARGUMENTS,
        NO_NETWORK_CONNECTIVITY,
        TIMEOUT
    }
}
