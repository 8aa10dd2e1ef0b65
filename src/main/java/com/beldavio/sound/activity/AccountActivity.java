package com.beldavio.sound.activity;

// Skeleton: being written.
public class AccountActivity extends BaseActivity {
}
