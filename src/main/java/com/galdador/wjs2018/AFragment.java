/*
 * Empty fragment subclass that adds no behaviour to the library Fragment class.
 */
package com.galdador.wjs2018;

import androidx.fragment.app.Fragment;

public class AFragment extends Fragment {

}
