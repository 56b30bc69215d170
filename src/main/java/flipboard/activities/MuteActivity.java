/*
 * Shows the user's muted source domains and muted authors as one checkable list and applies the
 * user's edits when the screen pauses. The adapter builds the list once from the user-state
 * snapshot taken in onCreate: a header and a row for each domain, then a header and the authors
 * sorted by display name. Checkbox clicks only update flags on the row objects. onPause reads
 * those flags, sends newly muted and unmuted authors to the user in two batches, unmutes every
 * unchecked domain and sets RESULT_OK.
 */
package flipboard.activities;

import flipboard.app.R;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextIntf;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.ConfigService;
import flipboard.model.UserState;
import flipboard.service.User;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class MuteActivity extends FlipboardActivity {
    MuteListAdapter adapter;
    /**
     * Read only when MuteListAdapter is constructed; the domain and author rows come from its
     * data.
     */
    UserState.State state;
    User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class is already finishing, setup is skipped and the user, state and adapter
        // fields stay null.
        if (!isFinishing()) {
            user = this.flipboardManager.getUser();
            this.state = user.getStateSnapshot().state;
            this.adapter = new MuteListAdapter();
            setContentView(R.layout.edit_activity);
            getToolbar().setTitle(getText(R.string.settings_mute));
            ListView list = (ListView) findViewById(R.id.edit_list);
            View emptyView = View.inflate(this, R.layout.empty_list_view, null);
            ((ViewGroup) findViewById(R.id.empty_view_container)).addView(emptyView);
            list.setEmptyView(emptyView);
            list.setAdapter(this.adapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MuteListAdapter muteAdapter = this.adapter;
        User user = this.user;
        // authors is null when there were no muted authors, and then the author pass is skipped.
        // domains is always a list, possibly empty.
        if (muteAdapter.authors != null) {
            List<UserState.MutedAuthor> deletedAuthors = null;
            List<UserState.MutedAuthor> muteAuthors = null;
            for (MuteListAdapter.Author author : muteAdapter.authors) {
                // Only rows whose checkbox was clicked since the last pause are considered, and
                // clearing the flag keeps the next pause from resending them. A row clicked twice
                // ends up checked and changed, so it is sent to muteAuthors again.
                if (author.changed) {
                    author.changed = false;
                    if (author.selected) {
                        // The lists are created lazily, so muteAuthors and unmuteAuthors are
                        // called only when there is at least one author to send.
                        if (muteAuthors == null) {
                            muteAuthors = new ArrayList<>();
                        }
                        muteAuthors.add(author.mutedAuthor);
                    } else {
                        if (deletedAuthors == null) {
                            deletedAuthors = new ArrayList<>();
                        }
                        deletedAuthors.add(author.mutedAuthor);
                    }
                }
            }
            if (muteAuthors != null) {
                user.muteAuthors(muteAuthors);
            }
            if (deletedAuthors != null) {
                user.unmuteAuthors(deletedAuthors);
            }
        }
        List<MuteListAdapter.Domain> removedDomains = new LinkedList<>();
        List<String> removedDomainTitles = new LinkedList<>();
        // Domains carry no changed flag, so every unchecked domain is unmuted on each pause.
        // Removing those domains from the domains list afterwards keeps later pauses from sending
        // them again.
        for (MuteListAdapter.Domain domain : muteAdapter.domains) {
            if (!domain.selected) {
                removedDomains.add(domain);
                removedDomainTitles.add(domain.domain);
            }
        }
        if (!removedDomains.isEmpty()) {
            muteAdapter.domains.removeAll(removedDomains);
            user.unmuteSourceDomains(removedDomainTitles);
        }
        // Reports success to the caller whether or not anything was changed.
        setResult(Activity.RESULT_OK);
    }

    @Override
    public final String getPageName() {
        return "mute";
    }

    /**
     * Holds Header, Domain and Author objects in one list; getView and isEnabled branch on the
     * runtime type of each entry.
     */
    class MuteListAdapter extends ArrayAdapter<Object> {
        List<Author> authors;
        List<Domain> domains = new ArrayList<>();

        /**
         * changed records that the checkbox was clicked at least once since the last pause.
         * selected mirrors the checkbox and starts true, because each listed author is currently
         * muted.
         */
        class Author {
            boolean changed;
            UserState.MutedAuthor mutedAuthor;
            boolean selected = true;

            Author(UserState.MutedAuthor mutedAuthor) {
                this.mutedAuthor = mutedAuthor;
            }

            /**
             * Falls back from display name to username to an empty string, so sorting and the row
             * title never receive null.
             */
            final String getDisplayName() {
                String displayName = this.mutedAuthor.authorDisplayName != null ? this.mutedAuthor.authorDisplayName : this.mutedAuthor.authorUsername;
                return displayName != null ? displayName : "";
            }
        }

        /**
         * selected starts true because each listed domain is muted; unchecking it marks the domain
         * for unmuting on pause.
         */
        class Domain {
            String domain;
            boolean selected = true;

            Domain(String domain) {
                this.domain = domain;
            }
        }

        class Header {
            String title;

            Header(String title) {
                this.title = title;
            }
        }

        /**
         * Passes 0 for both resource IDs because getView inflates its own rows. The order of the
         * add calls fixes the row order: the sources header and domains first, then the authors
         * header and sorted authors. A section with no entries gets no header.
         */
        MuteListAdapter() {
            super(MuteActivity.this, 0, 0);
            if (!MuteActivity.this.state.data.mutedSourceDomains.isEmpty()) {
                add(new Header(MuteActivity.this.getString(R.string.sources)));
                for (String domainString : MuteActivity.this.state.data.mutedSourceDomains) {
                    Domain domainList = new Domain(domainString);
                    this.domains.add(domainList);
                    add(domainList);
                }
            }
            if (MuteActivity.this.state.data.mutedAuthors.size() > 0) {
                add(new Header(MuteActivity.this.getString(R.string.authors)));
                this.authors = addAuthors(MuteActivity.this.state.data.mutedAuthors);
            }
        }

        /**
         * Wraps each entry in an Author, sorts the wrappers case-insensitively by display name and
         * appends them in that order. For example, bob, Alice and carol are appended as Alice,
         * bob, carol. The returned list is what onPause walks.
         */
        private List<Author> addAuthors(List<UserState.MutedAuthor> mutedAuthors) {
            List<Author> authorList = new ArrayList<>(mutedAuthors.size());
            int size = mutedAuthors.size();
            for (int i = 0; i < size; i++) {
                // Entries that are not muted authors are reported and skipped
                try {
                    UserState.MutedAuthor mutedAuthor = mutedAuthors.get(i);
                    authorList.add(new Author(mutedAuthor));
                } catch (ClassCastException e) {
                    FlipboardUtil.reportCrash(new RuntimeException("Invalid muted author", e), JsonSerializationWrapper.toJson(mutedAuthors.get(i)));
                }
            }
            Collections.sort(authorList, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    Author a = (Author) lhs;
                    Author another = (Author) rhs;
                    return a.getDisplayName().compareToIgnoreCase(another.getDisplayName());
                }
            });
            for (Author author : authorList) {
                add(author);
            }
            return authorList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CheckBox authorCheckbox;
            // Each call inflates a fresh row and does not reuse convertView.
            LayoutInflater inflater = (LayoutInflater) MuteActivity.this.getSystemService("layout_inflater");
            final Object item = getItem(position);
            if (item instanceof Header) {
                convertView = inflater.inflate(R.layout.header_view, parent, false);
                ((FLTextIntf) convertView.findViewById(R.id.title)).setText(((Header) item).title);
            } else if (item instanceof Author) {
                Author author = (Author) item;
                convertView = inflater.inflate(R.layout.edit_item, parent, false);
                FLMediaView image = (FLMediaView) convertView.findViewById(R.id.edit_item_icon);
                // The service icon is loaded only when the row has an icon view and the service
                // config has an icon URL.
                ConfigService service = MuteActivity.this.flipboardManager.getConfigService(author.mutedAuthor.serviceName);
                if (!(image == null || service.icon64URL == null)) {
                    Load.createLoader(MuteActivity.this).load(service.icon64URL).into(image);
                }
                ((FLTextIntf) convertView.findViewById(R.id.edit_item_title)).setText(author.getDisplayName());
                authorCheckbox = (CheckBox) convertView.findViewById(R.id.edit_item_check);
                authorCheckbox.setChecked(((Author) item).selected);
                // The listener captures this row's Author, so a toggle writes back to the same
                // object that onPause later reads.
                authorCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        author.selected = authorCheckbox.isChecked();
                        author.changed = true;
                    }
                });
            } else if (item instanceof Domain) {
                final Domain domain = (Domain) item;
                convertView = inflater.inflate(R.layout.edit_item, parent, false);
                ((FLMediaView) convertView.findViewById(R.id.edit_item_icon)).setVisibility(View.GONE);
                ((FLTextIntf) convertView.findViewById(R.id.edit_item_title)).setText(domain.domain);
                authorCheckbox = (CheckBox) convertView.findViewById(R.id.edit_item_check);
                authorCheckbox.setChecked(domain.selected);
                // Unlike author rows, no changed flag is set; onPause decides from selected alone.
                authorCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        domain.selected = authorCheckbox.isChecked();
                    }
                });
            } else {
                // Any other entry type yields no view.
                convertView = null;
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only author rows are enabled, so header and domain rows are not selectable as list
            // items.
            return getItem(position) instanceof Author;
        }
    }
}
