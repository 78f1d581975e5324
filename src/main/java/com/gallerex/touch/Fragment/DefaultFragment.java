/*
 * Fragment that only inflates a fixed layout, with no state, listeners or data loading.
 */
package com.gallerex.touch.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallerex.touch.R;

public class DefaultFragment extends Fragment {
    /**
     * The framework re-creates the fragment through this public no-argument constructor, so it
     * must keep that signature.
     */
    public DefaultFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_default, container, false);
    }
}
