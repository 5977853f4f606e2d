/*
 * Shows a static success screen by inflating its layout; there are no fields, arguments or click
 * handling, and onViewCreated only calls the base method.
 */
package ru.welsavik.alcochecker.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.welsavik.alcochecker.R;

/**
 * Fragment that shows the success screen.
 * * * * * * * * * *
 * Фрагмент, отображающий экран успешной проверки.
 */
public class SuccessFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached to the container at once, as the fragment manager adds the view itself.
        return inflater.inflate(R.layout.fragment_success, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
