/*
 * Loads and lists the reviews for one product id passed in the launching intent. onCreate reads
 * the id, wires up the list and the progress bar, and calls loadReviews. loadReviews sends a
 * signed request to the reviews endpoint and enqueues the shared reviewCallback. The callback
 * parses a status-wrapped JSON list and either hands it to ReviewAdapter or closes the activity
 * with an error toast. Any exception inside onResponse is routed to onFailure, so both failure
 * routes end the same way.
 */
package ru.welsavik.alcochecker.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.Cache;
import com.crashlytics.android.Crashlytics;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.welsavik.alcochecker.R;
import ru.welsavik.alcochecker.api.ApiClient;
import ru.welsavik.alcochecker.data.AppPreferences;
import ru.welsavik.alcochecker.data.model.response.md.MalinaResponse;
import ru.welsavik.alcochecker.data.model.response.md.ProductReview;
import ru.welsavik.alcochecker.util.ApiUtils;

public class ReviewsActivity extends AppCompatActivity {

    private static final String EXTRA_PRODUCT_ID = "extra_product_id";

    private AppPreferences settings;

    /**
     * Stays 0 when the intent carries no product id.
     */
    private int productId = 0;

    private MaterialProgressBar progressBar;

    private RecyclerView reviewList;

    public static Intent newIntent(Context context, int productId) {
        Intent intent = new Intent(context, ReviewsActivity.class);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing id is logged to Crashlytics with the extras' contents before the activity
        // finishes.
        if (getIntent().getExtras().containsKey(EXTRA_PRODUCT_ID)) {
            productId = getIntent().getExtras().getInt(EXTRA_PRODUCT_ID);
        } else {
            Crashlytics.logException(new Exception("Failed OnCreate Reviews Activity with ", new Throwable(getIntent().getExtras().toString())));
            finish();
            Toast.makeText(this, "Произошла ошибка. Попробуйте повторить попытку!", Toast.LENGTH_SHORT).show();
        }

        settings = AppPreferences.getInstance(this);

        reviewList = (RecyclerView) findViewById(R.id.list);
        reviewList.setLayoutManager(new LinearLayoutManager(this));
        progressBar = (MaterialProgressBar) findViewById(R.id.progress_bar);

        loadReviews(productId);
    }

    private void loadReviews(int productId) {
        // The progress bar shows and the list hides until showReviews swaps them back.
        progressBar.setVisibility(View.VISIBLE);
        reviewList.setVisibility(View.GONE);

        // The device id is sent together with a signature that ApiUtils.sign computes over the
        // same device id and product id.
        Call<ResponseBody> call = ApiClient.getMalinaEndpoint()
                .getProductReviews(settings.getDeviceId(), productId, ApiUtils.sign(settings.getDeviceId(), productId));

        call.enqueue(reviewCallback);
    }

    private void showLoadError() {
        finish();
        Toast.makeText(ReviewsActivity.this, "Не удалось загрузить список отзывов! Попробуйте повторить попытку позже", Toast.LENGTH_SHORT).show();
    }

    private void showReviews(List<ProductReview> reviews) {
        progressBar.setVisibility(View.GONE);
        reviewList.setVisibility(View.VISIBLE);
        reviewList.setAdapter(new ReviewAdapter(reviews));
    }

    /**
     * Shared callback that funnels every failure to onFailure, so a bad reply and a network error
     * both end in showLoadError.
     */
    private Callback<ResponseBody> reviewCallback = new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {

                // Gson gets the date pattern used by the reply, and the TypeToken keeps the full
                // generic type so that data is filled with ProductReview objects.
                MalinaResponse<ArrayList<ProductReview>> responseData = new GsonBuilder().setDateFormat("MMM dd, yyyy").create().fromJson(
                        response.body().string(),
                        new TypeToken<MalinaResponse<ArrayList<ProductReview>>>() {
                        }.getType());

                // A null parse result, as Gson returns for an empty body, counts as a failure, and
                // so does any status other than "success" compared case-insensitively.
                if (responseData != null && responseData.status.equalsIgnoreCase("success")) {
                    showReviews(responseData.data);
                } else {
                    showLoadError();
                }
            } catch (Exception e) {
                // A null body, a read error or malformed JSON all end here, the same as a network
                // failure.
                onFailure(call, e);
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            showLoadError();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each review's text and numeric mark into the shared record item layout and hides its
     * date view.
     */
    private class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {

        private List<ProductReview> reviews;

        class ReviewViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView dateView;
            TextView codeTypeView;

            public ReviewViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                dateView = (TextView) itemView.findViewById(R.id.tv_date);
                codeTypeView = (TextView) itemView.findViewById(R.id.tv_code_type);
            }
        }

        public ReviewAdapter(List<ProductReview> reviews) {
            this.reviews = reviews;
        }

        @Override
        public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The big or normal item layout is picked from the preference on every inflate, read
            // through ActiveAndroid's Cache context.
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    (AppPreferences.getInstance(Cache.getContext()).isBigVersion()) ? R.layout.item_record_big : R.layout.item_record, parent, false);
            return new ReviewViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ReviewViewHolder holder, int position) {
            holder.nameView.setText(reviews.get(position).text);
            holder.dateView.setVisibility(View.GONE);
            // The mark is turned into a String because passing an int to setText would be taken as
            // a string resource id.
            holder.codeTypeView.setText(String.valueOf(reviews.get(position).mark));
        }

        @Override
        public int getItemCount() {
            return reviews.size();
        }
    }
}
