/*
 * Title bar that sets its title text.
 */
package com.callavel.playerlibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavel.playerlibrary.R;

/**播放器标题栏：返回按钮与视频标题*/
public class PlayerTitleBar extends LinearLayout {

    public PlayerTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks tv_title up on each call; the constructor inflates nothing, so that child must come
     * from the layout that declares this bar.
     */
    public void setTitle(String title) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }
}
