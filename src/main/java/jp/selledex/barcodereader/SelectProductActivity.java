package jp.selledex.barcodereader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a scanned product code and the places to look it up; choosing one opens that place's
 * page for the code.
 */
public class SelectProductActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_product);
        final String barcodeValue = getIntent().getStringExtra("BARCODE_VALUE");
        ((TextView) findViewById(R.id.barcode_value)).setText(barcodeValue);
        // Each URL pattern stands at the index of its place's name in the list.
        final String[] urls = getResources().getStringArray(R.array.product_site_urls);
        ((ListView) findViewById(R.id.product_sites)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(urls[position], barcodeValue))));
            }
        });
    }
}
