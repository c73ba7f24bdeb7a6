package com.syleren.enginecarsound;

import android.content.Context;
import android.widget.Toast;

public class Market63049 {
	public void runIntent(Context context) {
		final String link = context.getApplicationContext().getResources()
				.getString(R.string.Market63049_sublink);
		if (MarketLinks.isAmazon()) {
			String apkId = MarketLinks.resolveAmazonId(link);

			// An empty resolved id shows a short toast and opens nothing, and the return below
			// keeps the Play branch from running.
			if (apkId.length() > 0) {
				MarketLinks.openLink(context, "amzn://apps/" + apkId,
						"http://www.amazon.com/gp/mas/dl/" + apkId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link,
						Toast.LENGTH_SHORT).show();
			}
			return;
		}

		// handle alternative stores
		if (MarketLinks.isAlternateStore()) {
			String url = MarketLinks.resolveAlternateId(context, link);
			if (url != null && !url.equals("")) {
				MarketLinks.openLink(context, url, url);
			}
		} else {

			final String primaryUrl = "market://" + link;
			final String fallbackUrl = link.startsWith("details?")
					|| link.startsWith("developer?") ? "http://play.google.com/store/apps/"
					+ link
					: "http://play.google.com/store/" + link;

			MarketLinks.openLink(context, primaryUrl, fallbackUrl);
		}
	}
}
