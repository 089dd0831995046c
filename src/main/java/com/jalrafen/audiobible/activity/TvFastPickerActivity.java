package com.jalrafen.audiobible.activity;

import android.os.Bundle;

/**
 * The fast picker with its TV layout. It takes "positionStart" and returns the picked
 * "positionStart" with RESULT_OK, as FastPickerActivity does.
 */
public class TvFastPickerActivity extends FastPickerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The TV flag must be set before FastPickerActivity.onCreate picks its layout.
		setIsTv();
		super.onCreate(savedInstanceState);
	}
}
