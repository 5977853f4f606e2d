/*
 * Titles the action bar with the support string and shows a layout with one button that opens a
 * fixed web address. onCreateView sets the title and inflates the layout. onViewCreated finds the
 * button and attaches a listener that sends a view intent for the address. No state is kept
 * between calls.
 */
package ru.welsavik.alcochecker.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ru.welsavik.alcochecker.R;

/**
 * This fragment opens the support page from its button.
 * * * * * * * * * *
 * Этот фрагмент открывает страницу поддержки по нажатию кнопки.
 */
public class SupportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assumes an AppCompatActivity host that has a support action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(getString(R.string.support));
        return inflater.inflate(R.layout.fragment_support, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button supportBtn = (Button) view.findViewById(R.id.btn_support);
        supportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A generic view intent lets the platform pick an app that can show the address,
                // usually a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://support.example/donate"));
                startActivity(intent);
            }
        });
    }
}
