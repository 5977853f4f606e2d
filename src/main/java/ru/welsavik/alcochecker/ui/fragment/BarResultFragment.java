/*
 * Shows the result for one scanned code: for a non-empty product record it fills the product,
 * producer and importer cards, writes a History row and asks the marks endpoint for the average
 * rating and this device's own review; for an empty record only the empty text shows. Product and
 * barcode arrive in the arguments Bundle and are read in onCreate, before onCreateView uses them.
 * Marks load asynchronously: loadProductMarks shows a loading state, the shared marksCallback
 * parses the reply and switches to showProductMarks or showLoadError, and a saved review or a
 * retry tap runs loadProductMarks again.
 */
package ru.welsavik.alcochecker.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Locale;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.welsavik.alcochecker.R;
import ru.welsavik.alcochecker.api.ApiClient;
import ru.welsavik.alcochecker.data.AppPreferences;
import ru.welsavik.alcochecker.data.model.barcode.Scan;
import ru.welsavik.alcochecker.data.model.database.History;
import ru.welsavik.alcochecker.data.model.product.Record;
import ru.welsavik.alcochecker.data.model.response.md.MalinaResponse;
import ru.welsavik.alcochecker.data.model.response.md.UserProductMark;
import ru.welsavik.alcochecker.data.model.review.DeviceRecord;
import ru.welsavik.alcochecker.ui.activity.ReviewsActivity;
import ru.welsavik.alcochecker.ui.fragment.dialog.ReviewDialog;
import ru.welsavik.alcochecker.util.ApiUtils;

/**
 * Результаты обработки штрих-кода
 */

public class BarResultFragment extends Fragment implements ReviewDialog.ReviewDialogListener {
    /**
     * Record and scan put into the arguments by newInstance; onCreateView dereferences both
     * directly, so the fragment is expected to be built through newInstance.
     */
    private Record product;
    private Scan barcode;

    private TextView productName;
    private TextView codeTypeText;
    private TextView alcocodeText;
    private TextView strengthText;
    private TextView volumeText;
    private TextView producerName;
    private TextView producerFullname;
    private TextView producerAddress;
    private TextView producerInn;
    private TextView producerKpp;
    private TextView producerFsrar;
    private TextView importerName;
    private TextView importerFullname;
    private TextView importerAddress;
    private TextView importerInn;
    private TextView importerKpp;
    private TextView importerFsrar;
    private ImageView productImage;
    private TextView emptyText;

    /**
     * Mark-area views: marksContainer holds the loaded marks and totalMarkContainer the loading
     * placeholder; loadProductMarks, showProductMarks and showLoadError each set both of them so
     * only one state shows at a time.
     */
    private View marksContainer;
    private View totalMarkContainer;
    private TextView totalMarkVoices, totalMarkText, totalMarkEmpty;
    private TextView showReviewsButton;
    private MaterialRatingBar totalMarkRating;
    private View userMarkContainer;
    private View userCommentContainer;
    private View userMarkProgress;
    private TextView userComment;
    private MaterialRatingBar userMarkRating;
    /**
     * producerCard and importerCard are looked up only when the matching party record is
     * non-empty, so otherwise they stay null.
     */
    private CardView producerCard, importerCard, productCard, showReviewsCard;

    /**
     * Device id read from AppPreferences in onCreateView; the marks request, its signature and
     * each DeviceRecord use it, so loading must not start before onCreateView has run.
     */
    private String deviceId;

    public BarResultFragment() {
    }

