/*
 * Result listener bound to one owner and item: it hands Shoutcast results to
 * Audio294072.access$3100 and keeps the file name on error codes -1 and -3.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio294072$16 implements Callbacks.ResultListener {
    final Audio294072 owner;
    final AudioItem item;

    Audio294072$16(Audio294072 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        Audio294072.access$3100(owner, item, result);
    }

    @Override
    public final void onFileName(String fileName, int errorCode) {
        // Any other error code is ignored.
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastBadHtml = fileName;
                return;
            default:
        }
    }
}
