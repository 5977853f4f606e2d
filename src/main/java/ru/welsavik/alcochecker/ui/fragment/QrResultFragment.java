/*
 * Shows one scanned receipt: newInstance packs the receipt data and the scanned code into the
 * fragment arguments, and onCreate reads them back. onCreateView fills the shop and cheque cards,
 * binds the product list through the inner adapter, saves a history entry and starts a background
 * task that draws the code as an image. When no receipt arrives, only the empty-state text is
 * shown. The adapter and the image task read the receipt and the view fields set in onCreateView,
 * so they depend on it having run first.
 */
package ru.welsavik.alcochecker.ui.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;

import ru.welsavik.alcochecker.R;
import ru.welsavik.alcochecker.data.AppPreferences;
import ru.welsavik.alcochecker.data.model.barcode.Scan;
import ru.welsavik.alcochecker.data.model.database.History;
import ru.welsavik.alcochecker.data.model.product.ReceiptData;
import ru.welsavik.alcochecker.util.QrCodeEncoder;

/**
 * Fragment that shows the receipt data, its products and the code image.
 * * * * * * * * * *
 * Фрагмент, отображающий данные чека, его продукцию и изображение кода.
 */
public class QrResultFragment extends Fragment {

    /**
     * Read from the arguments; null selects the empty state. Its products and marks lists are read
     * by the adapter at the same positions.
     */
    private ReceiptData receipt;
    /**
     * Its code text goes into the history entry, and the whole object is handed to the encoder
     * task.
     */
    private Scan barcode;

    /**
     * Receives the bitmap once the background task finishes.
     */
    private ImageView qrImage;

    private CardView cardShop;
    private TextView shopName;
    private TextView shopAddress;
    private TextView shopInn;
    private TextView shopKpp;
    private CardView cardCheque;
    private TextView emptyView;

    private TextView chequeDate;
    private TextView chequeNumber;
    private TextView chequeChange;
    private TextView chequeSalePoint;
    private RecyclerView productList;
    private NestedScrollView scrollView;

