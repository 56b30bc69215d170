// Stand-in for com.flipboard:bottomsheet-commons (Flipboard's own library; not fetched): a sheet with a grid
// of the activities that handle an intent (plus mixed-in entries), filtered and sorted as the caller asks;
// a tap on one goes to the listener.
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IntentPickerSheetView extends FrameLayout {

    public interface OnIntentPickedListener {
        void onIntentPicked(ActivityInfo activityInfo);
    }

    public interface Filter {
        boolean include(ActivityInfo info);
    }

    /** One entry of the grid: an activity that handles the intent, or a mixed-in one. */
    public static class ActivityInfo {
        public final Drawable icon;
        public final String label;
        public final ComponentName componentName;
        public final ResolveInfo resolveInfo;
        public Object tag;

        public ActivityInfo(Drawable icon, String label, Context context, Class<?> clazz) {
            this.icon = icon;
            this.label = label;
            this.componentName = new ComponentName(context, clazz.getName());
            this.resolveInfo = null;
        }

        ActivityInfo(ResolveInfo resolveInfo, PackageManager pm) {
            this.resolveInfo = resolveInfo;
            this.icon = resolveInfo.loadIcon(pm);
            this.label = String.valueOf(resolveInfo.loadLabel(pm));
            this.componentName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        }
    }

    private final Intent intent;
    private final OnIntentPickedListener listener;
    private final GridView grid;
    private final List<ActivityInfo> items = new ArrayList<>();
    private List<ActivityInfo> mixins = new ArrayList<>();
    private Filter filter;
    private Comparator<ActivityInfo> sortMethod;

    public IntentPickerSheetView(Context context, Intent intent, OnIntentPickedListener listener) {
        super(context);
        this.intent = intent;
        this.listener = listener;
        grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) (96 * context.getResources().getDisplayMetrics().density));
        grid.setAdapter(new Adapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IntentPickerSheetView.this.listener.onIntentPicked(items.get(position));
            }
        });
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setSortMethod(Comparator<ActivityInfo> sortMethod) {
        this.sortMethod = sortMethod;
    }

    public void setMixins(List<ActivityInfo> mixins) {
        this.mixins = mixins == null ? new ArrayList<ActivityInfo>() : new ArrayList<>(mixins);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        items.clear();
        PackageManager pm = getContext().getPackageManager();
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
            ActivityInfo info = new ActivityInfo(resolveInfo, pm);
            if (filter == null || filter.include(info)) {
                items.add(info);
            }
        }
        items.addAll(mixins);
        if (sortMethod != null) {
            Collections.sort(items, sortMethod);
        }
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ActivityInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            ActivityInfo info = items.get(position);
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            view.setText(info.label);
            Drawable icon = info.icon;
            if (icon != null) {
                int size = (int) (48 * parent.getResources().getDisplayMetrics().density);
                icon.setBounds(0, 0, size, size);
            }
            view.setCompoundDrawables(null, icon, null, null);
            return view;
        }
    }
}
