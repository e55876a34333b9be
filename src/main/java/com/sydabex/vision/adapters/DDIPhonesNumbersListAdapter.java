/*
 * Shows a list of dial-in phone numbers, one row per number, sorted once at construction. Each row
 * shows a toll or toll-free label, the number as given, an optional comment, and a call button
 * that dials the number with its non-digits removed. The call button is shrunk and hidden when the
 * telephony controller reports that calls are unavailable or the SIM is not ready. A null list
 * leaves the adapter empty and without an inflater, so getCount returns 0 and getView is never
 * asked for a row.
 */
package com.sydabex.vision.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumberComparator;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.components.AnimateImageButton;
import com.sydabex.vision.controllers.VisionDialController;
import com.sydabex.vision.controllers.VisionTelephonyController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DDIPhonesNumbersListAdapter extends BaseAdapter {

    private static final String TAG = "DDIPhonesNumbersListAdapter";
    private List<DDIPhoneNumber> numbers;
    private LayoutInflater inflater;
    private final int idRes;
    private final Context mContext;

    /**
     * c is adopted, not copied: Collections.sort reorders the caller's own list, and the empty
     * ArrayList created just before it is replaced at once.
     */
    public DDIPhonesNumbersListAdapter(Context context, List<DDIPhoneNumber> c,
                                       int idRes) {
        this.idRes = idRes;
        mContext = context;
        if (c != null) {
            numbers = new ArrayList<>();
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            numbers = c;
            Collections.sort(numbers, DDIPhoneNumberComparator.COMPARATOR);
        }
    }

    @Override
    public int getCount() {
        if (numbers == null)
            return 0;

        return numbers.size();
    }

    @Override
    public DDIPhoneNumber getItem(int position) {
        if (numbers == null)
            return null;

        return numbers.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        try {
            View view;
            // Recycled rows are reused as they are, so each field a row shows is set again below
            // for the new item.
            if (convertView == null) {
                view = inflater.inflate(idRes, null);
            } else {
                view = convertView;
            }

            DDIPhoneNumber item = getItem(position);
            TextView typeNumber = (TextView) view
                    .findViewById(R.id.ddi_phone_number_item_type);
            // Only "GEO" and "FRE" set a label text. Any other type clears the label.
            switch (item.getType()) {
                case "GEO":
                    typeNumber.setText(R.string.vision_toll);
                    break;
                case "FRE":
                    typeNumber.setText(R.string.vision_toll_free);
                    break;
                default:
                    typeNumber.setText("");
                    break;
            }

            TextView phoneNumber = (TextView) view.findViewById(R.id.ddi_phone_number_item_number);
            TextView comment = (TextView) view.findViewById(R.id.ddi_phone_number_item_comment);

            if (item.getComment() != null && item.getComment().length() > 0) {
                comment.setText(item.getComment());
                comment.setVisibility(View.VISIBLE);
            } else {
                comment.setVisibility(View.GONE);
            }

            String number = item.getPhoneNumber();
            phoneNumber.setText(number);
            // Keeps only the digits for dialing, while the text shown above keeps the original
            // form; for example "+33 (1) 23-45" becomes "3312345".
            number = number.replaceAll("[^0-9]+", "");
            Log.d(TAG, "Raw phone number:" + item.getPhoneNumber());
            Log.d(TAG, "Clean phone number:" + number);

            AnimateImageButton callDdiPhone = (AnimateImageButton) view.findViewById(R.id.ddi_phone_number_item_button);
            final String numberToCall = number;
            callDdiPhone.setOnClickListener(v -> {
                VisionDialController.getInstance().callWithPinAndPairing(numberToCall);
            });

            // Width 1 plus INVISIBLE keeps the button in the layout while it takes almost no room.
            if (!VisionTelephonyController.getInstance().callAvailable(mContext) || !VisionTelephonyController.getInstance().isSimReady(mContext)) {
                ViewGroup.LayoutParams params = callDdiPhone.getLayoutParams();
                params.width = 1;
                callDdiPhone.setLayoutParams(params);
                callDdiPhone.setVisibility(View.INVISIBLE);
            }

            return view;
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
            throw new RuntimeException(ex);
        }
    }
}
