/*
 * Shows a list of types as a popup-style activity and returns the chosen one to its caller.
 * onCreate reads the types from the starting intent as a JSON array string and fills the list
 * through TypeSelectListAdapter. A tap on a row sends that row's typeid and typename back with
 * RESULT_OK and closes. A touch that no view consumes closes the window without a result.
 */
package com.jalsaren.android.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalsaren.android.widget.list.TypeSelectListAdapter;
import com.jalsaren.banma.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TypeSelectPopupWindow extends BaseActivityWithDialog {

    String fid="";
    String tid="";
    String rid="0";
    String name="";

    JSONArray typeArray=new JSONArray();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getStringExtra returns null for a missing key, so each absent extra replaces its default
        // above with null, rid included.
        fid=this.getIntent().getStringExtra("fid");
        tid=this.getIntent().getStringExtra("tid");
        rid=this.getIntent().getStringExtra("rid");
        name=this.getIntent().getStringExtra("name");

        setContentView(R.layout.layout_popview_typeselect);
        try {
            // A missing or malformed extra is swallowed and the empty array stays, so the list
            // shows no rows.
            typeArray=new JSONArray(this.getIntent().getStringExtra("typeArray"));
        } catch (Exception e) {
        }

        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Taps inside the content are consumed here and only show a hint toast, so they never
        // reach onTouchEvent and do not close the window.
        findViewById(R.id.popcontent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
            }
        });
        listview = (ListView) findViewById(R.id.typeselectlistview);
        listadapter = new TypeSelectListAdapter(TypeSelectPopupWindow.this);
        listadapter.setJsonArray(typeArray);
        listview.setAdapter(listadapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                try {
                    // The position indexes typeArray directly, which relies on the adapter showing
                    // rows in array order. A row lacking typeid or typename throws JSONException,
                    // which is printed, and the window stays open.
                    JSONObject type = typeArray.getJSONObject(position);
                    String typeid = type.getString("typeid");
                    String typename = type.getString("typename");
                    Intent result = new Intent();
                    result.putExtra("typeid", typeid);
                    result.putExtra("typename",typename);
                    setResult(RESULT_OK, result);
                    finish();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
    TypeSelectListAdapter listadapter;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no view handled reach here, and finishing without setResult returns
        // RESULT_CANCELED.
        finish();
        return true;
    }

    ListView listview;
}
