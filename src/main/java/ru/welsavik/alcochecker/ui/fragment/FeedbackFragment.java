/*
 * Lets the user send a feedback message with an e-mail address to Firebase Realtime Database.
 * onViewCreated binds the two inputs, builds a progress dialog and takes the database root, and
 * sendFeedback, run from the send menu action, depends on all three. sendFeedback validates the
 * inputs, hides the keyboard, writes a Credentials value under a new child and, on success,
 * replaces the container with SuccessFragment.
 */
package ru.welsavik.alcochecker.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import ru.welsavik.alcochecker.R;
import ru.welsavik.alcochecker.data.AppPreferences;
import ru.welsavik.alcochecker.data.model.feedback.Credentials;
import ru.welsavik.alcochecker.util.UserSession;

/**
 * Обратная связь
 */

public class FeedbackFragment extends Fragment {
    private ProgressDialog progressDialog;
    private EditText emailInput;
    private EditText messageInput;
    private DatabaseReference feedbackRef;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required so onCreateOptionsMenu is called and adds the send action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feedback, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            sendFeedback();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the action bar title before inflating; the cast expects an AppCompatActivity host that
     * has a support action bar.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.feedback));
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emailInput = (EditText) view.findViewById(R.id.et_email);
        messageInput = (EditText) view.findViewById(R.id.et_text);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.sending));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);

        // Root reference. Feedback is written under its "feedback" child, each message under a new key.
        feedbackRef = FirebaseDatabase.getInstance().getReference();
    }

    private void sendFeedback() {
        // Checks run in order and stop at the first failure with a toast: empty e-mail, e-mail
        // without "@", empty message; the "@" test is the only format check on the address.
        if (TextUtils.isEmpty(emailInput.getText().toString())) {
            Toast.makeText(getActivity(), R.string.no_email, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!emailInput.getText().toString().contains("@")) {
            Toast.makeText(getActivity(), R.string.wrong_email, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(messageInput.getText().toString())) {
            Toast.makeText(getActivity(), R.string.no_message, Toast.LENGTH_SHORT).show();
            return;
        }
        // Hides the soft keyboard from whichever view holds focus before the progress dialog
        // appears.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow( view.getWindowToken(), 0);
        }

        progressDialog.show();
        feedbackRef.child("feedback")
                .child(emailInput.getText().toString().split("@")[0].replaceAll("[^A-Za-z]+", "") + " " + UserSession.getInstance().getUserName())
                .push()
                .setValue(new Credentials(emailInput.getText().toString(), messageInput.getText().toString(), AppPreferences.getInstance(getContext()).getDeviceId()))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // The task is already complete inside onComplete, so the failure and
                        // success listeners added here fire with its result; whichever one runs
                        // dismisses the dialog.
                        task.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                progressDialog.dismiss();
                                // isAdded stops the toast once the fragment is no longer attached
                                // to an activity.
                                if (isAdded()) {
                                    Toast.makeText(getActivity(), R.string.failed_sending, Toast.LENGTH_LONG).show();
                                }
                            }
                        }).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                progressDialog.dismiss();
                                // The user may have left the screen while the write ran.
                                if (!isAdded()) {
                                    return;
                                }
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.container, new SuccessFragment(), "tag_feedback")
                                        .commit();
                            }
                        });
                    }
                });
    }
}
