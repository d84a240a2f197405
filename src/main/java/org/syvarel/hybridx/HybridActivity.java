package org.syvarel.hybridx;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON
public class HybridActivity extends AppCompatActivity {
}
