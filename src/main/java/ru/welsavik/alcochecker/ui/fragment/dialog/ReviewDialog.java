/*
 * Wraps a MaterialDialog that holds a rating bar and a text field. show() stores the record in the
 * arguments, and onCreateDialog reads it back to prefill both fields. Save copies the fields into
 * the record, posts it as signed JSON, and only on success closes the dialog and calls the parent
 * fragment's listener. Cancel only closes. The parent fragment must implement
 * ReviewDialogListener.
 */
package ru.welsavik.alcochecker.ui.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.welsavik.alcochecker.R;
import ru.welsavik.alcochecker.api.ApiClient;
import ru.welsavik.alcochecker.data.model.review.DeviceRecord;
import ru.welsavik.alcochecker.util.ApiUtils;

/**
 * The user's mark and comment for one product, prefilled from the record it is shown with. Saving
 * sends the review and tells the parent fragment, which reloads the marks.
 */
public class ReviewDialog extends DialogFragment {
    /**
     * Set from the arguments in onCreateDialog, then changed in place by saveReview before it is
     * sent.
     */
    private DeviceRecord record;

    public interface ReviewDialogListener {
        void onReviewSaved(DeviceRecord deviceRecord);
    }

    public static void show(FragmentManager fragmentManager, DeviceRecord record) {
        ReviewDialog dialog = new ReviewDialog();
        Bundle args = new Bundle();
        // Passed through the arguments rather than a field, so the framework can rebuild the
        // dialog with the record after recreation.
        args.putSerializable("record", record);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "tag_review");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        record = (DeviceRecord) getArguments().getSerializable("record");

        // autoDismiss(false) keeps the dialog open after Save until the request succeeds. After a
        // failure the user can press Save again without retyping.
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.your_mark)
                .customView(R.layout.dialog_review, true)
                .positiveText(R.string.save)
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        saveReview(dialog);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dismiss();
                    }
                })
                .build();

        ((MaterialRatingBar) dialog.getCustomView().findViewById(R.id.rb_review)).setRating(record.userMark);
        ((EditText) dialog.getCustomView().findViewById(R.id.et_review)).setText(record.userText);
        return dialog;
    }

    private void saveReview(MaterialDialog dialog) {
        // The values go into the record before the request, so they stay there even if the send
        // fails.
        record.userMark = ((MaterialRatingBar) dialog.getCustomView().findViewById(R.id.rb_review)).getRating();
        record.userText = ((EditText) dialog.getCustomView().findViewById(R.id.et_review)).getText().toString();

        // Gson serializes the whole record, so every serialized field of DeviceRecord is sent, not
        // just the mark and text.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(record));
        // The signature covers only the device id and the product id, joined and hashed by
        // ApiUtils.sign.
        ApiClient.getMalinaEndpoint().sendUserReview(ApiUtils.sign(record.deviceId, record.productId), body)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            // Dismisses first, then notifies the parent. The parent fragment must
                            // implement ReviewDialogListener, or the cast throws
                            // ClassCastException.
                            dismiss();
                            ((ReviewDialogListener) getParentFragment()).onReviewSaved(record);
                        } else {
                            // A non-2xx reply is handled like a network failure: onFailure gets a
                            // null throwable, shows the same toast, and the dialog stays open.
                            onFailure(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(getContext(), R.string.review_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
