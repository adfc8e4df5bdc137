// Part of the content feed stand-in (see StubServer): answers the feed's API calls and media files,
// each computed from the request and from the data file it ships, stubs/server/data/feed.xml.
package stubs.server;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

class Feed {

    static final class Game {
        String id, name, description, platforms, genres, publisher, developer, esrb, boxArt, thumbnail;
        final List<Element> trailers = new ArrayList<Element>();
    }

    static final class Walkthrough {
        String id, title, description, submitter, maturity, published, thumbnail, media;
        int views, comments, rating, length;
        Game game;
    }

    private final Map<String, Game> games = new LinkedHashMap<String, Game>();
    private final List<Walkthrough> walkthroughs = new ArrayList<Walkthrough>();

    static Feed load() throws IOException {
        try (InputStream in = Feed.class.getResourceAsStream("/feed.xml")) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            Feed feed = new Feed();
            NodeList gameNodes = root.getElementsByTagName("game");
            for (int i = 0; i < gameNodes.getLength(); i++) {
                Element e = (Element) gameNodes.item(i);
                Game g = new Game();
                g.id = e.getAttribute("id");
                g.name = e.getAttribute("name");
                g.platforms = e.getAttribute("platforms");
                g.genres = e.getAttribute("genres");
                g.publisher = e.getAttribute("publisher");
                g.developer = e.getAttribute("developer");
                g.esrb = e.getAttribute("esrb");
                g.boxArt = e.getAttribute("boxart");
                g.thumbnail = e.getAttribute("thumbnail");
                g.description = text(e, "description");
                NodeList trailers = e.getElementsByTagName("trailer");
                for (int t = 0; t < trailers.getLength(); t++) {
                    g.trailers.add((Element) trailers.item(t));
                }
                feed.games.put(g.id, g);
            }
            NodeList walkNodes = root.getElementsByTagName("walkthrough");
            for (int i = 0; i < walkNodes.getLength(); i++) {
                Element e = (Element) walkNodes.item(i);
                Walkthrough w = new Walkthrough();
                w.id = e.getAttribute("id");
                w.game = feed.games.get(e.getAttribute("game"));
                w.title = e.getAttribute("title");
                w.submitter = e.getAttribute("submitter");
                w.views = Integer.parseInt(e.getAttribute("views"));
                w.comments = Integer.parseInt(e.getAttribute("comments"));
                w.rating = Integer.parseInt(e.getAttribute("rating"));
                w.length = Integer.parseInt(e.getAttribute("length"));
                w.maturity = e.getAttribute("maturity");
                w.published = e.getAttribute("published");
                w.thumbnail = e.getAttribute("thumbnail");
                w.media = e.getAttribute("media");
                w.description = text(e, "description");
                feed.walkthroughs.add(w);
            }
            return feed;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad feed data", e);
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    StubServer.Answer answer(String path, Map<String, String> params) {
        String call = path.toLowerCase(Locale.US);
        switch (call) {
            case "/apigamefront/getgamenames":
                return StubServer.Answer.xml(gameNames());
            case "/apigamefront/getvideos":
                return videos(params);
            case "/apigamefront/gamesearch":
                return StubServer.Answer.xml(search(params.getOrDefault("gametitle", "")));
            case "/apigamefront/getgameattributetypesbyname/gameplatform":
                return StubServer.Answer.xml(attributeValues(g -> g.platforms));
            case "/apigamefront/getgameattributetypesbyname/gamepublisher":
                return StubServer.Answer.xml(attributeValues(g -> g.publisher));
            case "/apigamefront/getgameattributetypesbyname/gamegenre":
                return StubServer.Answer.xml(attributeValues(g -> g.genres));
            default:
                return StubServer.Answer.notFound();
        }
    }

    /** All games, the most watched (by the views of their walkthroughs) first, with their trailers. */
    private String gameNames() {
        Map<Game, Integer> views = new LinkedHashMap<Game, Integer>();
        for (Game g : games.values()) {
            views.put(g, 0);
        }
        for (Walkthrough w : walkthroughs) {
            views.merge(w.game, w.views, Integer::sum);
        }
        List<Game> popular = new ArrayList<Game>(games.values());
        popular.sort(Comparator.comparing((Game g) -> views.get(g)).reversed());

        Xml xml = new Xml().open("ContentCollection", "PageCount", "1", "TotalCount", Integer.toString(popular.size()));
        for (Game g : popular) {
            xml.open("Content").element("GameID", g.id).element("GameName", g.name)
                    .element("GameDescription", g.description).element("GameThumbURL", g.thumbnail);
            gameDetails(xml, g);
            xml.open("ApiGameTrailerVideos", "Count", Integer.toString(g.trailers.size()));
            for (Element t : g.trailers) {
                xml.open("Content").element("ContentID", t.getAttribute("id"))
                        .element("ContentTitle", t.getAttribute("title"))
                        .element("ContentDescription", g.name)
                        .element("Thumbnail", t.getAttribute("thumbnail"))
                        .element("Submitter", t.getAttribute("submitter"))
                        .element("ViewCount", t.getAttribute("views")).close("Content");
            }
            xml.close("ApiGameTrailerVideos").close("Content");
        }
        return xml.close("ContentCollection").toString();
    }

    private static void gameDetails(Xml xml, Game g) {
        xml.element("GameBoxArtURL", g.boxArt).element("GameESRB", g.esrb).element("GamePlatforms", g.platforms)
                .element("GameDeveloper", g.developer).element("GameGenres", g.genres)
                .element("GamePublisher", g.publisher);
    }

    /**
     * Walkthroughs, the latest first, of one game (gameId), platform, genre or publisher, or of all
     * games, one page of them.
     */
    private StubServer.Answer videos(Map<String, String> params) {
        Predicate<Walkthrough> filter = w -> "walkthroughs".equalsIgnoreCase(params.get("uploadtype"));
        if (params.containsKey("gameid")) {
            String id = params.get("gameid");
            filter = filter.and(w -> w.game.id.equals(id));
        } else if (params.containsKey("platform")) {
            filter = filter.and(w -> listContains(w.game.platforms, params.get("platform")));
        } else if (params.containsKey("genre")) {
            filter = filter.and(w -> listContains(w.game.genres, params.get("genre")));
        } else if (params.containsKey("publisher")) {
            filter = filter.and(w -> w.game.publisher.equalsIgnoreCase(params.get("publisher")));
        }
        int page, pageSize;
        try {
            page = Integer.parseInt(params.getOrDefault("pagenumber", "1"));
            pageSize = Integer.parseInt(params.getOrDefault("pagesize", "10"));
        } catch (NumberFormatException e) {
            page = pageSize = 0;
        }
        if (page < 1 || pageSize < 1) {
            return new StubServer.Answer(400, "text/plain", "bad page".getBytes(StandardCharsets.UTF_8));
        }
        List<Walkthrough> found = walkthroughs.stream().filter(filter)
                .sorted(Comparator.comparing((Walkthrough w) -> w.published).reversed())
                .collect(Collectors.toList());
        int pageCount = (found.size() + pageSize - 1) / pageSize;

        Xml xml = new Xml().open("ContentCollection", "PageCount", Integer.toString(pageCount),
                "TotalCount", Integer.toString(found.size()));
        int from = Math.min((page - 1) * pageSize, found.size());
        for (Walkthrough w : found.subList(from, Math.min(from + pageSize, found.size()))) {
            xml.open("Content").element("ContentID", w.id).element("GameID", w.game.id)
                    .element("ContentTitle", w.title).element("ContentDescription", w.description)
                    .element("Thumbnail", w.thumbnail).element("PublishedDate", LocalDateTime.parse(w.published)
                            .format(DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US)));
            gameDetails(xml, w.game);
            // Both names of each count, as the two handlers of this feed read them.
            xml.element("CommentCount", w.comments).element("ViewCount", w.views).element("NumberOfViews", w.views)
                    .element("RunLength", w.length).element("VideoLengthInSeconds", w.length)
                    .element("Submitter", w.submitter).element("Rating", w.rating)
                    .element("MaturityRating", w.maturity)
                    .element("Url", "http://www.videoportal.example/video/" + w.id);
            String[] media = w.media.split(",");
            xml.element("SourceVideo", media[0].split(" ")[0]);
            for (String m : media) {
                String[] urlHeight = m.split(" ");
                xml.empty("media-content", "url", urlHeight[0], "type", "video/mp4", "height", urlHeight[1]);
            }
            xml.close("Content");
        }
        return StubServer.Answer.xml(xml.close("ContentCollection").toString());
    }

