/*
 * Builds a test screen from test_activity to try out two toolbars. The first has a follow button
 * bound to a section fetched or created by a fixed id. The second has a long title, a section
 * button, an inflated menu plus an added white-tinted icon item, and a listener that toasts the
 * clicked item's title. The options menu is filled the same way from test_options.
 */
package flipboard.activities;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ColorFilterUtil;

/**
 * Activity for development experiments
 */
public class TestActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_activity);

        FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
        toolbar.configure(true, false, null);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.brand_red));
        // getOrCreateSection gets the id and four nulls; the returned section drives the follow
        // button, and the second string is passed along to bindFollowButton.
        flipboard.service.Section section = FlipboardManager.INSTANCE.getUser().getOrCreateSection("259206932", null, null, null, null);
        toolbar.bindFollowButton(section, "somewhere_out_there");

        FLToolbar toolbar2 = (FLToolbar) findViewById(R.id.toolbar2);
        toolbar2.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_placeholder));
        toolbar2.setTitle("Hello! This is going to be really long now");
        toolbar2.addSectionButton(null, null, "World");
        toolbar2.inflateMenu(R.menu.test_toolbar);
        MenuItem item = toolbar2.getMenu().add("Test");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.flipboard_icon, null);
        // The drawable is tinted white through a color filter before it is set as the item icon.
        icon.setColorFilter(ColorFilterUtil.getColorFilter(Color.WHITE));
        item.setIcon(icon);
        toolbar2.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                // Returning true marks the click as consumed for both the inflated items and the
                // added one.
                Toast.makeText(TestActivity.this, "Clicked " + item.getTitle(), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.test_options, menu);
        // Added after inflating, so this item comes after the test_options entries; the super
        // result decides whether the menu is shown.
        MenuItem item = menu.add("Test");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.flipboard_icon);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final String getPageName() {
        return "test";
    }

}
