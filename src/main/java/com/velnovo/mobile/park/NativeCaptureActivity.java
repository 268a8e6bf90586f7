package com.velnovo.mobile.park;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written
public class NativeCaptureActivity extends AppCompatActivity {
}
