/*
 * Opens the store listing named by the Market239890_sublink string resource in the store the build
 * targets. runIntent asks MarketLinks whether that is Amazon or Samsung and otherwise uses Google
 * Play. Amazon and Google each pass openLink an app-scheme URI and a web URL, while Samsung passes
 * one resolved URL twice.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.content.Context;
import android.widget.Toast;

public class Market239890 {
    private void openAmazonLink(Context c, String sublink) {
        String marketId = MarketLinks.extractId(sublink);

        // If no id can be extracted, a short toast is shown instead of opening anything.
        if (marketId.length() > 0) {
            MarketLinks.openLink(c, "amzn://apps/" + marketId, "http://www.amazon.com/gp/mas/dl/" + marketId);
        } else {
            Toast.makeText(c, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private void openSamsungLink(Context c, String sublink) {
        String url = MarketLinks.resolveLink(c, sublink);

        // A null or empty resolved URL silently does nothing, with no toast.
        if (url != null && !url.equals("")) {
            MarketLinks.openLink(c, url, url);
        }
    }

    private void openGoogleLink(Context c, String sublink) {
        MarketLinks.openLink(c, "market://" + sublink, generatePlayLink(sublink));
    }

    private String generatePlayLink(String input) {
        String protocol = "http://play.google.com/store/";

        if (input.startsWith("details?") || input.startsWith("developer?")) {
            protocol = protocol + "apps/";
        } else if (input.startsWith("dev?")) {
            protocol = "https://play.google.com/store/apps/";
        }

        return protocol + input;
    }

    public void runIntent(Context c) {
        String sublink = c.getApplicationContext().getResources().getString(R.string.Market239890_sublink);

        if (MarketLinks.isAmazon()) {
            openAmazonLink(c, sublink);
        } else if (MarketLinks.isSamsung()) {
            openSamsungLink(c, sublink);
        } else {
            openGoogleLink(c, sublink);
        }
    }
}
