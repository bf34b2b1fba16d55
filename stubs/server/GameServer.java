/*
 * Stand-in for the NEORINE game server, which can't be had here: a plain in-memory server on the
 * JDK's HttpServer that answers every path the app calls, computing each reply from what the app
 * sent. Start it with `java stubs/server/GameServer.java [port]` (port 8027 by default, the app's
 * default url http://127.0.0.1:8027). Every mutation answers with the player's whole state, and a
 * refusal comes back as a 4xx JSON {"error": ..., "details": {...}}. It is not a game: prices,
 * start stock and combat are fixed small numbers. A claimed field is ready after 60 s, or after the
 * seconds that -Dneorine.prepare.seconds gives.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;

/**
 * All game state lives in memory as nested plain maps, lists, longs and strings. The same maps are
 * stored and, through Json.write, sent as replies, so a change to one shows in the next state
 * reply.
 */
public class GameServer {
    /**
     * Drive and steel are counts and the rest are seconds. PREPARE_SECONDS is read once at class
     * load, and Long.getLong falls back to 60 when the property is missing or not a whole number.
     */
    static final long BOOST_COST = 200, BOOST_SECONDS = 1800, CLAIM_PRICE = 100, QUOTE_SECONDS = 45,
        PREPARE_SECONDS = Long.getLong("neorine.prepare.seconds", 60);
    /**
     * Maps the token from dev/player to that player's map of mode, drive, site, ledger and days;
     * it is reached through handle, which is synchronized.
     */
    final Map<String, Map<String, Object>> players = new HashMap<>();
    /**
     * One counter for every id handed out, whether for sites, buildings, territories or missions,
     * so pvp can find a territory by id among all players.
     */
    int nextId = 1;

    public static void main(String[] args) throws IOException {
        // A port that is not a number throws NumberFormatException before anything is bound.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8027;
        start(port);
        System.out.println("NEORINE stand-in server on http://127.0.0.1:" + port);
    }

