/*
 * Shows a list of installment terms as selectable card rows and reports taps back to the owner
 * through the OnSelected callback. The owner passes in the list and the callback at construction.
 * onCreateViewHolder inflates a row, InstallmentViewHolder looks up its views once, and
 * onBindViewHolder fills them from the term at the given position. The currency label depends on
 * the store code, which is read from PreferencesServices on every bind. The highlight comes from
 * each model's isSelected flag, so the owner changes the models and notifies the adapter to move
 * the selection.
 */
package com.lansano.emax.adapter.payfort;

import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.model.payfort.InstallmentTermModel;

import java.util.ArrayList;

public class InstallmentAdapter extends RecyclerView.Adapter<InstallmentAdapter.InstallmentViewHolder> {
    /**
     * Invoked from each row's click listener with the tapped model and its position.
     */
    private OnSelected callBack;
    private ArrayList<InstallmentTermModel> installmentList;
    /**
     * Overwritten from preferences on every bind, so the empty start value is never used for a
     * label.
     */
    private String countryCode = "";

    public interface OnSelected {
        void onAdapterItemSelected(InstallmentTermModel model, int position);
    }

    /**
     * The list is kept by reference, so changes the owner makes to it appear after a notify call.
     */
    public InstallmentAdapter(ArrayList<InstallmentTermModel> installmentList, OnSelected callBack) {
        this.installmentList = installmentList;
        this.callBack = callBack;
    }

    @Override
    public
    @NonNull
    InstallmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflating with attachToRoot false lets RecyclerView attach the row itself while still
        // applying the parent's layout params.
        return new InstallmentViewHolder(inflater.inflate(R.layout.row_item_installment, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final InstallmentViewHolder holder, final int position) {
        String perMonth = holder.titleText.getContext().getString(R.string.txt_per_month);
        String processingFee = holder.titleText.getContext().getString(R.string.txt_processing_fee);
        // Binding proceeds only when both the list and the model at this position are non-null.
        if (installmentList != null && installmentList.get(position) != null) {
            // A positive installment count puts the month count in amountText and the per-payment
            // amount in titleText. A count of zero or less is the pay-in-full option, which swaps
            // the two fields. For example, 6 installments of 250 in store s001 gives "6 Months"
            // and "250 AED " followed by the per-month label.
            if(installmentList.get(position).getNumberOfInstallment()>0){
                holder.amountText.setText(installmentList.get(position).getNumberOfInstallment() + " Months");
                countryCode = PreferencesServices.getInstance().getCountryStoreCode();
                // Store codes map to currency labels in pairs: s001/s002 give AED, s005/s006 give
                // QAR and s003/s004 give OMR. The per-month test inside repeats the outer check,
                // so in this branch it always adds the label.
                if (countryCode.equals("s001") || countryCode.equals("s002")) {
                    holder.titleText.setText(installmentList.get(position).getInstallmentAmount() +" AED "+((installmentList.get(position).getNumberOfInstallment()>0)?perMonth:""));
                }
                else if(countryCode.equals("s005") || countryCode.equals("s006")){
                    holder.titleText.setText(installmentList.get(position).getInstallmentAmount() +" QAR "+((installmentList.get(position).getNumberOfInstallment()>0)?perMonth:""));
                }
                else if(countryCode.equals("s003") || countryCode.equals("s004")){
                    holder.titleText.setText(installmentList.get(position).getInstallmentAmount() +" OMR "+((installmentList.get(position).getNumberOfInstallment()>0)?perMonth:""));
                }
            }else{
                holder.titleText.setText("Pay full amount");
                countryCode = PreferencesServices.getInstance().getCountryStoreCode();
                // Here the installment count is not positive, so the per-month suffix is always
                // empty; for example, 1500 gives "1500 AED ".
                if (countryCode.equals("s001") || countryCode.equals("s002")) {
                    holder.amountText.setText(installmentList.get(position).getInstallmentAmount() +" AED "+((installmentList.get(position).getNumberOfInstallment()>0)?perMonth:""));
                }
                else if(countryCode.equals("s005") || countryCode.equals("s006")){
                    holder.amountText.setText(installmentList.get(position).getInstallmentAmount() +" QAR "+((installmentList.get(position).getNumberOfInstallment()>0)?perMonth:""));
                }
                else if(countryCode.equals("s003") || countryCode.equals("s004")){
                    holder.amountText.setText(installmentList.get(position).getInstallmentAmount() +" OMR "+((installmentList.get(position).getNumberOfInstallment()>0)?perMonth:""));
                }
            }

            // A null or empty logo URL skips the Glide load and clears the recycled row's logo.
            if (installmentList.get(position).getSmartPayLogo()!=null && ! installmentList.get(position).getSmartPayLogo().isEmpty()) {
                Glide.with(holder.smartPayImage.getContext()).load(installmentList.get(position).getSmartPayLogo()).into(holder.smartPayImage);
            } else {
                Glide.clear(holder.smartPayImage);
            }

            // The fee is shown only when it is non-empty and not the literal "0". For example,
            // "15" gives "[" + fee label + " : 15]"; any other row clears it.
            if (installmentList.get(position).getFeeDisplayValue()!=null && !installmentList.get(position).getFeeDisplayValue().isEmpty() && !installmentList.get(position).getFeeDisplayValue().equals("0")) {
                holder.processingFeeText.setText("["+processingFee+" : " + installmentList.get(position).getFeeDisplayValue()+"]");
            } else {
                holder.processingFeeText.setText("");
            }
            // The end spacer appears only under the last row and is hidden on every other row, so
            // a recycled holder does not carry it over.
            holder.endView.setVisibility(position == installmentList.size() - 1 ? View.VISIBLE : View.GONE);
            // An isSelected value of 1 picks the selected card background; any other value gets
            // the plain one.
            holder.installmentLayout.setBackground(installmentList.get(position).getIsSelected() == 1 ? holder.installmentLayout.getContext().getResources().getDrawable(R.drawable.bg_card_input_box_selected) : holder.installmentLayout.getContext().getResources().getDrawable(R.drawable.bg_card_input_box));
            // A new listener is set on every bind and replaces the one left from the holder's
            // previous row.
            holder.installmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        callBack.onAdapterItemSelected(installmentList.get(position), position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The row count is the list size, and null entries are counted too.
        return installmentList.size();
    }

    /**
     * Caches the row's view lookups so that binding does not search the layout again.
     */
    class InstallmentViewHolder extends RecyclerView.ViewHolder {
        private View endView;
        private TextView amountText, titleText,processingFeeText;
        private ConstraintLayout installmentLayout;
        private ImageView smartPayImage;

        public InstallmentViewHolder(View itemView) {
            super(itemView);
            endView = itemView.findViewById(R.id.view_end);
            amountText = itemView.findViewById(R.id.txt_amount);
            titleText = itemView.findViewById(R.id.txt_title);
            processingFeeText = itemView.findViewById(R.id.txt_processing_fee);
            installmentLayout = itemView.findViewById(R.id.lyt_item);
            smartPayImage = itemView.findViewById(R.id.img_smart_pay);
        }
    }
}
