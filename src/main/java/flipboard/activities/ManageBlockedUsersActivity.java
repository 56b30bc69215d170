/*
 * Lists the users the account has blocked and lets the user unblock a chosen subset. On creation
 * the blocked list is fetched off the main thread, and once it arrives every row is marked
 * checked, so a checked row means the user stays blocked. Tapping a row toggles its check state
 * and then calls updateMenuVisibility, which shows the unblock menu item only while at least one
 * row is unchecked. Choosing that item gathers the user IDs of all unchecked rows into a single
 * unblock request. The screen closes when the request completes, or shows an error toast if it
 * fails.
 */
package flipboard.activities;

import flipboard.app.R;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.gui.FLToast;
import flipboard.gui.UsernameTextView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.service.FlapClient;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.Load;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ManageBlockedUsersActivity extends FlipboardActivity {
    FLToolbar toolbar;
    ListView listView;
    Adapter adapter;
    /**
     * Set in onCreateOptionsMenu and dereferenced by updateMenuVisibility, so that method relies
     * on the options menu already having been created.
     */
    private MenuItem selectAllMenuItem;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_manage_blocked_users);
        ButterKnife.bind(this);
        // The toolbar and listView fields are used from here on, so binding must come first.
        setToolbar(toolbar);
        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                // Only the unblock item is handled here; returning false for any other item leaves
                // it to other listeners.
                if (item.getItemId() == R.id.menu_unblock_all_users) {
                    // Unblock every user whose row has been unchecked, then close the screen
                    Observable.range(0, adapter.getCount())
                            .subscribeOn(Schedulers.io())
                            .filter(new Func1<Integer, Boolean>() {
                                @Override
                                public final Boolean call(Integer i) {
                                    return !listView.isItemChecked(i);
                                }
                            })
                            .map(new Func1<Integer, String>() {
                                @Override
                                public final String call(Integer i) {
                                    return adapter.getLink(i).userID;
                                }
                            })
                            .toList()
                            .flatMap(new Func1<List<String>, Observable<FlapObjectResult>>() {
                                @Override
                                public final Observable<FlapObjectResult> call(List<String> userIDs) {
                                    return FlapClient.getNetwork().unblock(userIDs, "flipboard").subscribeOn(Schedulers.io());
                                }
                            })
                            .compose(BindTransformer.<FlapObjectResult>bindUntilActivityDestroy(ManageBlockedUsersActivity.this))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ObserverAdapter<FlapObjectResult>() {
                                @Override
                                public final void onCompleted() {
                                    finish();
                                }

                                @Override
                                public final void onError(Throwable e) {
                                    FLToast.showErrorToast(ManageBlockedUsersActivity.this, getString(R.string.system_profile_block_failed_message));
                                }
                            });
                    return true;
                }
                return false;
            }
        });
        adapter = new Adapter(this);
        listView.setAdapter(adapter);
        // The empty view appears whenever the adapter reports zero rows, which includes the time
        // before the fetch delivers its items.
        listView.setEmptyView(findViewById(R.id.list_empty_view));
        // This listener does not change check states itself; it only recomputes the menu item's
        // visibility after each tap.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateMenuVisibility();
            }
        });
        FlapClient.getNetwork().blocks("flipboard")
                .subscribeOn(Schedulers.io())
                .compose(BindTransformer.<BlockedUsersResponse>bindUntilActivityDestroy(this))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(createProgressDialogParams().<BlockedUsersResponse>transformer())
                .subscribe(new ObserverAdapter<BlockedUsersResponse>() {
                    @Override
                    public void onNext(BlockedUsersResponse result) {
                        // Replacing the items and then checking every row makes each user start as
                        // "keep blocked". With no rows loaded, updateMenuVisibility had already
                        // hidden the item, and it is not called again here.
                        adapter.items = result.items;
                        adapter.notifyDataSetChanged();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            listView.setItemChecked(i, true);
                        }
                    }
                });
    }

    /**
     * Scans rows from the top and stops at the first unchecked one. The item is shown only if such
     * a row exists, so an empty list or a fully checked list hides it. For example, checks [true,
     * false, true] stop at index 1 and show the item.
     */
    final void updateMenuVisibility() {
        boolean isVisible = false;
        int i = 0;
        while (true) {
            if (i >= listView.getCount()) {
                break;
            } else if (!listView.isItemChecked(i)) {
                isVisible = true;
                break;
            } else {
                i++;
            }
        }
        selectAllMenuItem.setVisible(isVisible);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manage_blocked_users_options_menu, menu);
        selectAllMenuItem = menu.findItem(R.id.menu_unblock_all_users);
        // Runs straight after inflation so the new item immediately reflects the current check
        // states.
        updateMenuVisibility();
        return true;
    }

    @Override
    public final String getPageName() {
        return "manage_blocked_users";
    }

    /**
     * items stays null until the fetch delivers, and getCount reports 0 until then. getLink,
     * getItem and getItemId assume items is non-null and the position is in range.
     */
    static class Adapter extends BaseAdapter {
        List<FeedSectionLink> items;
        private final LayoutInflater inflater;

        Adapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        public final FeedSectionLink getLink(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The ID is the hash of the title, so two users with equal titles get the same ID.
            return items.get(position).title.hashCode();
        }

        @Override
        public Object getItem(int i) {
            return getLink(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row inflates its layout and stores a ViewHolder in its tag. A recycled row
            // reads that holder back instead of looking up the child views again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_manage_blocked_users, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FeedSectionLink item = getLink(position);
            // A missing image, or one without a valid URL, falls back to the default avatar.
            // Otherwise the image loads circle-cropped, with a placeholder shown until it arrives.
            if (item.image == null || !item.image.hasValidUrl()) {
                holder.avatar.setImageResource(R.drawable.avatar_default);
            } else {
                Load.createLoader(inflater.getContext()).circleCrop().placeholder(R.drawable.placeholder_section).load(item.image).into(holder.avatar);
            }
            holder.name.setText(item.title);
            holder.name.setVerifiedType(item.verifiedType);
            holder.description.setText(item.description);
            return convertView;
        }

        /**
         * Its fields are filled by ButterKnife.bind against the row view passed to the
         * constructor.
         */
        static class ViewHolder {
            ImageView avatar;
            UsernameTextView name;
            TextView description;

            ViewHolder(View view) {
                ButterKnife.bind(this, view);
            }
        }
    }
}