    private static boolean listContains(String list, String value) {
        for (String item : list.split(",")) {
            if (item.trim().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** The games whose name holds the term, in any case. */
    private String search(String term) {
        String lower = term.toLowerCase(Locale.US);
        Xml xml = new Xml().open("GameSearchResults");
        for (Game g : games.values()) {
            if (g.name.toLowerCase(Locale.US).contains(lower)) {
                xml.open("ContentGame").element("ContentID", g.id).element("GameID", g.id).element("GameName", g.name)
                        .element("GameDescription", g.description);
                gameDetails(xml, g);
                xml.close("ContentGame");
            }
        }
        return xml.close("GameSearchResults").toString();
    }

    /** The distinct values of one game attribute, in alphabetical order. */
    private String attributeValues(Function<Game, String> attribute) {
        TreeSet<String> values = new TreeSet<String>();
        for (Game g : games.values()) {
            for (String value : attribute.apply(g).split(",")) {
                values.add(value.trim());
            }
        }
        Xml xml = new Xml().open("ContentCollection");
        for (String value : values) {
            xml.open("Content").element("TypeValue", value).close("Content");
        }
        return xml.close("ContentCollection").toString();
    }

    private static final Pattern IMAGE = Pattern.compile("(boxart|thumbs)/(game)?(\\d+)\\.png");
    private static final Pattern VIDEO = Pattern.compile("videos/(\\d+)_(\\d+)\\.mp4");

    /** Box art and thumbnails as plain placeholder images, and the video files, of known items. */
    StubServer.Answer media(String file) throws IOException {
        Matcher image = IMAGE.matcher(file);
        if (image.matches() && knownImage(image.group(1), image.group(2) != null, image.group(3))) {
            boolean boxArt = image.group(1).equals("boxart");
            return new StubServer.Answer(200, "image/png",
                    placeholderPng(boxArt ? 60 : 160, 90, Integer.parseInt(image.group(3))));
        }
        Matcher video = VIDEO.matcher(file);
        if (video.matches()) {
            for (Walkthrough w : walkthroughs) {
                if (w.id.equals(video.group(1)) && w.media.contains("/" + file + " ")) {
                    return new StubServer.Answer(200, "video/mp4",
                            ("placeholder video " + w.id + " at " + video.group(2) + "p\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return StubServer.Answer.notFound();
    }

    private boolean knownImage(String kind, boolean ofGame, String id) {
        if (kind.equals("boxart") || ofGame) {
            return games.containsKey(id);
        }
        for (Walkthrough w : walkthroughs) {
            if (w.id.equals(id)) {
                return true;
            }
        }
        for (Game g : games.values()) {
            for (Element t : g.trailers) {
                if (t.getAttribute("id").equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A solid image whose colour follows the item's id. */
    static byte[] placeholderPng(int width, int height, int seed) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((seed * 0.137f) % 1f, 0.55f, 0.8f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
