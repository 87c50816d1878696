package net.valsaro.miandroigo.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lb.auto_fit_textview.AutoResizeTextView;

import java.util.List;

import daltevel.Account;
import daltevel.AppPreferences;
import daltevel.SummaryStats;
import daltevel.InvoiceItem;
import daltevel.AccountSummary;
import daltevel.Logger;
import daltevel.CacheRefreshTask;
import daltevel.PhoneMasker;
import daltevel.InfinityCheck;
import daltevel.TimeFormat;
import daltevel.SizeFormat;
import daltevel.DateUtils;
import daltevel.EuroFormat;
import daltevel.WidgetColorTheme;

import net.valsaro.miandroigo.R;

public class SummaryFragment  extends Fragment {

    private Account account;
    private AccountSummary summary;
    private SummaryStats usage;
    private long now = 0;
    private LayoutInflater inflater;
    private View rootView;
    private WidgetColorTheme.ColorTheme theme;
    private AutoResizeTextView phoneView;
    private AutoResizeTextView appNameView;
    private TextView rateView;
    private TextView balanceView;
    private TextView dataView;
    private LinearLayout dataLayout;
    private ProgressBar dataBar;
    private LinearLayout itemsLayout;
    private TextView itemsTitleView;
    private LinearLayout voiceLayout;
    private TextView voiceView;
    private TextView voiceAuxView;
    private ProgressBar voiceBar;
    private TextView billView;
    private TextView billLeftView;
    private TextView billRightView;
    private ProgressBar billBar;
    private View billLayout;

    private View taxesRow;
    private View totalRow;
    private boolean viewCreated = false;
    private TextView totalValueView = null;
    private TextView taxesValueView = null;
    private TextView taxesLabelView = null;
    private float baseTotal = 0;
    private float extraTotal = 0;


    public static SummaryFragment newInstance() {
        return new SummaryFragment();
    }

