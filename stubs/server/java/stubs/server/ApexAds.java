// Plain stand-in for the Apex ad server of apex-ad.com (an ad service is not rebuilt; see
// StubServer). It answers fc.php with a fixed ad per zone of the app's apex_zone_* strings (102
// prestitial, 103 interstitial, 104 preroll); for the banner zone, 101, it decides in turn for its
// own banner, a DART ad and the remnant (AdWhirl). It also serves the ad rules, and the ads'
// images, video and trackers.
package stubs.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class ApexAds {
    private static final String BASE = "http://apex-ad.com/www/";
    private static final AtomicInteger bannerRequests = new AtomicInteger();

    private static String tracker(String zone, String event, String... attributes) {
        return new Xml().open("Tracker", attributes.length > 0 ? attributes : new String[] {"event", event})
                .element("URL", BASE + "delivery/track.php?zone=" + zone + "&event=" + event)
                .close("Tracker").toString();
    }

    static StubServer.Answer answer(String path, Map<String, String> params) {
        switch (path) {
            case "/www/delivery/fc.php":
                String script = params.getOrDefault("script", "");
                if (script.equals("bannerTypeHtml:amastAd:amastAdRules")) {
                    return StubServer.Answer.xml("<Rules><Rule zone=\"preroll\">1</Rule>"
                            + "<Rule zone=\"interstitial\">2</Rule></Rules>");
                }
                return script.equals("bannerTypeHtml:amastAd:amastAd") ? StubServer.Answer.xml(ad(params.get("zoneid")))
                        : StubServer.Answer.notFound();
            case "/www/delivery/track.php":
                return new StubServer.Answer(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            case "/www/images/banner.png":
            case "/www/images/prestitial.png":
            case "/www/images/interstitial.png":
            case "/www/images/action.png":
                try {
                    return new StubServer.Answer(200, "image/png", Feed.placeholderPng(320, 50, path.length()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            case "/www/media/preroll.mp4":
                return new StubServer.Answer(200, "video/mp4",
                        "placeholder preroll video\n".getBytes(StandardCharsets.UTF_8));
            default:
                return StubServer.Answer.notFound();
        }
    }

    private static String ad(String zone) {
        String id = zone == null ? "" : zone;
        if (id.equals("101")) {
            switch (bannerRequests.getAndIncrement() % 3) {
                case 1:
                    return "<AMAST decision=\"DART\"><DART CreativeID=\"42\"/>" + tracker(id, "ad_loaded")
                            + tracker(id, "click") + "</AMAST>";
                case 2:
                    return "<AMAST decision=\"remnant\"/>";
                default:
                    break;
            }
        }
        switch (id) {
            case "101":
                return "<AMAST decision=\"Apex\"><Mediafile><URL>" + BASE + "images/banner.png</URL></Mediafile>"
                        + "<ClickThrough><URL>http://www.videoportal.example/</URL></ClickThrough>"
                        + tracker(id, "ad_loaded") + tracker(id, "click") + "</AMAST>";
            case "102":
                return "<AMAST decision=\"Apex\"><Mediafile><URL>" + BASE + "images/prestitial.png</URL></Mediafile>"
                        + tracker(id, "ad_loaded") + "</AMAST>";
            case "103":
                return "<AMAST decision=\"Apex\"><Mediafile assetType=\"banner\"><URL>" + BASE
                        + "images/interstitial.png</URL></Mediafile>"
                        + "<Mediafile assetType=\"action\" id=\"web\" width=\"120\" height=\"40\"><URL>" + BASE
                        + "images/action.png</URL></Mediafile>"
                        + "<Action><Title>Website</Title><ActionURL>http://www.videoportal.example/</ActionURL>"
                        + "<ResourceImgUp>web</ResourceImgUp></Action>"
                        + tracker(id, "ad_loaded") + tracker(id, "action", "event", "action", "actionN", "1") + "</AMAST>";
            case "104":
                StringBuilder ad = new StringBuilder("<AMAST decision=\"Apex\"><Ad id=\"7\"><AdTitle>Walkthrough Weekly</AdTitle>"
                        + "<Mediafile><URL>" + BASE + "media/preroll.mp4</URL></Mediafile>"
                        + "<Action><Id>1</Id><Title>web</Title><ActionURL>http://www.videoportal.example/</ActionURL></Action>");
                for (String event : new String[] {"ad_loaded", "start", "firstQuartile", "midpoint", "thirdQuartile",
                        "complete", "end"}) {
                    ad.append(tracker(id, event));
                }
                return ad.append(tracker(id, "action", "event", "action", "actionN", "1")).append("</Ad></AMAST>").toString();
            default:
                return "<AMAST decision=\"remnant\"/>";
        }
    }
}
