/*
 * Hosts the form for editing an existing item. The intent supplies the item ID and a type, which
 * picks one of five edit-item fragments that receives the ID as its argument. Both the toolbar
 * back icon and the back key open the same non-cancelable dialog before leaving for MainActivity.
 */
package com.gallerex.touch.Activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.gallerex.touch.Fragment.Edit_Cinema_Item_Fragment;
import com.gallerex.touch.Fragment.Edit_Concert_Item_Fragment;
import com.gallerex.touch.Fragment.Edit_Conference_Item_Fragment;
import com.gallerex.touch.Fragment.Edit_Restaurant_Item_Fragment;
import com.gallerex.touch.Fragment.Edit_Trip_Item_Fragment;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Technical.Helper;

public class EditItemActivity extends AppCompatActivity {
    /**
     * Static, so every instance sees the values from the latest intent. initialize overwrites both
     * before onCreate reads type.
     */
    private static int id;
    private static String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item);
        findViews();
        initialize();
        Fragment editfragment;
        // As on the add screen, an unknown type falls through to the trip editor.
        if (type.equals("Restaurant"))
            editfragment=new Edit_Restaurant_Item_Fragment();
        else if (type.equals("Cinema"))
            editfragment=new Edit_Cinema_Item_Fragment();
        else if (type.equals("Concert"))
            editfragment=new Edit_Concert_Item_Fragment();
        else if (type.equals("Conference"))
            editfragment=new Edit_Conference_Item_Fragment();
        else
            editfragment=new Edit_Trip_Item_Fragment();

        Bundle bundle=new Bundle();
        bundle.putInt("ID",id);
        editfragment.setArguments(bundle);
        manageListeners();
        // Unlike the add screen, this commit runs on every onCreate, including when the system
        // recreates the activity. The replace goes on the back stack, but the back key never pops
        // it, since onBackPressed shows the dialog without calling super.
        getFragmentManager().beginTransaction()
                .replace(R.id.edit_item_frame,editfragment)
                .addToBackStack(null)
                .commit();
    }
    private void findViews()
    {
        Helper.edit_item_save_icon= findViewById(R.id.edit_trip_item_save_text);
        Helper.edit_item_back_icon= findViewById(R.id.edit_trip_item_back_icon);
    }
    private void manageListeners()
    {
        // Cancel is the positive button and Discard the negative one. With setCancelable(false),
        // touching outside the dialog or pressing back cannot close it, so one of the two must be
        // chosen.
        Helper.edit_item_back_icon.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Alert")
                .setMessage("Are you sure want to exit without save ?")
                .setPositiveButton("Cancel", (dialog,which)-> dialog.dismiss())
                .setNegativeButton("Discard", (dialog,which)-> {
                    startActivity(new Intent(this,MainActivity.class));
                    finish();
                }).setCancelable(false).create().show());
    }
    private void initialize()
    {
        Bundle bundle =getIntent().getExtras();
        // A missing ID becomes -1 and is passed on to the fragment unchanged.
        id=bundle.getInt("ID",-1);
        // Reads the lower-case "type" key. A missing key leaves type null, and the equals chain in
        // onCreate then throws.
        type = getIntent().getExtras().getString("type");
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void onBackPressed() {
        // Builds the same dialog as the back icon's listener; keep the two in step when changing
        // either.
        new AlertDialog.Builder(this)
                .setTitle("Alert")
                .setMessage("Are you sure want to exit without save ?")
                .setPositiveButton("Cancel", (dialog, which)-> dialog.dismiss())
                .setNegativeButton("Discard", (dialog, which)-> {
                    startActivity(new Intent(this,MainActivity.class));
                    finish();
                })
                .setCancelable(false)
                .create()
                .show();
    }
}
