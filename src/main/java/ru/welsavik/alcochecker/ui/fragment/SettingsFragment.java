/*
 * Settings screen that mirrors AppPreferences in checkboxes. Each row is a clickable FrameLayout
 * whose handler flips its checkbox and saves the new value at once, while onResume calls
 * refreshSettings to reload every box and the history-count label from the stored values. Two rows
 * form a single choice of info database, one text row picks how many history items to show, and
 * another wipes the history table after confirmation.
 */
package ru.welsavik.alcochecker.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.activeandroid.query.Delete;

import javax.inject.Inject;

import ru.welsavik.alcochecker.R;
import ru.welsavik.alcochecker.data.AppPreferences;
import ru.welsavik.alcochecker.data.model.database.History;

/**
 * Меню настроек.
 */

public class SettingsFragment extends Fragment {
    private TextView historyCountText;
    private CheckBox soundCheckBox, vibrationCheckBox,
            alcocheckerDbCheckBox, fsrarDbCheckBox, bigVersionCheckBox, autoFocusCheckBox;
    /**
     * Assigned from AppPreferences in onCreateView, so it is set before any row listener or
     * onResume reads it.
     */
    @Inject
    AppPreferences manager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        manager = AppPreferences.getInstance(getContext());
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FrameLayout soundOnLayout = (FrameLayout) view.findViewById(R.id.sound_on),
                autoFocusLayout = (FrameLayout) view.findViewById(R.id.auto_focus),
                vibrationLayout = (FrameLayout) view.findViewById(R.id.vibration_on),
                bigVersionLayout = (FrameLayout) view.findViewById(R.id.big_version),
                alcocheckerDbLayout = (FrameLayout) view.findViewById(R.id.alcochecker_db),
                fsrarDbLayout = (FrameLayout) view.findViewById(R.id.fsrar_db);

        soundCheckBox = (CheckBox) view.findViewById(R.id.cb_sound_on);
        autoFocusCheckBox = (CheckBox) view.findViewById(R.id.cb_auto_focus);
        vibrationCheckBox = (CheckBox) view.findViewById(R.id.cb_vibration_on);
        bigVersionCheckBox = (CheckBox) view.findViewById(R.id.cb_big_version);
        alcocheckerDbCheckBox = (CheckBox) view.findViewById(R.id.cb_alcochecker_db);
        fsrarDbCheckBox = (CheckBox) view.findViewById(R.id.cb_fsrar_db);
        historyCountText = (TextView) view.findViewById(R.id.count_of_items);
        TextView clearHistoryView = (TextView) view.findViewById(R.id.clear_history);

        // Row taps flip the checkbox themselves and then store its new state.
        soundOnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundCheckBox.setChecked(!soundCheckBox.isChecked());
                manager.setSoundOn(soundCheckBox.isChecked());
            }
        });
        autoFocusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoFocusCheckBox.setChecked(!autoFocusCheckBox.isChecked());
                // Auto-focus is stored inverted: a checked box saves false, and refreshSettings
                // checks the box when the stored flag is false, so a checked box means auto-focus
                // is off.
                manager.setAutoFocusOn(!autoFocusCheckBox.isChecked());
            }
        });
        vibrationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrationCheckBox.setChecked(!vibrationCheckBox.isChecked());
                manager.setVibrationOn(vibrationCheckBox.isChecked());
            }
        });
        bigVersionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bigVersionCheckBox.setChecked(!bigVersionCheckBox.isChecked());
                manager.setBigVersion(bigVersionCheckBox.isChecked());
            }
        });

        // The two database rows act like radio buttons: both boxes are cleared, the tapped one is
        // checked, and one boolean is stored, false for this row and true for the FSRAR row,
        // matching how refreshSettings maps isInfoDb back.
        alcocheckerDbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uncheckDatabases();
                alcocheckerDbCheckBox.setChecked(true);
                manager.setInfoDb(false);
            }
        });
        fsrarDbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uncheckDatabases();
                fsrarDbCheckBox.setChecked(true);
                manager.setInfoDb(true);
            }
        });
        historyCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(R.array.history_count_string, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The labels come from history_count_string and the stored number from
                        // history_count at the same index, so both arrays must list options in the
                        // same order and length; picking the second item stores history_count[1].
                        historyCountText.setText(getString(R.string.show_last_history_items, getResources().getIntArray(R.array.history_count)[which]));
                        manager.setHistoryCount(getResources().getIntArray(R.array.history_count)[which]);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        clearHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.should_erase_history).
                        setPositiveButton(R.string.erase, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Deletes every History row with no filter; the dialog closes only
                                // after the delete call returns.
                                new Delete().from(History.class).execute();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.no_erase, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume keeps the boxes matched to the stored preferences whenever the
        // screen comes back.
        refreshSettings();
    }

    private void refreshSettings() {
        soundCheckBox.setChecked(manager.isSoundOn());
        autoFocusCheckBox.setChecked(!manager.isAutoFocusOn());
        vibrationCheckBox.setChecked(manager.isVibrationOn());
        bigVersionCheckBox.setChecked(manager.isBigVersion());
        historyCountText.setText(getString(R.string.show_last_history_items, manager.getHistoryCount()));
        fsrarDbCheckBox.setChecked(manager.isInfoDb());
        alcocheckerDbCheckBox.setChecked(!manager.isInfoDb());
    }

    /**
     * Clears both database boxes so that, once the caller checks one, exactly one stays selected.
     */
    private void uncheckDatabases() {
        alcocheckerDbCheckBox.setChecked(false);
        fsrarDbCheckBox.setChecked(false);
    }
}
