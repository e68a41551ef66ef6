// Stand-in for Google Maps' MapFragment: an empty view holding one map stand-in.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
  private final GoogleMap map = new GoogleMap();

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    return new FrameLayout(inflater.getContext());
  }

  /**
   * Returns the map even before onCreateView, where the real one gives null.
   */
  public GoogleMap getMap() {
    return map;
  }
}
