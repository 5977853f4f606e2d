/*
 * Shows the product data from one stamp check, together with the marks fetched for that product.
 * onCreate reads the check result, the scanned code and the raw response from the arguments, and
 * derives alcoCode from them. onCreateView then fills gaps in the result, saves a History row,
 * binds the one-item product adapter and calls loadMarks. loadMarks puts the mark views into a
 * loading state, after which marksCallback ends in either showProductMarks or showError. Both the
 * retry in showError and onReviewSaved run loadMarks again, and the options menu shares a text
 * summary of the same result.
 */
package ru.welsavik.alcochecker.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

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
import ru.welsavik.alcochecker.data.model.response.md.MalinaResponse;
import ru.welsavik.alcochecker.data.model.response.md.UserProductMark;
import ru.welsavik.alcochecker.data.model.response.raw.RAWResponse;
import ru.welsavik.alcochecker.data.model.review.DeviceRecord;
import ru.welsavik.alcochecker.ui.activity.ReviewsActivity;
import ru.welsavik.alcochecker.ui.fragment.dialog.ReviewDialog;
import ru.welsavik.alcochecker.util.ApiUtils;

public class ResultFragment extends Fragment implements ReviewDialog.ReviewDialogListener
{
	/**
	 * Вью.
	 */
	private RecyclerView	recyclerView;
	private ImageView		image;
	private TextView		emptyView;
	private TextView		warningView;
	private ScrollView		scrollView;

	private View			marksContainer;
	private View			totalMarkContainer;
	private TextView		totalMarkVoices;
	private TextView		totalMarkView;
	private TextView		totalMarkEmpty;
	private MaterialRatingBar	totalMarkBar;

	private CardView		showReviewsCard;
	private TextView		showReviewsButton;

	private View			userMarkContainer;
	private View			userMarkProgress;
	private MaterialRatingBar	userMarkBar;
	private View			userCommentContainer;
	private TextView		userCommentView;

	/**
	 * Аргументы.
	 */
	private RAWResponse		result;
	private Scan			barcode;
	/**
	 * Raw response text passed in under "raw"; it is copied into the History row saved in
	 * onCreateView.
	 */
	private String			responseText;
	/**
	 * Decoded from the scanned code in onCreate. When it is null, loadMarks skips the request and
	 * shows the retry prompt; otherwise it is also sent and signed in the marks request and shown
	 * in the product card, the review dialog and the share text.
	 */
	private String			alcoCode;

	/**
	 * Идентификатор устройства для запросов к API.
	 */
	private String			deviceId;

	/**
	 * Api колбеки.
	 */
	private Callback<ResponseBody> marksCallback = new Callback<ResponseBody>()
	{
		// Parses the body as a MalinaResponse of UserProductMark, with dates in the "MMM dd, yyyy"
		// form. A status of "success" in any letter case shows the marks; any other status, or a
		// null parse result, shows the retry prompt.
		@Override
		public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
		{
			try
			{
				@SuppressWarnings("unchecked")
				MalinaResponse<UserProductMark> malinaResponse = new GsonBuilder()
						.setDateFormat("MMM dd, yyyy").create()
						.fromJson(response.body().string(), new TypeToken<MalinaResponse<UserProductMark>>() { }.getType());

				if (malinaResponse != null && malinaResponse.status.equalsIgnoreCase("success"))
				{
					showProductMarks(malinaResponse.data);
				}
				else
				{
					showError();
				}
			}
			catch (Exception e)
			{
				// Any exception from reading or parsing, including a missing body on an
				// unsuccessful HTTP response, is routed to onFailure, so every error path here
				// ends in showError.
				onFailure(call, e);
			}
		}

		@Override
		public void onFailure(Call<ResponseBody> call, Throwable t)
		{
			showError();
		}
	};

	/* ************************************************************************************************************** */

