package com.evnolin.android.logger;

parcelable Data;
