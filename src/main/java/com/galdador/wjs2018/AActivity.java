/*
 * Empty activity subclass of AppCompatActivity that adds no behaviour of its own.
 */
package com.galdador.wjs2018;

import androidx.appcompat.app.AppCompatActivity;

public class AActivity extends AppCompatActivity {

}