    /**
     * Binds to the loopback address only; backlog 0 lets the system choose. The single context on
     * / receives every path for route to sort, and the server is returned so a caller can stop it.
     */
    public static HttpServer start(int port) throws IOException {
        GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> game.handle(exchange));
        server.start();
        return server;
    }

    /**
     * handle turns status, message and details into the error reply; the short constructor gives
     * empty details, so the reply carries {} rather than null.
     */
    static class Refusal extends RuntimeException {
        final int status; final Map<String, Object> details;
        Refusal(int status, String message, Map<String, Object> details) { super(message); this.status = status; this.details = details; }
        Refusal(int status, String message) { this(status, message, new LinkedHashMap<>()); }
    }

    /**
     * Synchronized on the one GameServer, so requests run one at a time. A Refusal keeps its
     * status. Any other RuntimeException becomes a 400 with its message, such as a
     * ClassCastException from a body that is not an object or a NullPointerException from a
     * missing field.
     */
    synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200; Object reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A blank body counts as an empty object, so paths such as state need no body.
            Map<String, Object> in = body.isBlank() ? new LinkedHashMap<>() : map(new Json(body).value());
            // Slashes at both ends are cut, so /sites/3/boost/ routes as sites/3/boost.
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            reply = route(path, exchange.getRequestHeaders().getFirst("Authorization"), in);
        } catch (Refusal r) {
            status = r.status; reply = obj("error", r.getMessage(), "details", r.details);
        } catch (RuntimeException e) {
            status = 400; reply = obj("error", "Ungültige Anfrage: " + e.getMessage(), "details", new LinkedHashMap<>());
        }
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /**
     * Only dev/player works without a token; the other paths need a known player, and most of them
     * also need a founded site.
     */
    Object route(String path, String auth, Map<String, Object> in) {
        if (path.equals("dev/player")) {
            String token = UUID.randomUUID().toString();
            // mode defaults to demo; a new player has 0 drive, no site, an empty ledger and a
            // TreeMap of credited steps per day.
            players.put(token, obj("mode", in.getOrDefault("mode", "demo"), "drive", 0L, "site", null,
                "ledger", new ArrayList<>(), "days", new TreeMap<String, Object>()));
            return obj("token", token);
        }
        // A missing header looks up the empty token, which no player has, so it gives 401; a
        // header without the Bearer prefix is used whole as the token.
        Map<String, Object> p = players.get(auth == null ? "" : auth.replaceFirst("^Bearer ", ""));
        if (p == null) throw new Refusal(401, "Unbekanntes Spielerkonto.");
        if (path.equals("catalog")) return catalog();
        if (path.equals("state")) return state(p);
        String[] part = path.split("/");
        // null until sites founds one; need turns that into a 409 wherever a site is required.
        Map<String, Object> site = map(p.get("site"));
        switch (path) {
            case "steps/sync": sync(p, in); return state(p);
            case "sites": found(p, in); return state(p);
            case "research": research(p, need(site), (String) in.get("kind")); return state(p);
            case "pvp_attack": pvp(p, need(site), in, false); return state(p);
            case "pvp_reinforce": pvp(p, need(site), in, true); return state(p);
            case "pvp/nearby": return obj("targets", nearby(p, in));
            case "map/free-sites": return obj("points", freeSites(in));
        }
        // buildings/<id>/<action> acts on the caller's own site; a non-numeric id fails in num and
        // gives 400.
        if (part[0].equals("buildings") && part.length == 3) { building(p, need(site), num(part[1]), part[2], in); return state(p); }
        if (part[0].equals("sites") && part.length >= 3) {
            // Only the caller's own site id is accepted, and any other gives 404. The remaining
            // parts are joined again, so sites/5/territories/quote gives the action
            // territories/quote.
            if (site == null || num(site.get("id")) != num(part[1])) throw new Refusal(404, "Standort nicht gefunden.");
            String action = String.join("/", Arrays.copyOfRange(part, 2, part.length));
            switch (action) {
                case "buildings": build(p, site, in); return state(p);
                // List order becomes priority 0, 1, 2 and so on, and only enabled true gives
                // running. [{id 7, enabled false}, {id 3, enabled true}] makes 7 priority 0 and
                // paused and 3 priority 1 and running. Unlisted buildings keep their values, and
                // an unknown id gives 404 after earlier entries were already changed.
                case "settings":
                    List<Object> order = list(in.get("buildings"));
                    for (int i = 0; i < order.size(); i++) {
                        Object o = order.get(i);
                        Map<String, Object> b = findBuilding(site, num(map(o).get("id")));
                        b.put("priority", (long) i);
                        b.put("enabled", map(o).get("enabled")); b.put("status", Boolean.TRUE.equals(b.get("enabled")) ? "running" : "paused");
                    }
                    return state(p);
                case "boost": boost(p, site); return state(p);
                case "territories/quote": return quote(p, site, in);
                case "territories": claim(p, site, in); return state(p);
                case "defense": defend(site, in); return state(p);
                case "combat": attack(site, in); return state(p);
            }
        }
        // Also reached by sites/<id> alone and by an unknown action under sites/<id>.
        throw new Refusal(404, "Unbekannter Pfad: " + path);
    }

    /**
     * Built anew on each call. All types share capacity, generation and power and differ only in
     * name and steel cost, e.g. 20 for a mine; upgrades is the steel for level 1 to 2 (40) and for
     * 2 to 3 (80).
     */
    Map<String, Object> catalog() {
        Map<String, Object> buildings = new LinkedHashMap<>();
        String[][] types = {{"base", "Baustation / Lager", "0"}, {"mine", "Eisenmine", "20"}, {"solar", "Solaranlage", "20"},
            {"steelworks", "Stahlwerk", "30"}, {"warehouse", "Lager", "25"}, {"drone_factory", "Drohnenfabrik", "40"},
            {"weapons_factory", "Waffenfabrik", "50"}};
        for (String[] t : types) buildings.put(t[0], obj("name", t[1], "steel", Long.parseLong(t[2]), "drive", 0L, "capacity", 500L, "generation", 10L,
            "upgrades", List.of(40L, 80L), "power", 5L));
        return obj("buildings", buildings, "tick_seconds", 60L, "recipes", obj(
            "construction_drone", obj("input", obj("steel", 5L), "output", obj("construction_drone", 1L)),
            "combat_drone", obj("input", obj("steel", 8L), "output", obj("combat_drone", 1L))));
    }

    /**
     * Timers move only here, compared with the current second when a reply is built; since every
     * mutation answers with state, each request refreshes them. The TreeMap gives step_days in
     * date order, because ISO day keys sort that way.
     */
    Map<String, Object> state(Map<String, Object> p) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<Object> days = new ArrayList<>();
        map(p.get("days")).forEach((day, steps) -> days.add(obj("day", day, "credited_steps", steps)));
        Map<String, Object> site = map(p.get("site"));
        if (site != null && Boolean.TRUE.equals(map(site.get("boost")).get("active"))) {
            Map<String, Object> boost = map(site.get("boost"));
            // After ends_at, active turns false and remaining_seconds stays at 0 instead of going
            // negative.
            long left = num(boost.get("ends_at")) - Instant.now().getEpochSecond();
            boost.put("active", left > 0); boost.put("remaining_seconds", Math.max(0, left));
        }
        if (site != null) for (Object o : list(site.get("territories"))) {
            Map<String, Object> t = map(o);
            // A preparing territory turns active at ready_at; until then its countdown is
            // rewritten on each reply.
            if ("preparing".equals(t.get("status"))) {
                long left = num(t.get("ready_at")) - Instant.now().getEpochSecond();
                if (left <= 0) { t.put("status", "active"); t.remove("prepare_remaining_seconds"); }
                else t.put("prepare_remaining_seconds", left);
            }
        }
        // No ends_at means idle. A finished research gains one level and doubles its cost and
        // duration, so 50 steel and 600 s become 100 steel and 1200 s.
        if (site != null) for (Object o : map(site.get("research")).values()) {
            Map<String, Object> r = map(o);
            if (r.get("ends_at") == null) continue;
            long left = num(r.get("ends_at")) - Instant.now().getEpochSecond();
            if (left > 0) { r.put("remaining_seconds", left); continue; }
            r.put("level", num(r.get("level")) + 1); r.put("ends_at", null); r.remove("remaining_seconds");
            r.put("steel", num(r.get("steel")) * 2); r.put("next_seconds", num(r.get("next_seconds")) * 2);
        }
        // The sync window is the seven UTC days through today; site is the live map itself.
        return obj("economy_version", 2L, "drive", p.get("drive"), "player", obj("mode", p.get("mode")), "site", site,
            "ledger", p.get("ledger"), "step_days", days, "sync_from", today.minusDays(6).toString(),
            "sync_through", today.toString(), "server_time", Instant.now().toString());
    }

    /**
     * Each day's steps are that day's running total, and only the rise over the credited total
     * becomes drive. With 3000 credited, a report of 5000 gives 2000 drive and stores 5000, while
     * 5000 again or less gives nothing.
     */
    void sync(Map<String, Object> p, Map<String, Object> in) {
        Map<String, Object> credited = map(p.get("days"));
        for (Object o : list(in.get("days"))) {
            String day = (String) map(o).get("day"); long steps = num(map(o).get("steps"));
            long gain = steps - num(credited.getOrDefault(day, 0L));
            if (gain <= 0) continue;
            credited.put(day, steps);
            credit(p, "steps", "drive", gain);
        }
    }

    /**
     * Drive sits on the player and every other resource sits in the site inventory, so a non-drive
     * credit needs a site. Each change goes to the front of the ledger, newest first, and is
     * negative when spent.
     */
    void credit(Map<String, Object> p, String kind, String resource, long delta) {
        if (resource.equals("drive")) p.put("drive", num(p.get("drive")) + delta);
        else { Map<String, Object> inv = map(map(p.get("site")).get("inventory")); inv.put(resource, num(inv.get(resource)) + delta); }
        list(p.get("ledger")).add(0, obj("kind", kind, "resource", resource, "delta", delta));
    }

    /**
     * A second site is refused with 409. Slots 6 to 9 are unclaimed territories placed around the
     * centre, with the slot number serving as an angle in radians; slot 10 is blocked, 0.002
     * degrees south, with enemy strength 6.
     */
    void found(Map<String, Object> p, Map<String, Object> in) {
        if (p.get("site") != null) throw new Refusal(409, "Du hast bereits einen Standort.");
        double[] at = position(p, in);
        List<Object> territories = new ArrayList<>();
        for (int slot = 6; slot <= 9; slot++) territories.add(obj("id", (long) nextId++, "slot", (long) slot, "status", "unclaimed",
            "garrison", 0L, "latitude", at[0] + 0.0009 * Math.cos(slot), "longitude", at[1] + 0.0014 * Math.sin(slot),
            "defense", obj("max_garrison", 20L, "enemy_strength", 0L)));
        territories.add(obj("id", (long) nextId++, "slot", 10L, "status", "blocked", "garrison", 0L,
            "latitude", at[0] - 0.002, "longitude", at[1], "defense", obj("max_garrison", 20L, "enemy_strength", 6L)));
        Map<String, Object> site = obj("id", (long) nextId++, "latitude", at[0], "longitude", at[1], "capacity", 500L,
            "inventory", obj("iron_ore", 0L, "steel", 0L, "construction_drone", 2L, "combat_drone", 10L),
            "power", obj("generation", 10L, "demand", 0L, "used", 0L), "buildings", new ArrayList<>(),
            "territories", territories, "claim_at_position", true, "combat", obj("missions", new ArrayList<>()),
            "boost", obj("active", false, "multiplier", 2L, "cost", BOOST_COST, "duration_seconds", BOOST_SECONDS),
            "pvp", obj("enabled", true, "missions", new ArrayList<>(), "reclaims", new ArrayList<>()),
            "research", obj("weapons", obj("level", 0L, "steel", 50L, "next_seconds", 600L, "ends_at", null),
                "armor", obj("level", 0L, "steel", 50L, "next_seconds", 600L, "ends_at", null)));
        // Stored before the base and the start credit, because credit reaches the inventory
        // through the player's site.
        p.put("site", site);
        list(site.get("buildings")).add(obj("id", (long) nextId++, "slot", 0L, "type", "base", "level", 1L,
            "enabled", true, "priority", 0L, "status", "running"));
        // The 200 start steel goes through credit so the ledger shows it as kind start.
        credit(p, "start", "steel", 200);
    }

    /**
     * simulate_position gives fixed coordinates, for demo players only (403 otherwise); without it
     * a position is required, and its absence gives 422.
     */
    double[] position(Map<String, Object> p, Map<String, Object> in) {
        if (Boolean.TRUE.equals(in.get("simulate_position"))) {
            if (!"demo".equals(p.get("mode"))) throw new Refusal(403, "Simulation nur für Demokonten.");
            return new double[] {49.7760, 9.9320};
        }
        Map<String, Object> at = map(in.get("position"));
        if (at == null) throw new Refusal(422, "Position fehlt.");
        return new double[] {dbl(at.get("latitude")), dbl(at.get("longitude"))};
    }

    /**
     * Checks the slot and pays the catalog cost before adding anything, so a refusal leaves the
     * site unchanged; an unknown building_type finds no catalog entry and gives 400.
     */
    void build(Map<String, Object> p, Map<String, Object> site, Map<String, Object> in) {
        long slot = num(in.get("slot")); String type = (String) in.get("building_type");
        for (Object o : list(site.get("buildings"))) if (num(map(o).get("slot")) == slot) throw new Refusal(409, "Bauplatz belegt.");
        pay(p, site, num(map(map(catalog().get("buildings")).get(type)).get("steel")));
        list(site.get("buildings")).add(obj("id", (long) nextId++, "slot", slot, "type", type, "level", 1L,
            "enabled", true, "priority", 0L, "status", "running"));
    }

    /**
     * Needs any weapons_factory on the site, enabled or not; an unknown kind gets the same 409.
     * Steel is paid before ends_at is set.
     */
    void research(Map<String, Object> p, Map<String, Object> site, String kind) {
        boolean factory = false;
        for (Object o : list(site.get("buildings"))) factory |= "weapons_factory".equals(map(o).get("type"));
        Map<String, Object> r = map(map(site.get("research")).get(kind));
        if (!factory || r == null) throw new Refusal(409, "Forschung braucht eine Waffenfabrik.");
        if (r.get("ends_at") != null) throw new Refusal(409, "Forschung läuft bereits.");
        pay(p, site, num(r.get("steel")));
        r.put("ends_at", Instant.now().getEpochSecond() + num(r.get("next_seconds"))); r.put("remaining_seconds", r.get("next_seconds"));
    }

    /**
     * Costs 200 drive, logged in the ledger, for 1800 seconds; state switches it off afterwards.
     */
    void boost(Map<String, Object> p, Map<String, Object> site) {
        Map<String, Object> boost = map(site.get("boost"));
        if (Boolean.TRUE.equals(boost.get("active"))) throw new Refusal(409, "Boost läuft bereits.");
        if (num(p.get("drive")) < BOOST_COST) throw new Refusal(409, "Nicht genug Antrieb.", obj("needed", BOOST_COST, "available", p.get("drive")));
        credit(p, "boost", "drive", -BOOST_COST);
        boost.put("active", true); boost.put("ends_at", Instant.now().getEpochSecond() + BOOST_SECONDS);
    }

    /**
     * Steel is logged as kind build, whether it pays for a building, an upgrade or research. With
     * 30 steel, a cost of 40 is refused with needed 40 and available 30.
     */
    void pay(Map<String, Object> p, Map<String, Object> site, long steel) {
        long have = num(map(site.get("inventory")).get("steel"));
        if (have < steel) throw new Refusal(409, "Nicht genug Stahl.", obj("needed", steel, "available", have));
        credit(p, "build", "steel", -steel);
    }

    Map<String, Object> findBuilding(Map<String, Object> site, long id) {
        for (Object o : list(site.get("buildings"))) if (num(map(o).get("id")) == id) return map(o);
        throw new Refusal(404, "Gebäude nicht gefunden.");
    }

    /**
     * upgrade charges upgrades[level - 1]: level 1 pays 40 to reach 2, and level 2 pays 80 to
     * reach 3, the top. demolish refunds nothing, and recipe stores whatever is sent, null
     * included.
     */
    void building(Map<String, Object> p, Map<String, Object> site, long id, String action, Map<String, Object> in) {
        Map<String, Object> b = findBuilding(site, id);
        switch (action) {
            case "upgrade":
                long level = num(b.get("level"));
                if (level >= 3) throw new Refusal(409, "Maximale Ausbaustufe erreicht.");
                pay(p, site, num(list(map(map(catalog().get("buildings")).get(b.get("type"))).get("upgrades")).get((int) level - 1)));
                b.put("level", level + 1); break;
            case "demolish":
                if ("base".equals(b.get("type"))) throw new Refusal(409, "Die Basis bleibt stehen.");
                // remove matches by map equality, and the unique id makes b the only equal entry.
                list(site.get("buildings")).remove(b); break;
            case "recipe": b.put("recipe", in.get("recipe")); break;
            default: throw new Refusal(404, "Unbekannte Aktion.");
        }
    }

    Map<String, Object> territory(Map<String, Object> site, long slot) {
        for (Object o : list(site.get("territories"))) if (num(map(o).get("slot")) == slot) return map(o);
        throw new Refusal(404, "Gebiet nicht gefunden.");
    }

    /**
     * Only an unclaimed territory gets a quote, always at CLAIM_PRICE and valid for 45 s; the
     * expiry is kept on the territory, and a new quote replaces it.
     */
    Map<String, Object> quote(Map<String, Object> p, Map<String, Object> site, Map<String, Object> in) {
        Map<String, Object> t = territory(site, num(in.get("slot")));
        if (!"unclaimed".equals(t.get("status"))) throw new Refusal(409, "Gebiet ist nicht frei.");
        long expires = Instant.now().getEpochSecond() + QUOTE_SECONDS;
        t.put("quote_expires_at", expires);
        return obj("drive", CLAIM_PRICE, "expires_at", expires, "slot", t.get("slot"));
    }

    void claim(Map<String, Object> p, Map<String, Object> site, Map<String, Object> in) {
        Map<String, Object> t = territory(site, num(in.get("slot")));
        // The quote is removed before any check, so even a refused claim needs a fresh quote. A
        // quote from second t is still good at t + 45 and refused at t + 46.
        Object expires = t.remove("quote_expires_at");
        if (expires == null || num(expires) < Instant.now().getEpochSecond()) throw new Refusal(409, "Angebot abgelaufen. Bitte neu anfragen.");
        // max_drive is the most the client will pay; below 100 the claim is refused.
        if (num(in.getOrDefault("max_drive", CLAIM_PRICE)) < CLAIM_PRICE) throw new Refusal(409, "Preis hat sich geändert.");
        if (num(p.get("drive")) < CLAIM_PRICE) throw new Refusal(409, "Nicht genug Antrieb.", obj("needed", CLAIM_PRICE, "available", p.get("drive")));
        Map<String, Object> inv = map(site.get("inventory"));
        // A construction drone must be in stock but is not used up.
        if (num(inv.get("construction_drone")) < 1) throw new Refusal(409, "Keine freie Baudrohne.");
        credit(p, "claim", "drive", -CLAIM_PRICE);
        t.put("status", "preparing"); t.put("ready_at", Instant.now().getEpochSecond() + PREPARE_SECONDS);
        t.put("prepare_remaining_seconds", PREPARE_SECONDS);
    }

    /**
     * Sets the garrison rather than adding to it, and counts drones already stationed as free.
     * With 10 in stock and 4 stationed, asking for 6 leaves 8 in stock and 6 stationed, while 15
     * or a negative number is refused.
     */
    void defend(Map<String, Object> site, Map<String, Object> in) {
        Map<String, Object> t = territory(site, num(in.get("slot"))); Map<String, Object> inv = map(site.get("inventory"));
        long free = num(inv.get("combat_drone")) + num(t.get("garrison")), wanted = num(in.get("garrison"));
        if (wanted < 0 || wanted > free) throw new Refusal(409, "Nicht genug Kampfdrohnen.", obj("available", free));
        inv.put("combat_drone", free - wanted); t.put("garrison", wanted);
    }

    /**
     * Only a blocked territory can be attacked, and the troops leave the inventory at once. The
     * assessment just compares counts: 7 against strength 6 is favorable, and 6 against 6 is
     * outmatched.
     */
    void attack(Map<String, Object> site, Map<String, Object> in) {
        Map<String, Object> t = territory(site, num(in.get("slot")));
        if (!"blocked".equals(t.get("status"))) throw new Refusal(409, "Gebiet ist nicht blockiert.");
        long troops = spend(site, num(in.get("troops"))), enemy = num(map(t.get("defense")).get("enemy_strength"));
        list(map(site.get("combat")).get("missions")).add(obj("id", (long) nextId++, "slot", t.get("slot"), "status", "running",
            "troops", troops, "remaining", troops, "losses", 0L, "enemy_strength", enemy, "remaining_seconds", 120L,
            "assessment", troops > enemy ? "favorable" : "outmatched", "progress_percent", 0L));
    }

    /**
     * Troops must lie between 1 and the number of drones in stock.
     */
    long spend(Map<String, Object> site, long troops) {
        Map<String, Object> inv = map(site.get("inventory"));
        if (troops < 1 || troops > num(inv.get("combat_drone"))) throw new Refusal(409, "Nicht genug Kampfdrohnen.", obj("available", inv.get("combat_drone")));
        inv.put("combat_drone", num(inv.get("combat_drone")) - troops);
        return troops;
    }

    /**
     * Reinforcing adds troops to the caller's own mission with that id that is marked defending.
     * Attacking searches other players' territories by id, in any status, so aiming at one's own
     * gives 404. Troops are spent only once a target is found, and both players get a mission with
     * the same id, the defender's marked defending, with defenders taken from the garrison at that
     * moment.
     */
    void pvp(Map<String, Object> p, Map<String, Object> site, Map<String, Object> in, boolean reinforce) {
        List<Object> missions = list(map(site.get("pvp")).get("missions"));
        long troops = num(in.get("troops"));
        if (reinforce) {
            for (Object o : missions) if (num(map(o).get("id")) == num(in.get("mission_id")) && Boolean.TRUE.equals(map(o).get("defending"))) {
                spend(site, troops); map(o).put("defenders", num(map(o).get("defenders")) + troops); return;
            }
            throw new Refusal(404, "Einsatz nicht gefunden.");
        }
        long target = num(in.get("territory_id"));
        for (Map<String, Object> other : players.values()) {
            Map<String, Object> s = map(other.get("site"));
            if (other == p || s == null) continue;
            for (Object o : list(s.get("territories"))) if (num(map(o).get("id")) == target) {
                spend(site, troops);
                long id = nextId++;
                missions.add(obj("id", id, "territory_id", target, "slot", map(o).get("slot"), "defending", false, "status", "running",
                    "attackers", troops, "defenders", map(o).get("garrison"), "next_report_seconds", 60L));
                list(map(s.get("pvp")).get("missions")).add(obj("id", id, "territory_id", target, "slot", map(o).get("slot"), "defending", true,
                    "status", "running", "attackers", troops, "defenders", map(o).get("garrison"), "next_report_seconds", 60L));
                return;
            }
        }
        throw new Refusal(404, "Außenfeld nicht gefunden.");
    }

    /**
     * Lists other players' active territories within 2000 m of the sent position, rounded to whole
     * metres; a missing position gives 400.
     */
    List<Object> nearby(Map<String, Object> p, Map<String, Object> in) {
        Map<String, Object> at = map(in.get("position"));
        List<Object> targets = new ArrayList<>();
        for (Map<String, Object> other : players.values()) {
            Map<String, Object> s = map(other.get("site"));
            if (other == p || s == null) continue;
            for (Object o : list(s.get("territories"))) if ("active".equals(map(o).get("status"))) {
                long distance = Math.round(meters(dbl(at.get("latitude")), dbl(at.get("longitude")), dbl(map(o).get("latitude")), dbl(map(o).get("longitude"))));
                if (distance <= 2000) targets.add(obj("territory_id", map(o).get("id"), "owner", "Spieler " + s.get("id"),
                    "garrison", map(o).get("garrison"), "distance_m", distance));
            }
        }
        return targets;
    }

    /**
     * Tries a 7 by 7 grid spaced radius / 3 apart, with offsets running from -radius to +radius on
     * each axis, at 111320 m per degree of latitude and that times cos(latitude) per degree of
     * longitude. Points outside the circle or taken are dropped. Radius 300 spaces them 100 m
     * apart; radius 0 puts all 49 on the centre, each kept unless taken, and a negative radius
     * gives none.
     */
    List<Object> freeSites(Map<String, Object> in) {
        double lat = dbl(in.get("latitude")), lon = dbl(in.get("longitude")), radius = dbl(in.get("radius"));
        List<Object> points = new ArrayList<>();
        double step = radius / 3;
        for (int i = -3; i <= 3; i++) for (int j = -3; j <= 3; j++) {
            double pl = lat + i * step / 111_320, po = lon + j * step / (111_320 * Math.cos(Math.toRadians(lat)));
            if (meters(lat, lon, pl, po) > radius || taken(pl, po)) continue;
            points.add(obj("latitude", pl, "longitude", po));
        }
        return points;
    }

    /**
     * Taken means within 150 m of any player's site, the caller's own included.
     */
    boolean taken(double lat, double lon) {
        for (Map<String, Object> p : players.values()) {
            Map<String, Object> s = map(p.get("site"));
            if (s != null && meters(lat, lon, dbl(s.get("latitude")), dbl(s.get("longitude"))) < 150) return true;
        }
        return false;
    }

    /**
     * Flat approximation for short distances: the longitude difference is shrunk by the cosine of
     * the mean latitude, then Pythagoras is applied on a 6371 km sphere. 0.001 degrees of latitude
     * comes to about 111 m.
     */
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)), y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6_371_000;
    }

    static Map<String, Object> need(Map<String, Object> site) {
        if (site == null) throw new Refusal(409, "Zuerst einen Standort gründen.");
        return site;
    }

    /**
     * A null passes through; a value that is not a map throws ClassCastException, which is
     * answered with 400.
     */
    @SuppressWarnings("unchecked") static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }
    /**
     * A missing list reads as a new empty one attached to nothing, so additions to it are not
     * kept.
     */
    @SuppressWarnings("unchecked") static List<Object> list(Object o) { return o == null ? new ArrayList<>() : (List<Object>) o; }
    /**
     * Numbers are cut to long, so 2.7 gives 2; anything else is parsed as text, so "12" gives 12
     * and null throws NumberFormatException.
     */
    static long num(Object o) { return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o)); }
    static double dbl(Object o) { return ((Number) o).doubleValue(); }
    /**
     * Takes alternating keys and values; the LinkedHashMap keeps their order in the JSON reply,
     * and values may be null.
     */
    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    /** The little JSON that the app and this server exchange: objects, arrays, strings, numbers, booleans, null. */
    static class Json {
        /**
         * s is the whole text and i is the cursor that value, string and skip move along.
         */
        final String s; int i;
        Json(String s) { this.s = s; }
        /**
         * Dispatches on the first character. After each object key, the next character is stepped
         * over as the colon. After each member or element, a comma means another follows, while
         * any other character ends it. Running off the end throws StringIndexOutOfBoundsException,
         * answered with 400, and text after the top-level value is not read.
         */
        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') { i++; Map<String, Object> m = new LinkedHashMap<>(); skip(); if (s.charAt(i) == '}') { i++; return m; }
                do { skip(); String k = string(); skip(); i++; m.put(k, value()); skip(); } while (s.charAt(i++) == ','); return m; }
            if (c == '[') { i++; List<Object> l = new ArrayList<>(); skip(); if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); skip(); } while (s.charAt(i++) == ','); return l; }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            // When no number characters are found, parsing the empty text throws.
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            // 12 and -3 give Long, while 1.5 and 1e3 give Double; a whole number beyond the long
            // range throws NumberFormatException.
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }
        String string() {
            StringBuilder b = new StringBuilder(); i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
            return b.toString();
        }
        void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        static String write(Object o) {
            if (o == null) return "null";
            if (o instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) o).toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                return b.append('"').toString();
            }
            if (o instanceof Map) { StringJoiner j = new StringJoiner(",", "{", "}"); map(o).forEach((k, v) -> j.add(write(k) + ":" + write(v))); return j.toString(); }
            if (o instanceof Collection) { StringJoiner j = new StringJoiner(",", "[", "]"); for (Object v : (Collection<?>) o) j.add(write(v)); return j.toString(); }
            return String.valueOf(o);
        }
    }
}
