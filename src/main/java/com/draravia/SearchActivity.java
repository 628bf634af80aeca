/*
 * Searches the local product table by partial name and returns the chosen product's code to the
 * activity that started this one. Results show name and price, or name only, depending on the
 * "show_price" preference. Tapping a row sends its productCode back as "prdCode" with RESULT_OK
 * and closes the screen.
 */
package com.draravia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import dao.productRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
    }

    /**
     * The typed text is wrapped in % wildcards, so it matches anywhere in the name, and an empty
     * field matches every product whose name is not null.
     */
    public void searchProduct(View view) {
        String prdName = ((EditText) findViewById(R.id.nameProdSearch)).getText().toString();

        productRepository prodRepo = new productRepository(SearchActivity.this);

        final JSONArray products = prodRepo.select(
                "name LIKE ?",
                new String[]{"%" + prdName + "%"},
                null, null, "name", null);

        ListView listProd = findViewById(R.id.listProdSearch);

        SharedPreferences prefs = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        // Only the exact value "Sim" shows prices; a missing preference reads as "" and shows
        // names only.
        String showPrice = prefs.getString("show_price", "");

        // Exibir produtos com preços ou sem preços, de acordo com a configuração.
        if (showPrice.equals("Sim")) {
            String[] from = new String[]{"name", "price"};
            // simple_list_item_2 puts the name in text1 and the price in text2.
            int[] to = new int[]{android.R.id.text1, android.R.id.text2};

            List<Map<String, String>> data = new ArrayList<>();
            for (int i = 0; i < products.length(); i++) {
                try {
                    JSONObject obj = (JSONObject) products.get(i);

                    Map<String, String> datum = new HashMap<>(2);
                    datum.put("name", obj.getString("name"));
                    datum.put("price", obj.getString("price"));

                    data.add(datum);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            SimpleAdapter adapter = new SimpleAdapter(SearchActivity.this, data,
                    android.R.layout.simple_list_item_2,
                    from,
                    to);

            listProd.setAdapter(adapter);
        } else {
            ArrayList<String> prodNames = new ArrayList<>();

            for (int i = 0; i < products.length(); i++) {
                try {
                    prodNames.add(((JSONObject) products.get(i)).getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, prodNames);

            listProd.setAdapter(arrayAdapter);
        }

        listProd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                                    int position, long id) {
                try {
                    // The tapped position is looked up in products; if productCode is missing, the
                    // error is only logged and the screen stays open.
                    JSONObject product = (JSONObject) products.get(position);
                    sendResultToCardActivity(product.getString("productCode"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * The code is returned through setResult before finish, so the caller receives it in its
     * activity-result callback.
     */
    private void sendResultToCardActivity(String prdCode) {
        Intent result = new Intent();
        result.putExtra("prdCode", prdCode);
        setResult(RESULT_OK, result);
        finish();
    }

}
