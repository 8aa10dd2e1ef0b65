package com.beldavio.sound.activity;

// Skeleton: being written.
public class GlossaryActivity extends BaseActivity {
}
