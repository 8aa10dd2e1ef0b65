package com.beldavio.sound.activity;

// Skeleton: being written.
public class OrganizationDetailActivity extends BaseActivity {
}
