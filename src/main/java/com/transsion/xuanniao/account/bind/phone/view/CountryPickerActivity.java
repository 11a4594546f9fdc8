/*
 * Country list screen started for a result. It builds its rows from CountryData.COUNTRIES and
 * returns the dialling code of the tapped row with RESULT_OK.
 */
package com.transsion.xuanniao.account.bind.phone.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.model.data.CountryData;

/**
 * Lists the countries; a tap returns the dialling code under "key_cc".
 */
public class CountryPickerActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.xn_select_country);
        String[] items = new String[CountryData.COUNTRIES.length];
        for (int i = 0; i < items.length; i++) {
            // Each row shows column 1, then " +" and column 2, keeping the array's order.
            items[i] = CountryData.COUNTRIES[i][1] + " +" + CountryData.COUNTRIES[i][2];
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is the array index because rows were built in array order; the
                // code goes back without a plus sign. Leaving without a tap keeps the default
                // RESULT_CANCELED.
                setResult(RESULT_OK, new Intent().putExtra("key_cc", CountryData.COUNTRIES[position][2]));
                finish();
            }
        });
        setContentView(listView);
    }
}
