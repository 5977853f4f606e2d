/*
 * One activity hosts every top-level screen as a fragment inside R.id.container. The toolbar
 * toggle opens the navigation drawer. Each menu pick swaps in a new fragment instance and closes
 * the drawer. Runtime-permission answers are passed down to the hosted fragments, and a fresh
 * start shows ScannerFragment.
 */
package ru.welsavik.alcochecker.ui.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.welsavik.alcochecker.R;
import ru.welsavik.alcochecker.ui.fragment.FeedbackFragment;
import ru.welsavik.alcochecker.ui.fragment.HistoryFragment;
import ru.welsavik.alcochecker.ui.fragment.ScannerFragment;
import ru.welsavik.alcochecker.ui.fragment.SettingsFragment;
import ru.welsavik.alcochecker.ui.fragment.SupportFragment;

/**
 * The scanner first, and a drawer that switches the screens in R.id.container.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Kept as a field so the item handler can close the drawer after a pick.
     */
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer);
        // The toggle draws the drawer icon in the toolbar and opens or closes the drawer.
        // syncState sets the icon to match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        ((NavigationView) findViewById(R.id.navigation)).setNavigationItemSelectedListener(this);

        // Runs only on a fresh start. After recreation the fragment manager restores the previous
        // fragment, and adding a scanner here would replace it.
        if (savedInstanceState == null) {
            showFragment(new ScannerFragment());
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // An id not listed here leaves the current fragment in place. The drawer still closes and
        // the pick is still reported as handled.
        switch (item.getItemId()) {
            case R.id.nav_scanner:
                showFragment(new ScannerFragment());
                break;
            case R.id.nav_history:
                showFragment(new HistoryFragment());
                break;
            case R.id.nav_settings:
                showFragment(new SettingsFragment());
                break;
            case R.id.nav_feedback:
                showFragment(new FeedbackFragment());
                break;
            case R.id.nav_support:
                showFragment(new SupportFragment());
                break;
        }
        drawer.closeDrawers();
        return true;
    }

    /**
     * The scanner asks for the camera through the activity, so the answer is handed on to the
     * fragments.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every attached fragment receives every result, so each fragment must ignore request
        // codes it did not send.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showFragment(Fragment fragment) {
        // replace drops whatever the container held. The transaction is not added to the back
        // stack, so Back leaves the activity instead of returning to the previous screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
