/*
 * Builds a ListView of screen titles in code, with no layout file, and adds one extra last row for
 * the store link. The position of a tapped row indexes SCREENS to pick the activity to start,
 * while the last row runs Market239890 instead.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists each screen by its title and the store link; a tap opens it.
 */
public class MainActivity extends Activity {
    /**
     * SCREENS and TITLES are parallel: entry i of each must describe the same screen, and both
     * must keep the same length, because titles are read by TITLES.length and taps are checked
     * against SCREENS.length.
     */
    private static final Class<?>[] SCREENS = {Audio294068.class, Audio294069.class, Audio294070.class, Audio294071.class, Audio294072.class, Audio294073.class, Audio294074.class, Audio294075.class, Audio294076.class, Audio295612.class, Audio295615.class, Audio296454.class, Audio296475.class, Audio296476.class, Audio296477.class, Audio296478.class, Audio297244.class, Audio299889.class, Audio307843.class};
    private static final int[] TITLES = {R.string.Audio294068_activity_title, R.string.Audio294069_activity_title, R.string.Audio294070_activity_title, R.string.Audio294071_activity_title, R.string.Audio294072_activity_title, R.string.Audio294073_activity_title, R.string.Audio294074_activity_title, R.string.Audio294075_activity_title, R.string.Audio294076_activity_title, R.string.Audio295612_activity_title, R.string.Audio295615_activity_title, R.string.Audio296454_activity_title, R.string.Audio296475_activity_title, R.string.Audio296476_activity_title, R.string.Audio296477_activity_title, R.string.Audio296478_activity_title, R.string.Audio297244_activity_title, R.string.Audio299889_activity_title, R.string.Audio307843_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] items = new String[TITLES.length + 1];
        for (int i = 0; i < TITLES.length; i++) {
            items[i] = getString(TITLES[i]);
        }
        // Appended after the screens, so its position equals TITLES.length, which the click
        // handler sends to the else branch as long as the two arrays match in length.
        items[TITLES.length] = getString(R.string.Market239890_activity_title);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position < SCREENS.length) {
                startActivity(new Intent(this, SCREENS[position]));
            } else {
                new Market239890().runIntent(this);
            }
        });
        setContentView(list);
    }
}
