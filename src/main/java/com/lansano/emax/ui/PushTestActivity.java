/*
 * Provides a one-button screen that opens ProductViewActivity for a fixed product, with is_push
 * set to "true", and then closes itself. It also holds bannerClick, which routes a banner entry to
 * a product, content page or brand store screen according to the entry's type.
 */
package com.lansano.emax.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.lansano.emax.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PushTestActivity extends AppCompatActivity{

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_test);

        Button button=(Button)findViewById(R.id.button2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras are fixed: product 7667 with its sku, an empty type, and stock and
                // is_push as the string "true"; finish() then removes this screen, so pressing
                // back does not return here.
                Intent intent=new Intent(getApplicationContext(),ProductViewActivity.class);
                intent.putExtra("productid","7667");
                intent.putExtra("sku","100000311396");
                intent.putExtra("type", "");
                intent.putExtra("stock", "true");
                intent.putExtra("is_push","true");
                startActivity(intent);
                finish();
            }
        });


    }



    /**
     * Reads the map at position; its "type", compared ignoring case, picks the target screen, and
     * any other type starts nothing. For "product", the id holds the product id and the sku
     * separated by a comma, e.g. "7667,100000311396" gives pid 7667 and sku 100000311396. An id
     * without a comma throws ArrayIndexOutOfBoundsException at parts[1].
     */
    private void bannerClick(ArrayList<HashMap<String, String>> list, int position)
    {
        if(list.get(position).get("type").equalsIgnoreCase("product"))
        {
            String id = list.get(position).get("id");
            String[] parts = id.split(",");
            String pid = parts[0];
            String sku = parts[1];

            startActivity(new Intent(getApplicationContext(), ProductViewActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("productid", pid)
                    .putExtra("sku", sku)
                    .putExtra("type" , ""));
        }
        else if(list.get(position).get("type").equalsIgnoreCase("link"))
        {
            // A link banner passes its id as pageId to ConditionOfUseActivity; a category banner
            // passes its id and name to BrandStoreActivity.
            startActivity(new Intent(getApplicationContext(), ConditionOfUseActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("pageId", list.get(position).get("id")));
        }
        else if(list.get(position).get("type").equalsIgnoreCase("category"))
        {
            startActivity(new Intent(getApplicationContext(), BrandStoreActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("id", list.get(position).get("id"))
                    .putExtra("name", list.get(position).get("name")));
        }
    }

}