	/**
	 * Возвращает новый экземпляр этого фрагмента, используя предоставленные параметры.
	 *
	 * @return Новый экземпляр.
	 */
	public static ResultFragment newInstance(RAWResponse result, Scan barcode, String raw)
	{
		// The values travel in the arguments Bundle, so they are still there if the system
		// re-creates the fragment; onCreate reads them back under the same keys.
		ResultFragment fragment = new ResultFragment();
		Bundle args = new Bundle();

		args.putSerializable("result", result);
		args.putSerializable("barcode", barcode);
		args.putSerializable("raw", raw);
		fragment.setArguments(args);

		return fragment;
	}

	/* ************************************************************************************************************** */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{
			result = (RAWResponse) getArguments().getSerializable("result");
			barcode = (Scan) getArguments().getSerializable("barcode");
			// "raw" was stored with putSerializable; reading it with getString works because the
			// stored value is a String.
			responseText = getArguments().getString("raw");

			// A non-empty suffix is decoded directly; otherwise the tail of the full code is used,
			// so that code must be at least 68 characters long.
			if (!TextUtils.isEmpty(barcode.suffix))
			{
				alcoCode = ApiUtils.decodeAlcoCode(barcode.suffix);
			}
			else
			{
				// берём последние 68 символов кода
				alcoCode = ApiUtils.decodeAlcoCode(barcode.getCode().substring(barcode.getCode().length() - 68));
			}
		}

		// Without this the menu callbacks below are not called for this fragment, and the share
		// action would not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// deviceId must be set before loadMarks runs, because it is both the device parameter and
		// part of the request signature.
		deviceId = AppPreferences.getInstance(getContext()).getDeviceId();

		View rootView = inflater.inflate(R.layout.fragment_fr_result, container, false);
		View codeContainer = rootView.findViewById(R.id.ll_barcode_container);
		View mrkContainer = rootView.findViewById(R.id.ll_total_mark_container);

		/* Views */
		marksContainer = rootView.findViewById(R.id.ll_marks);
		totalMarkContainer = rootView.findViewById(R.id.fl_total_mark);
		totalMarkVoices = (TextView) rootView.findViewById(R.id.tv_total_mark_voices);
		totalMarkView = (TextView) rootView.findViewById(R.id.tv_total_mark);
		totalMarkEmpty = (TextView) rootView.findViewById(R.id.tv_total_mark_empty);
		totalMarkBar = (MaterialRatingBar) rootView.findViewById(R.id.rb_total_mark);
		
		showReviewsCard = (CardView) rootView.findViewById(R.id.card_show_reviews);
		showReviewsButton = (TextView) rootView.findViewById(R.id.btn_show_reviews);
		
		View userMarkCard = rootView.findViewById(R.id.card_user_mark);
		userCommentContainer = rootView.findViewById(R.id.ll_user_mark_comment);
		userCommentView = (TextView) rootView.findViewById(R.id.tv_user_comment);
		userMarkContainer = rootView.findViewById(R.id.ll_card_user_mark_container);
		userMarkProgress = rootView.findViewById(R.id.mpb_user_mark);
		userMarkBar = (MaterialRatingBar) rootView.findViewById(R.id.rb_user_mark);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setHasFixedSize(true);
		image = (ImageView) rootView.findViewById(R.id.image);
		scrollView = (ScrollView) rootView.findViewById(R.id.scroll);
		emptyView = (TextView) rootView.findViewById(R.id.empty);
		warningView = (TextView) rootView.findViewById(R.id.warning);

		// The warning appears only when the message contains that exact phrase; any other message
		// is not shown.
		if (!TextUtils.isEmpty(result.result.msg) && result.result.msg.contains("Проверьте соответствие информации ниже."))
		{
			warningView.setVisibility(View.VISIBLE);
			warningView.setText(result.result.msg);
		}
		else
		{
			warningView.setVisibility(View.GONE);
		}

		// let's check that results were OK!
		if (result != null && !result.isEmpty())
		{
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);

			// if no product type, let's try to detect from product name =)
			if (TextUtils.isEmpty(result.result.type))
			{
				result.result.type = detectProductType(result.result.name);
			}

