package com.app.nearby;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one row's views so they can be looked up once and reused.
 */
public class HomeListMessageViewHolder {
    ImageView ivAvatar;
    TextView tvName;
    TextView tvDistance;
    TextView tvAge;
    /**
     * The user the row is bound to now.
     */
    String uniqueId;
}
