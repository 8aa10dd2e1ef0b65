package com.beldavio.sound.activity;

// Skeleton: being written.
public class GearsActivity extends BaseActivity {
}
