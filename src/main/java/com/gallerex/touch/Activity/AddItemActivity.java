/*
 * Hosts the form for creating a new item. It picks one of five add-item fragments from the Type
 * intent extra and sets a matching title. onCreate binds the toolbar views into static Helper
 * fields, sets the title, builds the fragment and hooks up the back icon. On a fresh start only,
 * it also puts the form into the frame. Both the back icon and the system back key open a
 * confirmation dialog before leaving for MainActivity.
 */
package com.gallerex.touch.Activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.gallerex.touch.Fragment.Add_Cinema_Item_Fragment;
import com.gallerex.touch.Fragment.Add_Concert_Item_Fragment;
import com.gallerex.touch.Fragment.Add_Conference_Item_Fragment;
import com.gallerex.touch.Fragment.Add_Restaurant_Item_Fragment;
import com.gallerex.touch.Fragment.Add_Trip_Item_Fragment;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Technical.Helper;

public class AddItemActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item);
        // Must run before initialize and manageListeners, which use the Helper fields it fills.
        // The fields are static, so each new instance overwrites the views a previous one stored.
        findViews();
        // The intent must carry a Type string. Without extras, getExtras() returns null and this
        // call throws. Without the key, type is null and the equals calls below throw a
        // NullPointerException.
        String type = getIntent().getExtras().getString("Type");
        initialize(type);
        Fragment addFragment;
        // Only the four exact, case-sensitive names select a specific form. Any other value, such
        // as "trip" or "Hotel", falls through to the trip form.
        if (type.equals("Restaurant"))
            addFragment=new Add_Restaurant_Item_Fragment();
        else if (type.equals("Cinema"))
            addFragment=new Add_Cinema_Item_Fragment();
        else if (type.equals("Concert"))
            addFragment=new Add_Concert_Item_Fragment();
        else if (type.equals("Conference"))
            addFragment=new Add_Conference_Item_Fragment();
        else
            addFragment=new Add_Trip_Item_Fragment();
        manageListeners();
        // A recreated activity keeps the form that the system restored, with what was typed in it.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(R.id.add_item_frame,addFragment)
                    .commit();
    }
    private void findViews()
    {
        Helper.add_item_save_icon= findViewById(R.id.add_trip_item_save_text);
        Helper.add_item_back_icon= findViewById(R.id.add_trip_item_back_icon);
        Helper.addItemCenterText= findViewById(R.id.add_item_center_text);
    }
    private void manageListeners()
    {
        Helper.add_item_back_icon.setOnClickListener(v -> onBackPressed());
    }
    private void initialize(String type)
    {
        // Same mapping as in onCreate, so an unknown type is titled as a trip post, matching the
        // trip form chosen there.
        if (type.equals("Restaurant"))
            Helper.addItemCenterText.setText("Restaurant Post");
        else if (type.equals("Cinema"))
            Helper.addItemCenterText.setText("Cinema Post");
        else if (type.equals("Concert"))
            Helper.addItemCenterText.setText("Concert Post");
        else if (type.equals("Conference"))
            Helper.addItemCenterText.setText("Conference Post");
        else
            Helper.addItemCenterText.setText("Trip Post");
        // The light status bar flag exists from API 23 on; older devices keep the default status
        // bar.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
    @Override
    public void onBackPressed() {
        // Back always asks first. Discard opens MainActivity and finishes this activity.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Alert")
                .setMessage("Are you sure want to back to Home without save ?")
                .setNegativeButton("Cancel", (dialogInterface, which) -> dialogInterface.dismiss())
                .setPositiveButton("Discard", (dialogInterface, which) -> {
                    startActivity(new Intent(this,MainActivity.class));
                    dialogInterface.dismiss();
                    finish();
                })
                .setCancelable(true)
                .create();
        // The layout direction is applied once the dialog window exists, so its text and buttons
        // follow the locale, for example right-to-left in Hebrew.
        dialog.setOnShowListener(dialogInterface -> dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE));
        dialog.show();
    }
}
