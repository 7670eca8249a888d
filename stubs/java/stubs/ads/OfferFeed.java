package stubs.ads;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the recommended-apps ad feeds (LeadBolt, TapJoy, BlueStacks): their offers come from
 * a data file, stubs/java/stubs/ads/offers.tsv or the file named by -Dstubs.offers, one offer a line
 * (provider, package, title, category, tab-separated), read anew on each call.
 */
public class OfferFeed {

	public static class Offer {
		public final String provider, packageName, title, category;

		Offer(String[] f) {
			provider = f[0];
			packageName = f[1];
			title = f[2];
			category = f[3];
		}
	}

	public static List<Offer> getOffers() {
		List<Offer> offers = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.offers", "stubs/java/stubs/ads/offers.tsv"))))
				if (!line.startsWith("#") && line.split("\t").length == 4)
					offers.add(new Offer(line.split("\t")));
		} catch (IOException e) {
			System.out.println("offers: " + e);
		}
		return offers;
	}
}
