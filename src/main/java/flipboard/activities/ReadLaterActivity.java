/*
 * Lets the user pick a read-later service. Each configured service is listed with its signed-in
 * username, and a mark appears on the service matching the user's subscription service ID. Tapping
 * a signed-in service opens a sign-out screen (request 2); tapping one without an account opens a
 * login screen (request 1) and remembers it in pendingLoginService. A successful login drops the
 * user's other services and refreshes the list. When the finishOnSuccessfulLogin extra is true, it
 * also finishes with RESULT_OK.
 */
package flipboard.activities;

import flipboard.app.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import flipboard.model.ConfigService;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User;

public class ReadLaterActivity extends FlipboardActivity {
    ReadLaterAdapter adapter;
    boolean finishOnSuccess;
    /**
     * Set just before the login screen starts and cleared once its success is handled; a RESULT_OK
     * that arrives while this is null does nothing.
     */
    String pendingLoginService;
    User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            this.user = this.flipboardManager.getUser();
            this.finishOnSuccess = getIntent().getBooleanExtra("finishOnSuccessfulLogin", false);
            setContentView(R.layout.edit_activity);
            getToolbar().setTitle(getText(R.string.read_later_label1));
            ListView listView = (ListView) findViewById(R.id.edit_list);
            this.adapter = new ReadLaterAdapter();
            listView.setAdapter(this.adapter);
            listView.setOnItemClickListener(this.adapter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A sign-out result of any kind only redraws the rows, so they reflect the current
        // accounts.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (this.pendingLoginService != null) {
                // Drops the user's services other than the one just logged into, then redraws the
                // rows.
                this.user.dropServicesOtherThan(this.pendingLoginService);
                this.pendingLoginService = null;
                this.adapter.notifyDataSetChanged();
                if (this.finishOnSuccess) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        } else if (requestCode == 2) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final String getPageName() {
        return "read_later";
    }

    /**
     * Row model holding the name and id copied from one configured read-later service.
     */
    static class Service {
        String id;
        String name;

        Service() {
        }
    }

    class ReadLaterAdapter extends ArrayAdapter<Service> implements AdapterView.OnItemClickListener {
        ReadLaterAdapter() {
            super(ReadLaterActivity.this, 0, 0);
            // Rows are built once, in the order the configured services are returned.
            for (ConfigService readLaterService : FlipboardManager.getReadLaterServices()) {
                Service service = new Service();
                service.name = readLaterService.getName();
                service.id = readLaterService.id;
                add(service);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Service item = (Service) getItem(position);
            if (convertView == null) {
                convertView = ((LayoutInflater) ReadLaterActivity.this.getSystemService("layout_inflater")).inflate(R.layout.read_later_row, null);
            }
            ((TextView) convertView.findViewById(R.id.read_later_row_name)).setText(item.name);
            Account account = ReadLaterActivity.this.user.getAccountForService(item.id);
            String currentDefaultService = ReadLaterActivity.this.user.getSubscriptionServiceId();
            ImageView defaultImage = (ImageView) convertView.findViewById(R.id.defaultImage);
            TextView usernameLabel = (TextView) convertView.findViewById(R.id.username);
            // The mark shows only when an account exists for this service and its service equals
            // the subscription service ID. The raw values 4, 0 and 8 are View.INVISIBLE, VISIBLE
            // and GONE, and visibility is set only when it differs.
            if (account == null || !account.getService().equals(currentDefaultService)) {
                if (defaultImage.getVisibility() != 4) {
                    defaultImage.setVisibility(View.INVISIBLE);
                }
            } else if (defaultImage.getVisibility() != 0) {
                defaultImage.setVisibility(View.VISIBLE);
            }
            // With no account, the username label is removed from layout (GONE) rather than just
            // hidden.
            if (account != null) {
                if (usernameLabel.getVisibility() != 0) {
                    usernameLabel.setVisibility(View.VISIBLE);
                }
                usernameLabel.setText(account.userService.screenname);
            } else if (usernameLabel.getVisibility() != 8) {
                usernameLabel.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Taps at or past the adapter count are ignored.
            if (position < getCount()) {
                Intent intent;
                Service service = (Service) getItem(position);
                Account account = ReadLaterActivity.this.user.getAccountForService(service.id);
                if (account != null) {
                    intent = new Intent(ReadLaterActivity.this, ReadLaterSignOutActivity.class);
                    intent.putExtra("account_name", service.name);
                    intent.putExtra("account_username", account.userService.screenname);
                    intent.putExtra("account_id", service.id);
                    ReadLaterActivity.this.startActivityForResult(intent, 2);
                } else if (service.id != null) {
                    intent = new Intent(ReadLaterActivity.this, ServiceLoginActivity.class);
                    intent.putExtra("service", service.id);
                    intent.putExtra("viewSectionAfterSuccess", false);
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSettings");
                    // Stored before the login starts so that onActivityResult knows which service
                    // to keep on success.
                    ReadLaterActivity.this.pendingLoginService = service.id;
                    ReadLaterActivity.this.startActivityForResult(intent, 1);
                }
            }
        }
    }
}
