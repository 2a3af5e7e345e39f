/*
 * Shows the charm_guide layout as one screen; tapping its close image calls onBackPressed, and the
 * screen has no other behaviour.
 */
package com.miribex.station.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.miribex.station.R;

public class CharmGuideActivity extends BaseActivity {
    private ImageView closeImageView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charm_guide);
        closeImageView = (ImageView) findViewById(R.id.im_close);
        closeImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