    /**
     * The values go through the arguments Bundle, so the platform can recreate the fragment with
     * them; the keys "code" and "barcode" must match the ones read in onCreate.
     */
    public static QrResultFragment newInstance(ReceiptData receipt,
                                               Scan barcode) {
        QrResultFragment qrResultFragment = new QrResultFragment();

        Bundle args = new Bundle();
        args.putSerializable("code", receipt);
        args.putSerializable("barcode", barcode);
        qrResultFragment.setArguments(args);

        return qrResultFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null, and onCreateView then shows the empty state.
        if (getArguments() != null) {
            receipt = (ReceiptData) getArguments().getSerializable("code");
            barcode = (Scan) getArguments().getSerializable("barcode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        // Enlarged layout when the big version is enabled
        if (AppPreferences.getInstance(getContext()).isBigVersion()) {
            view = inflater.inflate(R.layout.fragment_qr_result_big, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_qr_result, container, false);
        }

        cardShop = (CardView) view.findViewById(R.id.card_shop);
        cardCheque = (CardView) view.findViewById(R.id.card_cheque);
        productList = (RecyclerView) view.findViewById(R.id.list);
        productList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Turning off nested scrolling lets the list move with the outer NestedScrollView instead
        // of scrolling on its own.
        productList.setNestedScrollingEnabled(false);
        productList.setHasFixedSize(true);
        qrImage = (ImageView) view.findViewById(R.id.image);
        scrollView = (NestedScrollView) view.findViewById(R.id.scroll);
        emptyView = (TextView) view.findViewById(R.id.empty);

        // The empty case returns before the history entry is saved and before the shop and cheque
        // text fields are looked up, so those fields stay null.
        if (receipt == null) {
            cardShop.setVisibility(View.GONE);
            cardCheque.setVisibility(View.GONE);
            productList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return view;
        } else {
            cardShop.setVisibility(View.VISIBLE);
            cardCheque.setVisibility(View.VISIBLE);
            productList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // The entry holds the scanned code, the first product's name, a true flag, the response
        // text and the current time, so at least one product and a non-null barcode are needed
        // here.
        History history = new History(barcode.code,
                receipt.products.get(0).name,
                true,
                receipt.responseText,
                History.now());
        history.save();


        shopName = (TextView) view.findViewById(R.id.tv_shop_name);
        shopAddress = (TextView) view.findViewById(R.id.tv_shop_address);
        shopInn = (TextView) view.findViewById(R.id.tv_shop_inn);
        shopKpp = (TextView) view.findViewById(R.id.tv_shop_kpp);
        chequeDate = (TextView) view.findViewById(R.id.tv_cheque_date);
        chequeNumber = (TextView) view.findViewById(R.id.tv_cheque_number);
        chequeChange = (TextView) view.findViewById(R.id.tv_cheque_change);
        chequeSalePoint = (TextView) view.findViewById(R.id.tv_cheque_salepoint);

        // The adapter reads the receipt field directly, with one row per product.
        ProductAdapter adapter = new ProductAdapter();
        productList.setAdapter(adapter);

        shopName.setText(receipt.shopName);
        shopAddress.setText(receipt.shopAddress);
        shopInn.setText(receipt.shopInn);
        shopKpp.setText(receipt.shopKpp);
        chequeDate.setText(receipt.date);
        chequeNumber.setText(receipt.number);
        chequeChange.setText(receipt.change);
        chequeSalePoint.setText(receipt.salePoint);

        // The image is encoded off the main thread, and the result is applied on the main thread
        // in onPostExecute.
        new LoadQrCodeTask().execute(barcode);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume scrolls back to the top; scrollView is set in onCreateView, which runs
        // before onResume.
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Turns the scanned code into a bitmap in the background and puts it into qrImage.
     */
    private class LoadQrCodeTask extends AsyncTask<Scan, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Scan... params) {
            return generateBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        protected Bitmap generateBitmap(Scan... params) {
            Bitmap bitmap = null;
            try {
                // If encoding throws WriterException, the trace is printed and null is returned,
                // so showBitmap leaves the image view untouched.
                bitmap = QrCodeEncoder.encode(params[0], 250, 500);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null bitmap leaves the image view as the layout defines it.
            if (bitmap != null) {
                qrImage.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Builds one row per product, pairing each product with the mark at the same position.
     */
    private class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v;
            // Uses the same preference check as the fragment layout, so the rows match the
            // screen's big or regular variant.
            if (AppPreferences.getInstance(getContext()).isBigVersion()) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_product_big, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_product, parent, false);
            }

            return new ProductViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ProductViewHolder holder, int position) {
            // Row numbers start at 1: position 0 is formatted as item 1.
            holder.itemNumber.setText(getString(R.string.product_info_num, position + 1));
            holder.itemName.setText(receipt.products.get(position).name);
            // The row count comes from products, so marks needs at least as many entries as
            // products.
            holder.alcoType.setText(receipt.marks.get(position).name);
            holder.series.setText(receipt.marks.get(position).series);
            holder.number.setText(receipt.marks.get(position).number);
            holder.strength.setText(receipt.products.get(position).strength);
            holder.volume.setText(receipt.products.get(position).volume);
            holder.producerName.setText(receipt.products.get(position).producer);
            holder.producerInn.setText(receipt.products.get(position).inn);
            holder.producerKpp.setText(receipt.products.get(position).kpp);
        }

        @Override
        public int getItemCount() {
            return receipt.products.size();
        }

        /**
         * Looks up the row's text views once, so binding only sets text.
         */
        class ProductViewHolder extends RecyclerView.ViewHolder {

            TextView itemNumber;
            TextView itemName;
            TextView alcoType;
            TextView series;
            TextView number;
            TextView strength;
            TextView volume;
            TextView producerName;
            TextView producerInn;
            TextView producerKpp;

            public ProductViewHolder(View itemView) {
                super(itemView);
                itemNumber = (TextView) itemView.findViewById(R.id.tv_item);
                itemName = (TextView) itemView.findViewById(R.id.tv_name);
                alcoType = (TextView) itemView.findViewById(R.id.tv_alcotype);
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