    /**
     * Stores both objects as Serializable under "code" and "barcode"; onCreate reads them back
     * with the same keys, so the keys must stay in step.
     */
    public static BarResultFragment newInstance(Record product, Scan barcode) {
        BarResultFragment fragment = new BarResultFragment();
        Bundle args = new Bundle();
        args.putSerializable("code", product);
        args.putSerializable("barcode", barcode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            product = (Record) getArguments().getSerializable("code");
            barcode = (Scan) getArguments().getSerializable("barcode");
        }

        // Required for onCreateOptionsMenu to be called, which is what adds the share action.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        deviceId = AppPreferences.getInstance(getContext()).getDeviceId();

        View view;
        // The large-layout preference picks one of two layouts; both must define every id looked
        // up below, because the findViewById results are used directly.
        if (AppPreferences.getInstance(getContext()).isBigVersion()) {
            view = inflater.inflate(R.layout.fragment_bar_result_big, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_bar_result, container, false);
        }

        View barcodeContainer = view.findViewById(R.id.ll_barcode_container);
        View totalMarkLayout = view.findViewById(R.id.ll_total_mark_container);
        marksContainer = view.findViewById(R.id.ll_marks);
        totalMarkContainer = view.findViewById(R.id.fl_total_mark);
        totalMarkVoices = (TextView) view.findViewById(R.id.tv_total_mark_voices);
        totalMarkText = (TextView) view.findViewById(R.id.tv_total_mark);
        totalMarkEmpty = (TextView) view.findViewById(R.id.tv_total_mark_empty);
        totalMarkRating = (MaterialRatingBar) view.findViewById(R.id.rb_total_mark);
        View userMarkCard = view.findViewById(R.id.card_user_mark);
        userCommentContainer = view.findViewById(R.id.ll_user_mark_comment);
        userComment = (TextView) view.findViewById(R.id.tv_user_comment);
        userMarkContainer = view.findViewById(R.id.ll_card_user_mark_container);
        userMarkProgress = view.findViewById(R.id.mpb_user_mark);
        userMarkRating = (MaterialRatingBar) view.findViewById(R.id.rb_user_mark);

        productImage = (ImageView) view.findViewById(R.id.image);
        emptyText = (TextView) view.findViewById(R.id.empty);
        productCard = (CardView) view.findViewById(R.id.card_product);
        showReviewsCard = (CardView) view.findViewById(R.id.card_show_reviews);
        showReviewsButton = (TextView) view.findViewById(R.id.btn_show_reviews);

        // Empty record: only the empty-state text shows, nothing goes into history and no marks
        // request is sent.
        if (product.isEmpty()) {
            productCard.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            productCard.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);

            // A history entry is written each time onCreateView runs for a found product, so
            // recreating the view adds another row.
            new History(barcode.code, product.name, false, product.responseText, History.now()).save();
            productName = (TextView) view.findViewById(R.id.tv_name);
            codeTypeText = (TextView) view.findViewById(R.id.tv_code_type);
            alcocodeText = (TextView) view.findViewById(R.id.tv_alcocode);
            strengthText = (TextView) view.findViewById(R.id.tv_strength);
            volumeText = (TextView) view.findViewById(R.id.tv_volume);
            productName.setText(product.name);
            codeTypeText.setText(product.codeType);
            alcocodeText.setText(product.alcoCode);
            strengthText.setText(product.strength);
            volumeText.setText(product.volume);

            // Producer and importer cards keep their layout's default state unless the party
            // record is non-empty; only then are they made visible and filled.
            if (!product.producer.isEmpty()) {
                producerCard = (CardView) view.findViewById(R.id.card_producer);
                producerCard.setVisibility(View.VISIBLE);
                producerName = (TextView) view.findViewById(R.id.tv_producer_name);
                producerFullname = (TextView) view.findViewById(R.id.tv_producer_fullname);
                producerAddress = (TextView) view.findViewById(R.id.tv_producer_address);
                producerInn = (TextView) view.findViewById(R.id.tv_producer_inn);
                producerKpp = (TextView) view.findViewById(R.id.tv_producer_kpp);
                producerFsrar = (TextView) view.findViewById(R.id.tv_producer_fsrar);
                producerName.setText(product.producer.name);
                producerFullname.setText(product.producer.fullname);
                producerAddress.setText(product.producer.address);
                producerInn.setText(product.producer.inn);
                producerKpp.setText(product.producer.kpp);
                producerFsrar.setText(product.producer.fsrar);
            }
            if (!product.importer.isEmpty()) {
                importerCard = (CardView) view.findViewById(R.id.card_importer);
                importerCard.setVisibility(View.VISIBLE);
                importerName = (TextView) view.findViewById(R.id.tv_importer_name);
                importerFullname = (TextView) view.findViewById(R.id.tv_importer_fullname);
                importerAddress = (TextView) view.findViewById(R.id.tv_importer_address);
                importerInn = (TextView) view.findViewById(R.id.tv_importer_inn);
                importerKpp = (TextView) view.findViewById(R.id.tv_importer_kpp);
                importerFsrar = (TextView) view.findViewById(R.id.tv_importer_fsrar);
                importerName.setText(product.importer.name);
                importerFullname.setText(product.importer.fullname);
                importerAddress.setText(product.importer.address);
                importerInn.setText(product.importer.inn);
                importerKpp.setText(product.importer.kpp);
                importerFsrar.setText(product.importer.fsrar);
            }

            // Found product: hide the barcode block and reveal the rating area and user-mark card
            // before the first load.
            barcodeContainer.setVisibility(View.GONE);
            totalMarkLayout.setVisibility(View.VISIBLE);
            userMarkCard.setVisibility(View.VISIBLE);

            loadProductMarks(product);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates only into an empty menu, so the share action is not added a second time when
        // the menu already has items.
        if (menu.size() == 0) inflater.inflate(R.menu.result, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            shareResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadProductMarks(Record product) {
        // Loading state: placeholder and spinner visible, loaded marks hidden. The request sends
        // the device id, product name, producer name, alcocode, the constant 2 and a signature
        // built from the device id and the record; the reply goes to marksCallback.
        marksContainer.setVisibility(View.GONE);
        totalMarkContainer.setVisibility(View.VISIBLE);
        userMarkProgress.setVisibility(View.VISIBLE);
        userMarkRating.setVisibility(View.GONE);

        ApiClient.getMalinaEndpoint().getProductMarks(deviceId, product.name, product.producer.name,
                product.alcoCode, 2, ApiUtils.createSignature(deviceId, product)).enqueue(marksCallback);
        // Removes the review tap target while a load is in flight so the dialog cannot open with
        // stale data; showProductMarks attaches it again.
        userMarkContainer.setOnClickListener(null);
    }

    private void showProductMarks(final UserProductMark mark) {
        marksContainer.setVisibility(View.VISIBLE);
        totalMarkContainer.setVisibility(View.GONE);
        userMarkProgress.setVisibility(View.GONE);
        userMarkRating.setVisibility(View.VISIBLE);

        // An average of exactly 0 is treated as no ratings yet, so the caption replaces the stars,
        // the number and the vote count.
        if (mark.productMark.averageMark == 0) {
            totalMarkEmpty.setVisibility(View.VISIBLE);
            totalMarkText.setVisibility(View.GONE);
            totalMarkRating.setVisibility(View.GONE);
            totalMarkVoices.setVisibility(View.GONE);
            totalMarkEmpty.setText("нет оценок");
        } else {
            totalMarkEmpty.setVisibility(View.GONE);
            totalMarkText.setVisibility(View.VISIBLE);
            totalMarkRating.setVisibility(View.VISIBLE);
            totalMarkVoices.setVisibility(View.VISIBLE);
            totalMarkRating.setRating(mark.productMark.averageMark);
            // Locale.ENGLISH keeps a dot as separator whatever the device locale; an average of
            // 4.25 is shown as "4.3" with one decimal.
            totalMarkText.setText(String.format(Locale.ENGLISH, "%.1f", mark.productMark.averageMark));
            String resultString = "(общее число голосов: " + mark.productMark.totalVoices + ")";
            totalMarkVoices.setText(resultString);
        }

        // The user's own stars and comment are updated only when the server returned a review;
        // otherwise they are left as they were.
        if (mark.productReview != null) {
            showUserReview(mark.productReview.mark, mark.productReview.text);
        }

        // The reviews link appears only when the product has text reviews and opens
        // ReviewsActivity for the server's product id.
        showReviewsCard.setVisibility((mark.productMark.hasTextReviews) ? View.VISIBLE : View.GONE);
        showReviewsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ReviewsActivity.newIntent(getContext(), mark.productMark.productId));
            }
        });

        // Tapping the user-mark card opens ReviewDialog prefilled with the existing mark and text,
        // or 0 and an empty string for a first review; the dialog lives in the child fragment
        // manager, and onReviewSaved reloads the marks after a save.
        userMarkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceRecord deviceRecord = new DeviceRecord(deviceId, mark.productMark.productId, product.alcoCode,
                        mark.productReview != null ? mark.productReview.mark : 0,
                        mark.productReview != null ? mark.productReview.text : "");
                ReviewDialog.show(getChildFragmentManager(), deviceRecord);
            }
        });
    }

    /**
     * The error state reuses the "no marks" text view as a retry button, and hides any earlier mark.
     */
    private void showLoadError() {
        marksContainer.setVisibility(View.VISIBLE);
        totalMarkContainer.setVisibility(View.GONE);
        userMarkProgress.setVisibility(View.GONE);
        userMarkRating.setVisibility(View.GONE);

        totalMarkEmpty.setVisibility(View.VISIBLE);
        totalMarkText.setVisibility(View.GONE);
        totalMarkRating.setVisibility(View.GONE);
        // The vote-count line is reused here to carry the error message.
        totalMarkVoices.setVisibility(View.VISIBLE);
        totalMarkEmpty.setText("ПОВТОР");
        totalMarkVoices.setText("не удалось загрузить данные");
        // The retry listener removes itself after one tap so repeated taps cannot queue several
        // requests; a new one is attached only if that load fails again.
        totalMarkEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadProductMarks(product);
                v.setOnClickListener(null);
            }
        });
    }

    /**
     * Sets the user's stars; the comment block is shown only for non-empty text and hidden for
     * null or "".
     */
    private void showUserReview(float mark, String userComment) {
        userMarkRating.setRating(mark);
        if (!TextUtils.isEmpty(userComment)) {
            this.userCommentContainer.setVisibility(View.VISIBLE);
            this.userComment.setText(userComment);
        } else {
            this.userCommentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by every loadProductMarks call. Retrofit delivers Android callbacks on the main
     * thread, so the handlers update views directly.
     */
    private Callback<ResponseBody> marksCallback = new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            // Any error while reading or parsing lands in the catch and is passed to onFailure,
            // including a non-2xx reply, where body() is null and string() throws; so every
            // outcome ends in showProductMarks or showLoadError.
            try {
                // Gson set to read dates in the "MMM dd, yyyy" pattern used by the response.
                Gson gson = new GsonBuilder().setDateFormat("MMM dd, yyyy").create();
                MalinaResponse<UserProductMark> result = gson.fromJson(response.body().string(),
                        new TypeToken<MalinaResponse<UserProductMark>>() {
                        }.getType());

                // Only a status of "success", in any letter case, counts; any other status, or a
                // null result from an empty body, shows the error state.
                if (result != null && result.status.equalsIgnoreCase("success")) {
                    showProductMarks(result.data);
                } else {
                    showLoadError();
                }
            } catch (Exception e) {
                onFailure(call, e);
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            showLoadError();
        }
    };

    private void shareResult() {
        // The share subject is the app label taken from the application's label resource.
        int stringId = getContext().getApplicationInfo().labelRes;

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(stringId));
        String text = "Продукт: " + product.name + ", Производства: " + product.producer.fullname + ", ";
        // The importer part is added only when its full name is non-empty; with name A, producer B
        // and no importer the text reads "Продукт: A, Производства: B, Алкокод: …".
        if (!TextUtils.isEmpty(product.importer.fullname)) {
            text += "Импорт: " + product.importer.fullname + ", ";
        }
        text += "Алкокод: " + product.alcoCode + ", Крепостью: " + product.strength + ", Объемом: " + product.volume;

        sendIntent.putExtra(Intent.EXTRA_TEXT,
                "Данные по акцизной марке: \n" +
                        text +
                        "\nДанные получены с помощью приложения \"АкцизКонтроль\"");
        startActivity(Intent.createChooser(sendIntent, "Поделиться результатами через:"));
    }

    @Override
    public void onReviewSaved(DeviceRecord deviceRecord) {
        loadProductMarks(product);
    }
}
