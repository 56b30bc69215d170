/*
 * Hosts a ServiceListFragment built from four intent extras: account id, page key, title and
 * section list item. It is added under "SERVICE_LIST" only on a fresh start, since after a restore
 * the fragment manager brings the existing one back.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.personal.ServiceListFragment;

public class ServiceListActivity extends FlipboardActivity {
    View fragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_list);
        // Binding after setContentView lets fragmentContainer be found in the inflated layout.
        ButterKnife.bind(this);
        Intent intent = getIntent();
        if (savedInstanceState == null) {
            ServiceListFragment serviceListFragment = ServiceListFragment.newInstance(intent.getStringExtra("key_account_id"), intent.getStringExtra("key_pagekey"), intent.getStringExtra("key_title"), intent.getStringExtra("key_section_list_item"));
            getSupportFragmentManager().beginTransaction().add(this.fragmentContainer.getId(), serviceListFragment, "SERVICE_LIST").commit();
        }
    }

    @Override
    public final String getPageName() {
        return "service_list";
    }
}
