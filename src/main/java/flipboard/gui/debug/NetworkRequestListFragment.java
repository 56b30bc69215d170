/*
 * Lists captured network requests for debugging, reading the entries from RequestLogManager when
 * the view is created and whenever the refresh menu item is picked. populateList builds a fresh
 * adapter over a copy of the entries. A tap opens NetworkRequestFragment for that entry in the
 * debug container with a back-stack entry, and a long press copies the entry's URL to the
 * clipboard and shows a toast.
 */
package flipboard.gui.debug;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import flipboard.activities.FlipboardFragment;
import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLToast;
import flipboard.io.RequestLogManager;
import flipboard.model.RequestLogEntry;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class NetworkRequestListFragment extends FlipboardFragment {

    private ListView listView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // The root of the inflated layout is itself the ListView, so this cast depends on that
        // layout.
        listView = (ListView) View.inflate(context, R.layout.debug_request_log, null);
        populateList(RequestLogManager.getEntries());
        // Without this call the refresh item from the options menu would not be shown.
        setHasOptionsMenu(true);
        return listView;
    }

    private void populateList(final List<RequestLogEntry> list) {
        // Copying the list fixes the adapter's contents, so entries logged later appear only after
        // a refresh builds a new adapter.
        final List<RequestLogEntry> entries = new ArrayList<>(list);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public RequestLogEntry getItem(int position) {
                return entries.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Positions serve as ids because this adapter's copied list never changes.
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                Holder holder;
                // View recycling: a new row is inflated and its two text views are cached in a
                // Holder tag, while a recycled row reuses its cached Holder.
                if (convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.debug_logentry_listitem, null);
                    holder = new Holder();
                    convertView.setTag(holder);
                    holder.urlView = (FLStaticTextView) convertView.findViewById(R.id.entry_title);
                    holder.urlView.setTextSize2(2, 14);
                    holder.urlView.setMaxLines(8);
                    holder.timeView = (FLStaticTextView) convertView.findViewById(R.id.entry_subtitle);
                    holder.timeView.setVisibility(View.VISIBLE);
                } else {
                    holder = (Holder) convertView.getTag();
                }
                RequestLogEntry ssoLogEntry = getItem(position);
                holder.urlView.setText(ssoLogEntry.url);
                // Shows the start time relative to now rather than as an absolute timestamp.
                holder.timeView.setText(TimeUtil.formatTimeAgo(getActivity(), ssoLogEntry.startTimeUTC));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RequestLogEntry logEntry = entries.get(position);
                NetworkRequestFragment logEntryFragment = new NetworkRequestFragment();
                logEntryFragment.logEntry = logEntry;
                // Replacing the container and adding the transaction to the back stack lets Back
                // return to this list.
                getFragmentManager().beginTransaction().replace(R.id.sso_debug_type_container, logEntryFragment).addToBackStack("single log entry").commit();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AndroidUtil.copyToClipboard(getActivity(), list.get(position).url);
                FLToast.makeText(getActivity(), "URL copied to clipboard.", 0).show();
                // Returning true consumes the long press, so no item click fires after it.
                return true;
            }
        });
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.debug_request_log_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the refresh item is handled; it rebuilds the adapter from a new snapshot of the
        // log.
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                populateList(RequestLogManager.getEntries());
                break;
            }
        }
        // Returns true for every menu item, including ids the switch does not handle.
        return true;
    }

    static class Holder {
        FLStaticTextView urlView;
        FLStaticTextView timeView;
    }
}
