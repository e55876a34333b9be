package com.sydabex.common.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.sydabex.common.models.Countries.CountryObject;

import java.util.List;

/**
 * Countries in a list or spinner; each row layout is a TextView that shows the country.
 */
public class CountryListAdapter extends ArrayAdapter<CountryObject> {

    public CountryListAdapter(Context context, List<CountryObject> countries, int rowLayout) {
        super(context, rowLayout, countries);
        setDropDownViewResource(rowLayout);
    }
}
