/*
 * Shows one image fitted to the view, taken from the starting intent's extras. A local file in
 * "localpath" takes precedence over a remote "url", and with neither the screen closes at once.
 */
package com.app.nearby;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

public class ActivityViewImage extends AppCompatActivity {

    ImageView iv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        iv = findViewById(R.id.iv);

        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("url");
        String localPath = bundle.getString("localpath");
        if (StringUtil.isNullOrEmpty(url) && StringUtil.isNullOrEmpty(localPath)) {
            finish();
        }
        else if (!StringUtil.isNullOrEmpty(localPath)) {
            // Both branches skip Glide's memory cache, so each opening loads the image again from
            // the file or the network.
            Glide.with(this)
                    .load(new File(localPath))
                    .skipMemoryCache(true)
                    .crossFade()
                    .fitCenter()
                    .into(iv);
        }
        else if (!StringUtil.isNullOrEmpty(url)) {
            Glide.with(this)
                    .load(url)
                    .crossFade()
                    .skipMemoryCache(true)
                    .fitCenter()
                    .into(iv);
        }
    }
}
