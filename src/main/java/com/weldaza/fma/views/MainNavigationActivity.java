package com.weldaza.fma.views;

// Where a finished checkout lands; the app's main screens are not part of this project
public class MainNavigationActivity extends FMAActionBarActivity {
}
