/*
 * Placeholder tab that inflates a layout and sets its label text to "Dummy Tab".
 */
package com.pelretec.evp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DummyTabFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Layout and view ids are looked up by name through MainActivity.ResourceNamed;
		// attachToRoot is false because the fragment manager attaches the returned view.
		View rootView = inflater.inflate(MainActivity.ResourceNamed("layout/fragment_main_dummy"), container, false);
        TextView dummyTextView = (TextView) rootView.findViewById(MainActivity.ResourceNamed("id/section_label"));
        dummyTextView.setText("Dummy Tab");
		return rootView;
	}

}
