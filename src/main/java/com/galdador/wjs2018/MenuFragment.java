package com.galdador.wjs2018;

/**
 * The side-menu fragment type that RaceEventHolderFragment and RaceDrawerActivity hold a field of.
 */
public class MenuFragment extends AFragment {

}
