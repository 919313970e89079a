/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class Audio294069$19 implements Runnable {
final Audio294069 owner;
Audio294069$19(
final Audio294069 audio294069) {
owner = audio294069;
}
@Override public final void run() {
owner.removeDialog(3);
Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
