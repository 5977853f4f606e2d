/*
 * Shows saved scan results as a list, newest first, capped at the count set in the app
 * preferences. When the view is created, the fragment queries the History table once into the
 * histories field. The inner adapter reads that field for the item count and for binding, and an
 * empty list swaps in the empty view. Tapping a row reopens the result screen for its stored
 * barcode. A long press asks to delete the row, then removes it from the database and from
 * histories before refreshing the list and the empty view.
 */
package ru.welsavik.alcochecker.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.zxing.BarcodeFormat;

import java.util.List;

import ru.welsavik.alcochecker.R;
import ru.welsavik.alcochecker.data.AppPreferences;
import ru.welsavik.alcochecker.data.model.database.History;
import ru.welsavik.alcochecker.ui.activity.ResultActivity;

/**
 * Класс фрагмента истории. Он хранит список результатов и отображает его при необходимости.
 */
public class HistoryFragment extends Fragment
{
	/**
	 * Список результатов истории.
	 */
	private List<History>	histories;
	/**
	 * Shown instead of the list whenever histories is empty; it is toggled both after loading and
	 * after each deletion.
	 */
	private LinearLayout	emptyView;

	/* ************************************************************************************************************** */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_history, container, false);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.history));

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		HistoryAdapter adapter = new HistoryAdapter();
		emptyView = (LinearLayout) view.findViewById(R.id.empty);

		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
		// Tablets, as flagged by the isTablet boolean resource, get a two-column grid; other
		// devices get a single vertical list.
		recyclerView.setLayoutManager(getResources().getBoolean(R.bool.isTablet)
				? new GridLayoutManager(getContext(), 2)
				: new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);

		AppPreferences preferences = AppPreferences.getInstance(getContext());

		// Ordering by id descending puts the newest rows first, and the limit keeps only as many
		// as the preference allows; e.g. a setting of 20 with 50 stored rows shows the 20 highest
		// ids.
		histories = new Select().from(History.class)
				.orderBy("id DESC")
				.limit(preferences.getHistoryCount())
				.execute();
		if (histories.size() == 0)
			emptyView.setVisibility(View.VISIBLE);
		else
			emptyView.setVisibility(View.GONE);

		// The adapter reads histories directly, so this notify makes the RecyclerView pick up the
		// freshly queried list.
		adapter.notifyDataSetChanged();
	}

	/* ************************************************************************************************************** */

	private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryHolder>
	{
		@Override
		public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// The bigVersion preference picks the larger row layout; it is read for each created
			// holder.
			boolean bigVersion = AppPreferences.getInstance(getContext()).isBigVersion();

			View view = LayoutInflater
					.from(parent.getContext())
					.inflate(bigVersion
							? R.layout.item_record_big
							: R.layout.item_record,
							parent, false);

			return new HistoryHolder(view);
		}

		@Override
		public void onBindViewHolder(HistoryHolder holder, final int position)
		{
			holder.name.setText(histories.get(position).name);
			holder.date.setText(histories.get(position).timestamp);
			// QR rows get the label "QR"; every other row gets a fixed two-letter label.
			holder.codeType.setText(histories.get(position).isQr ? "QR" : "\u0410\u041c");

			holder.card.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The stored isQr flag picks the barcode format for the result screen: QR_CODE
					// when set, PDF_417 otherwise.
					getActivity().startActivity(ResultActivity.createBarcodeIntent(
							getActivity(),
							histories.get(position).barcode,
							histories.get(position).isQr ? BarcodeFormat.QR_CODE : BarcodeFormat.PDF_417));
				}
			});
			holder.card.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					new AlertDialog.Builder(getActivity())
							.setMessage(R.string.delete_this_item)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// The delete matches on barcode, so every stored row with that
									// barcode is removed, while only the row at this position
									// leaves the in-memory list.
									new Delete().from(History.class)
											.where("barcode = ?", histories.get(position).barcode)
											.execute();
									histories.remove(position);
									// A full rebind is needed because each row's listeners hold
									// the position they were bound with; rebinding gives the rows
									// after the removed one their new positions.
									notifyDataSetChanged();
									if (histories.size() == 0)
										emptyView.setVisibility(View.VISIBLE);
									else
										emptyView.setVisibility(View.GONE);
									dialog.dismiss();
								}
							})
							.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							})
							.create()
							.show();
					// Returning true consumes the long press, so the ordinary click listener does
					// not also open the result.
					return true;
				}
			});
		}

		@Override
		public int getItemCount()
		{
			return histories.size();
		}

		/**
		 * ViewHolder for the item.
		 */
		class HistoryHolder extends RecyclerView.ViewHolder
		{
			LinearLayout	card;
			TextView		name;
			TextView		date;
			TextView		codeType;

			public HistoryHolder(View itemView)
			{
				super(itemView);
				card = (LinearLayout) itemView.findViewById(R.id.card);
				name = (TextView) itemView.findViewById(R.id.tv_name);
				date = (TextView) itemView.findViewById(R.id.tv_date);
				codeType = (TextView) itemView.findViewById(R.id.tv_code_type);
			}
		}
	}
}