			// no series and number in the response, take them from the scanned code
			if (TextUtils.isEmpty(result.result.ser))
			{
				// Both values are overwritten only when the series is empty. They come from fixed
				// positions of the prefix, or of the full code when there is no prefix: characters
				// 4 to 6 give the series and 7 to 14 the number, e.g. "XXXX12345678901" gives
				// series "123" and number "45678901".
				result.result.ser = barcode.prefix == null ? barcode.code.substring(4, 7) : barcode.prefix.substring(4, 7);
				result.result.num = barcode.prefix == null ? barcode.code.substring(7, 15) : barcode.prefix.substring(7, 15);
			}

			// A History row is saved each time this view is built with a non-empty result.
			new History(
					barcode.getCode(),
					result.result.name,
					false,
					true,
					responseText,
					History.now())
				.save();

			ProductInfoAdapter infoAdapter = new ProductInfoAdapter();
			recyclerView.setAdapter(infoAdapter);
			
			// With a product shown, the barcode block is hidden and the total-mark and user-mark
			// blocks appear; the empty branch leaves them as the layout defines them.
			codeContainer.setVisibility(View.GONE);
			mrkContainer.setVisibility(View.VISIBLE);
			userMarkCard.setVisibility(View.VISIBLE);

			/* Загрузка оценок */
			loadMarks(result);
		}
		else
		{
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Scrolls back to the top on each resume, so the screen always returns at its start.
		scrollView.smoothScrollTo(0, 0);
	}

	/**
	 * Загрузка оценок
	 */
	private void loadMarks(RAWResponse result)
	{
		// This puts the view into the loading state. Without an alcohol code the request is built
		// but never enqueued, and the retry prompt is shown instead.
		marksContainer.setVisibility(View.GONE);
		totalMarkContainer.setVisibility(View.VISIBLE);
		userMarkProgress.setVisibility(View.VISIBLE);
		userMarkBar.setVisibility(View.GONE);

		Call<ResponseBody> prodMarks = ApiClient.getMalinaEndpoint().getProductMarks(
			deviceId,
			result.result.name, result.result.producer, alcoCode,
			1,
			ApiUtils.createSignature(deviceId, result.result, alcoCode));

		if (alcoCode != null)
		{
			prodMarks.enqueue(marksCallback);
		}
		else
		{
			showError();
		}

		// Clearing the listener stops the review dialog from opening while marks load or after a
		// failure; only showProductMarks sets it again.
		userMarkContainer.setOnClickListener(null);
	}

	/**
	 * Отображает оценки продукта
	 */
	private void showProductMarks(final UserProductMark userMark)
	{
		marksContainer.setVisibility(View.VISIBLE);
		totalMarkContainer.setVisibility(View.GONE);
		userMarkProgress.setVisibility(View.GONE);
		userMarkBar.setVisibility(View.VISIBLE);

		// An average of exactly zero is treated as having no marks, so the number, bar and vote
		// count are hidden and a text notice is shown.
		if (userMark.productMark.averageMark == 0f)
		{
			// Нет оценок
			totalMarkEmpty.setVisibility(View.VISIBLE);
			totalMarkView.setVisibility(View.GONE);
			totalMarkBar.setVisibility(View.GONE);
			totalMarkVoices.setVisibility(View.GONE);
			totalMarkEmpty.setText("нет оценок");
		}
		else
		{
			// Оценка
			totalMarkEmpty.setVisibility(View.GONE);
			totalMarkView.setVisibility(View.VISIBLE);
			totalMarkBar.setVisibility(View.VISIBLE);

			totalMarkVoices.setVisibility(View.VISIBLE);
			totalMarkBar.setRating(userMark.productMark.averageMark);
			// Locale.ENGLISH keeps a dot as the decimal separator; e.g. an average of 3.67 shows
			// as "3.7".
			totalMarkView.setText(String.format(Locale.ENGLISH, "%.1f", userMark.productMark.averageMark));
			String totalVoices = "(общее число голосов: " + userMark.productMark.totalVoices + ")";
			totalMarkVoices.setText(totalVoices);
		}

		// The user's own mark and comment are applied only when the response holds a review;
		// otherwise the bar keeps the rating it already had.
		if (userMark.productReview != null)
		{
			showUserReview(userMark.productReview.mark, userMark.productReview.text);
		}

		// The reviews card is visible only when the product has text reviews; its button opens
		// them by productId.
		showReviewsCard.setVisibility(userMark.productMark.hasTextReviews ? View.VISIBLE : View.GONE);
		showReviewsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(ReviewsActivity.newIntent(getContext(), userMark.productMark.productId));
			}
		});

		userMarkContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FragmentManager fm = getChildFragmentManager();
				// The dialog starts from the user's current mark and text, or from 0 and an empty
				// text when there is no review yet.
				DeviceRecord productReview = new DeviceRecord(
					deviceId,
					userMark.productMark.productId,
					alcoCode,
					userMark.productReview != null ? userMark.productReview.mark : 0,
					userMark.productReview != null ? userMark.productReview.text : "");

				ReviewDialog.show(fm, productReview);
			}
		});
	}
	
	/**
	 * Replaces the marks with a retry prompt and its message; the user rating bar stays hidden.
	 */
	private void showError()
	{
		marksContainer.setVisibility(View.VISIBLE);
		totalMarkContainer.setVisibility(View.GONE);
		userMarkProgress.setVisibility(View.GONE);
		userMarkBar.setVisibility(View.GONE);
		totalMarkEmpty.setVisibility(View.VISIBLE);
		totalMarkView.setVisibility(View.GONE);
		totalMarkBar.setVisibility(View.GONE);
		totalMarkVoices.setVisibility(View.VISIBLE);

		totalMarkEmpty.setText("ПОВТОР");
		totalMarkVoices.setText("не удалось загрузить данные");

		// The retry handler removes itself after one tap, so repeated taps cannot start several
		// loads; a later showError installs a new one.
		totalMarkEmpty.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loadMarks(result);
				v.setOnClickListener(null);
			}
		});
	}

	private void showUserReview(float mark, String text)
	{
		// The mark always goes to the user rating bar; the comment row is shown only for a
		// non-empty text.
		userMarkBar.setRating(mark);

		if (!TextUtils.isEmpty(text))
		{
			userCommentContainer.setVisibility(View.VISIBLE);
			userCommentView.setText(text);
		}
		else
		{
			userCommentContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Inflating only into an empty menu avoids adding the items twice if this callback runs
		// again on the same menu.
		if (menu.size() == 0)
		{
			inflater.inflate(R.menu.result, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_share)
		{
			shareResult();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void shareResult()
	{
		// The share subject is the application's label resource.
		final int applicationNameToShow = getContext().getApplicationInfo().labelRes;

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, getString(applicationNameToShow));

		// The summary lists name, producer, alcoCode, strength and volume separated by commas; a
		// null field appears as the text "null".
		String fullInfo =
				"Продукт: " + result.result.name + ", ";
		fullInfo +=
				"Производства: " + result.result.producer + ", ";
		fullInfo +=
				"Алкокод: " + alcoCode + ", ";
		fullInfo +=
				"Крепостью: " + result.result.alc + ", ";
		fullInfo +=
				"Объемом: " + result.result.volume;

		String content =
				"Данные по акцизной марке: \n" +
				fullInfo +
				"\n" + "Данные получены с помощью приложения \"АкцизКонтроль\"";

		share.putExtra(Intent.EXTRA_TEXT, content);

		startActivity(Intent.createChooser(share, "Поделиться результатами через:"));
	}

	/**
	 * Определяет тип продукта по его названию.
	 */
	private String detectProductType(String name)
	{
		// The first match wins, so order matters. "игристое" is tested before "вино", which sends
		// sparkling wine to its own category. The short stem "ром" is matched only at a word's
		// start, and last. A null name throws.
		if (name.toLowerCase().contains("водка"))
		{
			return "Водка";
		}
		else if (name.toLowerCase().contains("коньяк"))
		{
			return "Коньяк";
		}
		else if (name.toLowerCase().contains("игристое") || name.toLowerCase().contains("шампанское"))
		{
			return "Игристые / Шампанское";
		}
		else if (name.toLowerCase().contains("вино"))
		{
			return "Вино";
		}
		else if (name.toLowerCase().contains("виски"))
		{
			return "Виски";
		}
		else if (name.toLowerCase().contains(" винный "))
		{
			return "Винные напитки";
		}
		else if (name.toLowerCase().contains("бренди"))
		{
			return "Бренди";
		}
		else if (name.toLowerCase().contains("джин"))
		{
			return "Джин";
		}
		else if (name.toLowerCase().contains("вермут"))
		{
			return "Вермут";
		}
		else if (name.toLowerCase().contains("текила"))
		{
			return "Текила";
		}
		else if (name.toLowerCase().contains("бальзам") || name.toLowerCase().contains("настойка"))
		{
			return "Бальзам / Настойка";
		}
		else if (name.toLowerCase().contains("ликер"))
		{
			return "Ликер";
		}
		else if (name.toLowerCase().contains("абсент"))
		{
			return "Абсент";
		}
		else if (name.toLowerCase().matches("(?s)(.*\\P{L})?ром.*"))
		{
			return "Ром";
		}
		else
		{
			// Any name that matched none of the tests falls into the catch-all category.
			return "Другое";
		}
	}

	/* ************************************************************************************************************** */

	@Override
	public void onReviewSaved(DeviceRecord productReview)
	{
		// Выполняет обновление оценок, заново получая оценки с сервера
		loadMarks(result);
	}

	/* ************************************************************************************************************** */

	private class ProductInfoAdapter extends RecyclerView.Adapter<ProductInfoAdapter.ProductInfoHolder>
	{
		@Override
		public ProductInfoHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// As in the history list, the bigVersion preference selects the larger layout.
			int res = AppPreferences.getInstance(getContext()).isBigVersion()
					? R.layout.item_product_big
					: R.layout.item_product;

			View view = LayoutInflater
					.from(parent.getContext())
					.inflate(res, parent, false);

			return new ProductInfoHolder(view);
		}

		@Override
		public void onBindViewHolder(ProductInfoHolder holder, int position)
		{
			// The header number is fixed at 1 because this adapter holds a single item.
			holder.itemNumber.setText(getString(R.string.product_info_num, 1));
			holder.name.setText(result.result.name);

			// Type, series and number may have been filled in by onCreateView instead of coming
			// from the service.
			holder.alcoType.setText(result.result.type);
			holder.alcoCode.setText(alcoCode);
			holder.series.setText(result.result.ser);
			holder.number.setText(result.result.num);
			holder.strength.setText(result.result.alc);
			holder.volume.setText(result.result.volume);

			holder.producerName.setText(result.result.producer);
			holder.producerInn.setText(result.result.inn);
			holder.producerKpp.setText(result.result.kpp);
		}

		@Override
		public int getItemCount()
		{
			// A single card, because the fragment shows exactly one product.
			return 1;
		}

		/**
		 * Вью холдер
		 */
		class ProductInfoHolder extends RecyclerView.ViewHolder
		{
			TextView itemNumber;
			TextView name;
			TextView alcoType;
			TextView alcoCode;
			TextView series;
			TextView number;
			TextView strength;
			TextView volume;
			TextView producerName;
			TextView producerInn;
			TextView producerKpp;

			public ProductInfoHolder(View itemView)
			{
				super(itemView);
				itemNumber = (TextView) itemView.findViewById(R.id.tv_item);
				name = (TextView) itemView.findViewById(R.id.tv_name);

				alcoType = (TextView) itemView.findViewById(R.id.tv_alcotype);
				alcoCode = (TextView) itemView.findViewById(R.id.tv_alcocode);
				series = (TextView) itemView.findViewById(R.id.tv_series);
				number = (TextView) itemView.findViewById(R.id.tv_number);
				strength = (TextView) itemView.findViewById(R.id.tv_strength);
				volume = (TextView) itemView.findViewById(R.id.tv_volume);

				producerName = (TextView) itemView.findViewById(R.id.tv_producer_name);
				producerInn = (TextView) itemView.findViewById(R.id.tv_producer_inn);
				producerKpp = (TextView) itemView.findViewById(R.id.tv_producer_kpp);
			}
		}
	}
}