    public SummaryFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("Summary fragment created!!");
        inflater = LayoutInflater.from(getActivity());
    }

    @Override
    public synchronized View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.summary_content, container, false);
        phoneView = (AutoResizeTextView)rootView.findViewById(R.id.summary_phone);
        appNameView = (AutoResizeTextView)rootView.findViewById(R.id.summary_app_name);
        rateView = (TextView)rootView.findViewById(R.id.summary_rate);
        balanceView = (TextView)rootView.findViewById(R.id.summary_balance);
        dataView = (TextView)rootView.findViewById(R.id.summary_data);
        dataLayout = (LinearLayout)rootView.findViewById(R.id.ly_summary_data);
        dataBar = (ProgressBar)rootView.findViewById(R.id.summary_data_bar);
        itemsLayout = (LinearLayout)rootView.findViewById(R.id.summary_items);
        voiceView = (TextView)rootView.findViewById(R.id.summary_voice);
        voiceAuxView = (TextView)rootView.findViewById(R.id.summary_voice_aux);
        voiceLayout = (LinearLayout) rootView.findViewById(R.id.ly_summary_voice);
        voiceBar = (ProgressBar)rootView.findViewById(R.id.summary_voice_bar);
        billView = (TextView)rootView.findViewById(R.id.summary_bill);
        billLeftView = (TextView)rootView.findViewById(R.id.summary_bill_left);
        billRightView = (TextView)rootView.findViewById(R.id.summary_bill_right);
        billLayout = rootView.findViewById(R.id.ly_summary_bill);
        billBar = (ProgressBar)rootView.findViewById(R.id.summary_bill_bar);
        itemsTitleView = (TextView)rootView.findViewById(R.id.summary_items_title);
        Logger.log("SummaryFragment: view created." + getTag());
        viewCreated = true;
        render();
        return rootView;
    }
    @Override
    public synchronized void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("Summary fragment destroyed!!");
    }




    public synchronized void updateContent(Account account, AccountSummary summary, SummaryStats usage, long now) {
        Logger.log("SummaryFragment: updateContent changed:"+summary);
        this.account = account;
        this.summary = summary;
        this.usage = usage;
        this.now = now;

        render();
    }

    private void render() {
        if (viewCreated && isAdded() && (getActivity() != null)) {
            Logger.log("SummaryFragment: updateContent init.");
            if (summary == null) {
                Logger.log("Los datos son NULLLLLLLLLLLLLLLLL. No muestro nada de nada.");

                hideContent();
            } else {
                showContent();

                if (summary.getActivatedAt() != null) {
                    rateView.setText(String.format("%s (%s %s)", summary.getRate(), getString(R.string.rate_since), summary.getActivatedAt()));
                } else {
                    rateView.setText(summary.getRate());
                }
                String number = summary.getUser();
                String maskedPhone = PhoneMasker.maskNumber(getActivity(), number.replaceAll(" ", ""));
                if (number.contains(" ")) {
                    maskedPhone = maskedPhone.substring(0, 3) + " " + maskedPhone.substring(3, 6) + " " + maskedPhone.substring(6, 9);
                }
                if (phoneView != null) {
                    phoneView.setText(maskedPhone);
                }


                if (getActivity() != null && phoneView !=null && appNameView != null) {
                    theme = WidgetColorTheme.pickTheme(getActivity(), account.getColorIndex());
                    phoneView.setTextColor(theme.color);
                    appNameView.setTextColor(theme.color);
                }
                //DATOS
                String dataString = SizeFormat.formatFileSize(summary.getData());
                if (summary.getContractedData() > 0) {
                    //mostramos los datos con la barra
                    dataString += " / " + SizeFormat.formatStorage((float) summary.getContractedData());
                    int percent = (int) (summary.getData() * 100.0F / summary.getContractedData());
                    dataBar.setProgress(percent);
                    showDataBar();
                } else {
                    //mostramos solo los datos
                    dataString = " " + dataString;
                    hideDataBar();
                }
                dataView.setText(dataString);
                //LLAMADAS
                int contractedVoice = summary.getContractedVoice();
                if (summary.hasVoiceContract() && contractedVoice > 0 && usage != null) {
                    int minutos = usage.monthCallFlatRateSeconds / 60;
                    String callsText = minutos + " / " + contractedVoice + " " + getActivity().getResources().getString(R.string.call_minutes);
                    voiceBar.setProgress((int) (minutos * 100.0F / contractedVoice));
                    showVoiceRow();
                    voiceView.setText(callsText);
                    voiceAuxView.setText(TimeFormat.formatDuration(usage.monthCallFlatRateSeconds));
                } else {
                    if (InfinityCheck.isInfinite(summary.getRate()) && usage != null) {
                        int numbers = usage.differentNumbers;
                        String callsText = numbers + " / 300 " + getActivity().getResources().getString(R.string.call_numbers);
                        int percent = (int) (numbers * 100.0F / 300.0F);
                        voiceBar.setProgress(percent);
                        showVoiceRow();
                        voiceView.setText(callsText);
                        voiceAuxView.setText("");
                    } else {
                        hideVoiceRow();
                    }
                }



                //FIN FACTURACION
                if (summary.getBillingPeriod() != null) {


                    billLayout.setVisibility(View.VISIBLE);
                    billLeftView.setText(DateUtils.formatDate("dd/MM", summary.getBillingPeriod().getStartMillis()));
                    billRightView.setText(DateUtils.formatDate("dd/MM", summary.getBillingPeriod().getEndMillis()));
                    billView.setText(DateUtils.formatDate("dd/MM", now));

                    int percent = (int) (((float) (int) ((now - summary.getBillingPeriod().getStartMillis()) / 1000)) / ((float) (int) ((summary.getBillingPeriod().getEndMillis() - summary.getBillingPeriod().getStartMillis()) / 1000)) * 100f);
                    billBar.setProgress(percent);
                } else {
                    billLayout.setVisibility(View.GONE);
                }
                //SALDO, solo si hay tarjeta
                if (summary.getHasCard()) {
                    balanceView.setText(getActivity().getResources().getString(R.string.balance) + ": " + EuroFormat.formatEuro(summary.getBalance()));
                    balanceView.setVisibility(View.VISIBLE);
                } else {
                    balanceView.setVisibility(View.GONE);
                }


                renderItems(summary.getInvoiceItems());
                refreshTaxes();
            }
        }
    }

    private void renderItems(List<InvoiceItem> items) {
        itemsLayout.removeAllViews();
        View row;
        int max = items.size();
        float sumaTotal = 0;
        float adicionalTotal = 0;
        for (int t = 0; t < max; t++) {
            if (t == max - 1) {
                row = inflater.inflate(R.layout.table_horizontal_line_2, null);
                itemsLayout.addView(row);
            }
            row = inflater.inflate(R.layout.table_horizontal_row, null);
            TextView item1 = (TextView) row.findViewById(R.id.row_text_left);
            TextView item2 = (TextView) row.findViewById(R.id.row_text_right);
            if (t == max - 1) {
                item1.setText(getActivity().getResources().getString(R.string.summary_total));
            } else if (items.get(t).getItem().toLowerCase().contains("financiaci")
                    || items.get(t).getItem().toLowerCase().contains("pago a plazos del")) {
                adicionalTotal += items.get(t).getPrice();
                item1.setText(items.get(t).getItem() + " (" + getString(R.string.summary_taxes) + " incl)");
            } else if (items.get(t).getItem().toLowerCase().contains("cuota")) {
                item1.setText(items.get(t).getItem());
            } else {
                sumaTotal += items.get(t).getPrice();
                item1.setText(items.get(t).getItem());
            }
            item2.setGravity(Gravity.RIGHT);
            item2.setText(EuroFormat.formatEuro(Float.valueOf(items.get(t).getPrice())));
            //ponerlo en una sola línea

            item1.setMaxLines(1);
            item1.setEllipsize(TextUtils.TruncateAt.END);
            item1.setInputType(InputType.TYPE_NULL);
            itemsLayout.addView(row);
        }
        row = inflater.inflate(R.layout.table_horizontal_row, null);
        TextView item1 = (TextView) row.findViewById(R.id.row_text_left);
        TextView item2 = (TextView) row.findViewById(R.id.row_text_right);
        item2.setGravity(Gravity.RIGHT);
        item1.setText(R.string.summary_taxes);
        item2.setText(EuroFormat.formatEuro(Float.valueOf(baseTotal * 0.21f)));
        baseTotal = sumaTotal;
        extraTotal = adicionalTotal;
        taxesValueView = item2;
        taxesLabelView = item1;
        taxesRow = row;
        itemsLayout.addView(row);




        row = inflater.inflate(R.layout.table_horizontal_row, null);
        item1 = (TextView)row.findViewById(R.id.row_text_left);
        item2 = (TextView)row.findViewById(R.id.row_text_right);
        item1.setTypeface(Typeface.DEFAULT_BOLD);
        item2.setTypeface(Typeface.DEFAULT_BOLD);
        item2.setGravity(Gravity.RIGHT);
        item1.setText(R.string.summary_total);
        item2.setText(EuroFormat.formatEuro(Float.valueOf(baseTotal * 1.21f)));
        totalValueView = item2;
        updateTaxLabels();
        totalRow = row;
        itemsLayout.addView(row);

        rootView.invalidate();
    }



    private void showContent() {
        itemsTitleView.setVisibility(View.VISIBLE);
        appNameView.setVisibility(View.VISIBLE);
        phoneView.setVisibility(View.VISIBLE);
        rateView.setVisibility(View.VISIBLE);
        balanceView.setVisibility(View.VISIBLE);
        dataView.setVisibility(View.VISIBLE);
        itemsLayout.setVisibility(View.VISIBLE);
        dataLayout.setVisibility(View.VISIBLE);
    }
    private void hideContent() {
        itemsTitleView.setVisibility(View.GONE);
        appNameView.setVisibility(View.GONE);
        phoneView.setVisibility(View.GONE);
        rateView.setVisibility(View.GONE);
        balanceView.setVisibility(View.GONE);
        dataView.setVisibility(View.GONE);
        itemsLayout.setVisibility(View.GONE);
        dataLayout.setVisibility(View.GONE);
        hideVoiceRow();

    }

    private void showDataBar() {
        dataLayout.setOrientation(LinearLayout.VERTICAL);
        dataBar.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dataView
                .getLayoutParams();
        params.gravity = Gravity.CENTER;
        dataView.setLayoutParams(params);
        dataView.setTextAppearance(getActivity(), R.style.summary_bar_text_style);
    }
    private void hideDataBar() {
        dataLayout.setOrientation(LinearLayout.HORIZONTAL);
        dataBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dataView
                .getLayoutParams();
        params.gravity = Gravity.LEFT;
        dataView.setLayoutParams(params);
        dataView.setTextAppearance(getActivity(), R.style.summary_data_without_bar);
    }

    private void showVoiceRow() {
        voiceLayout.setVisibility(View.VISIBLE);
    }
    private void hideVoiceRow() {
        voiceLayout.setVisibility(View.GONE);
    }


    //updatetaxes
    public void refreshTaxes() {
        if(getActivity()!=null) {
            int visibility = View.GONE;

            if (AppPreferences.getInstance(getActivity()).getVatRate() > 0) {
                visibility = View.VISIBLE;
            }


            if (this.itemsLayout != null && taxesRow != null && totalRow != null) {
                taxesRow.setVisibility(visibility);
                totalRow.setVisibility(visibility);
            }

            if (AppPreferences.getInstance(getActivity()).getVatRate() > 0) {
                updateTaxLabels();
            }

            new CacheRefreshTask().execute(new Context[]{getActivity()});
        }
    }

    private void updateTaxLabels() {
        if(getActivity()!=null) {
            int vatRate = AppPreferences.getInstance(getActivity()).getVatRate();
            if (vatRate > 0) {
                float taxesValue = baseTotal * ((float) vatRate / 100f);
                float totalValue = extraTotal + baseTotal + taxesValue;
                taxesLabelView.setText(AppPreferences.getInstance(getActivity().getApplicationContext()).getVatName() + " (" + vatRate + " %)");
                taxesValueView.setText(EuroFormat.formatEuro(Float.valueOf(taxesValue)));
                totalValueView.setText(EuroFormat.formatEuro(Float.valueOf(totalValue)));
            }
        }
    }
}
