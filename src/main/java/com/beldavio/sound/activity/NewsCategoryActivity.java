package com.beldavio.sound.activity;

// Skeleton: being written.
public class NewsCategoryActivity extends BaseActivity {
}
