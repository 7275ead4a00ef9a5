/*
 * Stand-in for the three web services the app calls and that cannot be reached here: the app's own
 * backend (DexAPI, under /api), the places search service (DexMapApi, under /maps/api) and the
 * weather forecast service (DexWeatherApi, under /data/2.5), plus the files it was sent (/uploads).
 * One small HTTP server on the JDK's com.sun.net.httpserver and Gson. The catalog (categories,
 * companies with contacts, services and codes, notifications, places, forecasts) is read from
 * catalog.json beside this file; users, subscriptions, extras, user entities, GCM ids and uploaded
 * files are kept in memory. Run alone with main(port); tests call start(0) and point the app's
 * endpoint settings (dex.api.url, dex.places.url, dex.weather.url) at it. backup(), gcmId() and
 * /uploads are there for tests to read the server's state.
 */
package ar.com.raltarex.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer implements HttpHandler {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Keys of a place that only the details call returns. */
    private static final List<String> DETAIL_KEYS = Arrays.asList("formatted_phone_number",
            "formatted_address", "website", "url", "opening_hours", "reviews");

    private final HttpServer server;
    private final JsonObject catalog;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Part> files = new HashMap<>();
    private final SimpleDateFormat dateFormat;
    private final SecureRandom random = new SecureRandom();
    private int lastId;

    /** One account: its token, push id, subscriptions, extras and own entities. */
    private static class User {
        String objectId, token, email, plusId, secret, gcmId;
        Date updatedAt;
        /** entity object_id to the ids of its contacts the user follows */
        Map<String, Set<String>> contacts = new LinkedHashMap<>();
        final Set<String> services = new LinkedHashSet<>();
        /** "entity/contact" to the user's extra for that contact */
        final Map<String, JsonObject> extras = new HashMap<>();
        final Map<String, JsonObject> userEntities = new LinkedHashMap<>();
    }

    /** A multipart part, or an uploaded file. */
    private static class Part {
        String name, fileName, type;
        byte[] content;
    }

    /** Ends a request with this status. */
    private static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private BackendServer(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("catalog.json")) {
            catalog = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on " + backend.url() + ": -Ddex.api.url=" + backend.url()
                + "/api -Ddex.places.url=" + backend.url() + "/maps/api -Ddex.weather.url="
                + backend.url() + "/data/2.5");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's three endpoint settings at this server. */
    public void setEndpointProperties() {
        System.setProperty("dex.api.url", url() + "/api");
        System.setProperty("dex.places.url", url() + "/maps/api");
        System.setProperty("dex.weather.url", url() + "/data/2.5");
    }

    public void stop() {
        server.stop(0);
    }

    /** What GET /users answers for this token, or null for an unknown token. */
    public synchronized JsonObject backup(String token) {
        User user = users.get(token);
        return user == null ? null : backup(user);
    }

    /** The push id stored for this token, or null. */
    public synchronized String gcmId(String token) {
        User user = users.get(token);
        return user == null ? null : user.gcmId;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (path.startsWith("/api/")) {
                api(exchange, method, path.substring(5).split("/"), query);
            } else if (path.startsWith("/maps/api/place/") && method.equals("GET")) {
                send(exchange, 200, places(path.substring(16), query));
            } else if (path.equals("/data/2.5/forecast") && method.equals("GET")) {
                send(exchange, 200, forecast(query));
            } else if (path.startsWith("/uploads/") && files.containsKey(path.substring(1))) {
                Part file = files.get(path.substring(1));
                exchange.getResponseHeaders().set("Content-Type", String.valueOf(file.type));
                exchange.sendResponseHeaders(200, file.content.length);
                exchange.getResponseBody().write(file.content);
            } else {
                throw new Status(404, "no such resource");
            }
        } catch (Status status) {
            send(exchange, status.code, error(status.getMessage()));
        } catch (JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException e) {
            send(exchange, 400, error("bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, error(e.toString()));
        } finally {
            exchange.close();
        }
    }

    // ----- backend (DexAPI)

    private void api(HttpExchange exchange, String method, String[] segments, Map<String, String> query) throws IOException {
        String route = method + " " + String.join("/", segments);
        JsonElement answer = null;
        User user = user(query, !route.matches("GET (entities.*|services/notifications)|POST users"));
        if (route.equals("GET entities")) {
            answer = listEntities(user, query);
        } else if (route.matches("GET entities/codes/[^/]+")) {
            answer = entityByCode(user, segments[2]);
        } else if (route.equals("POST entities/subscribe")) {
            subscribe(user, body(exchange).getAsJsonArray());
        } else if (route.matches("POST entities/[^/]+/contacts/[^/]+/extras")) {
            contact(entity(segments[1]), segments[3]);
            user.extras.put(segments[1] + "/" + segments[3], extra(body(exchange).getAsJsonObject()));
        } else if (route.matches("(POST|DELETE) entities/[^/]+/contacts/[^/]+/services/[^/]+")) {
            service(contact(entity(segments[1]), segments[3]), segments[5]);
            subscribeService(user, segments[5], method);
        } else if (route.matches("(POST|DELETE) entities/[^/]+/services/[^/]+")) {
            service(entity(segments[1]), segments[3]);
            subscribeService(user, segments[3], method);
        } else if (route.matches("DELETE entities/[^/]+/contacts/[^/]+")) {
            unsubscribeContact(user, segments[1], segments[3]);
        } else if (route.equals("POST users")) {
            answer = backup(signIn(body(exchange).getAsJsonObject()));
        } else if (route.equals("GET users")) {
            answer = backup(user);
        } else if (route.equals("POST push_notifications")) {
            user.gcmId = text(body(exchange).getAsJsonObject(), "gcm_id");
            if (user.gcmId == null || user.gcmId.isEmpty()) {
                throw new Status(400, "gcm_id missing");
            }
        } else if (route.equals("DELETE push_notifications")) {
            if (user.gcmId == null) {
                throw new Status(404, "no push id registered");
            }
            user.gcmId = null;
        } else if (route.equals("POST user_entities")) {
            answer = userEntity(exchange, "ue" + (++lastId), null);
            user.userEntities.put(text(answer.getAsJsonObject(), "object_id"), answer.getAsJsonObject());
        } else if (route.matches("(PUT|DELETE) user_entities/[^/]+")) {
            JsonObject stored = user.userEntities.get(segments[1]);
            if (stored == null) {
                throw new Status(404, "no such user entity");
            }
            if (method.equals("PUT")) {
                answer = userEntity(exchange, segments[1], stored);
                user.userEntities.put(segments[1], answer.getAsJsonObject());
            } else {
                user.userEntities.remove(segments[1]);
            }
        } else if (route.equals("GET services/notifications")) {
            answer = notifications(user);
        } else {
            throw new Status(404, "no such resource");
        }
        send(exchange, 200, answer);
    }

    /**
     * The user of the auth_token, or null for a guest when allowed; an unknown token is a 401, as
     * is a missing one where a user is needed.
     */
    private User user(Map<String, String> query, boolean required) {
        String token = query.get("auth_token");
        User user = token == null ? null : users.get(token);
        if ((token != null && user == null) || (required && user == null)) {
            throw new Status(401, "unknown or missing auth_token");
        }
        return user;
    }

    /**
     * The first page without a name is the category list; a name or a later page is a flat,
     * paged array of the companies whose name holds the text (404 when none does).
     */
    private JsonElement listEntities(User user, Map<String, String> query) {
        String name = query.get("name");
        int skip = query.containsKey("skip") ? Integer.parseInt(query.get("skip")) : 0;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        List<JsonObject> matching = matching(name);
        if (matching.isEmpty()) {
            throw new Status(404, "no companies");
        }
        JsonArray page = new JsonArray();
        for (int i = skip; i < matching.size() && i - skip < limit; i++) {
            page.add(company(matching.get(i), user, null));
        }
        if (name != null || skip > 0) {
            return page;
        }
        JsonArray categories = new JsonArray();
        for (JsonElement element : catalog.getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject().deepCopy();
            JsonArray rows = new JsonArray();
            for (JsonElement id : category.remove("companies").getAsJsonArray()) {
                rows.add(company(entity(id.getAsString()), user, null));
            }
            category.add("rows", rows);
            categories.add(category);
        }
        JsonObject answer = new JsonObject();
        answer.add("categories", categories);
        answer.add("companies", page);
        return answer;
    }

    private List<JsonObject> matching(String name) {
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement element : catalog.getAsJsonArray("companies")) {
            if (name == null || plain(text(element.getAsJsonObject(), "name")).contains(plain(name))) {
                matching.add(element.getAsJsonObject());
            }
        }
        matching.sort((a, b) -> plain(text(a, "name")).compareTo(plain(text(b, "name"))));
        return matching;
    }

    private JsonObject entityByCode(User user, String code) {
        for (JsonElement element : catalog.getAsJsonArray("companies")) {
            if (code.equalsIgnoreCase(text(element.getAsJsonObject(), "code"))) {
                return company(element.getAsJsonObject(), user, null);
            }
        }
        throw new Status(404, "no company with code " + code);
    }

    /**
     * A company as a user sees it: services flagged is_subscribed, and for a backup only the
     * followed contacts, each with the user's extra.
     */
    private JsonObject company(JsonObject stored, User user, Set<String> followed) {
        JsonObject company = stored.deepCopy();
        company.remove("code");
        JsonArray contacts = company.getAsJsonArray("contacts");
        company.addProperty("contact_count", contacts.size());
        flagServices(company, user);
        for (int i = contacts.size() - 1; i >= 0; i--) {
            JsonObject contact = contacts.get(i).getAsJsonObject();
            String id = text(contact, "object_id");
            flagServices(contact, user);
            if (followed != null && !followed.contains(id)) {
                contacts.remove(i);
            } else if (followed != null && user.extras.containsKey(text(company, "object_id") + "/" + id)) {
                contact.add("extra", user.extras.get(text(company, "object_id") + "/" + id));
            }
        }
        return company;
    }

    private void flagServices(JsonObject owner, User user) {
        for (JsonElement service : owner.getAsJsonArray("services")) {
            service.getAsJsonObject().addProperty("is_subscribed",
                    user != null && user.services.contains(text(service.getAsJsonObject(), "object_id")));
        }
    }

    private JsonObject entity(String id) {
        for (JsonElement element : catalog.getAsJsonArray("companies")) {
            if (id.equals(text(element.getAsJsonObject(), "object_id"))) {
                return element.getAsJsonObject();
            }
        }
        throw new Status(404, "no entity " + id);
    }

    private JsonObject contact(JsonObject entity, String id) {
        return child(entity, "contacts", id);
    }

    private JsonObject service(JsonObject owner, String id) {
        return child(owner, "services", id);
    }

    private JsonObject child(JsonObject owner, String list, String id) {
        for (JsonElement element : owner.getAsJsonArray(list)) {
            if (id.equals(text(element.getAsJsonObject(), "object_id"))) {
                return element.getAsJsonObject();
            }
        }
        throw new Status(404, "no " + list + " " + id + " in " + text(owner, "object_id"));
    }

    /**
     * The body lists every subscription of the user, so it replaces them; unknown ids are left out.
     * A contact the user did not follow before subscribes the user to its company's services and
     * its own, as the app marks them.
     */
    private void subscribe(User user, JsonArray subscriptions) {
        Map<String, Set<String>> contacts = new LinkedHashMap<>();
        for (JsonElement element : subscriptions) {
            String entityId = text(element.getAsJsonObject(), "entity_id");
            JsonArray contactIds = element.getAsJsonObject().getAsJsonArray("contact_ids");
            for (JsonElement id : contactIds == null ? new JsonArray() : contactIds) {
                try {
                    JsonObject entity = entity(String.valueOf(entityId));
                    JsonObject contact = contact(entity, id.getAsString());
                    contacts.computeIfAbsent(entityId, k -> new LinkedHashSet<>()).add(id.getAsString());
                    if (!user.contacts.getOrDefault(entityId, new LinkedHashSet<>()).contains(id.getAsString())) {
                        for (JsonObject owner : new JsonObject[]{entity, contact}) {
                            for (JsonElement service : owner.getAsJsonArray("services")) {
                                user.services.add(text(service.getAsJsonObject(), "object_id"));
                            }
                        }
                    }
                } catch (Status unknown) {
                    // an entity or contact that is not in the catalog
                }
            }
        }
        user.contacts = contacts;
        user.updatedAt = new Date();
    }

    private void unsubscribeContact(User user, String entityId, String contactId) {
        Set<String> followed = user.contacts.get(entityId);
        if (followed == null || !followed.remove(contactId)) {
            throw new Status(404, "contact " + contactId + " is not followed");
        }
        if (followed.isEmpty()) {
            user.contacts.remove(entityId);
        }
        user.extras.remove(entityId + "/" + contactId);
        user.updatedAt = new Date();
    }

    private void subscribeService(User user, String serviceId, String method) {
        if (method.equals("POST")) {
            user.services.add(serviceId);
        } else {
            user.services.remove(serviceId);
        }
        user.updatedAt = new Date();
    }

    private JsonObject extra(JsonObject extra) {
        for (String list : new String[]{"phones", "areas"}) {
            if (!extra.has(list) || extra.get(list).isJsonNull()) {
                extra.add(list, new JsonArray());
            }
        }
        stamp(extra);
        return extra;
    }

    /** Finds the user by secret, or by email and plus_id, or makes a new one with a new token. */
    private User signIn(JsonObject sent) {
        String email = text(sent, "email");
        if (email == null || email.isEmpty()) {
            throw new Status(400, "email missing");
        }
        String plusId = text(sent, "plus_id"), secret = text(sent, "secret");
        for (User user : users.values()) {
            if (secret != null ? secret.equals(user.secret) : email.equals(user.email) && Objects.equals(plusId, user.plusId)) {
                return user;
            }
        }
        byte[] token = new byte[16];
        random.nextBytes(token);
        User user = new User();
        user.objectId = "u" + (++lastId);
        user.token = String.format("%032x", new BigInteger(1, token));
        user.email = email;
        user.plusId = plusId;
        user.secret = secret;
        user.updatedAt = new Date();
        users.put(user.token, user);
        return user;
    }

    private JsonObject backup(User user) {
        JsonObject backup = new JsonObject();
        backup.addProperty("object_id", user.objectId);
        backup.addProperty("auth_token", user.token);
        backup.addProperty("email", user.email);
        backup.addProperty("plus_id", user.plusId);
        backup.addProperty("updated_at", dateFormat.format(user.updatedAt));
        JsonArray entities = new JsonArray();
        for (Map.Entry<String, Set<String>> followed : user.contacts.entrySet()) {
            entities.add(company(entity(followed.getKey()), user, followed.getValue()));
        }
        backup.add("entities", entities);
        JsonArray userEntities = new JsonArray();
        for (JsonObject userEntity : user.userEntities.values()) {
            userEntities.add(userEntity);
        }
        backup.add("user_entities", userEntities);
        JsonArray services = new JsonArray();
        for (JsonElement element : catalog.getAsJsonArray("companies")) {
            JsonObject company = company(element.getAsJsonObject(), user, null);
            List<JsonElement> owners = new ArrayList<>();
            owners.add(company);
            company.getAsJsonArray("contacts").forEach(owners::add);
            for (JsonElement owner : owners) {
                for (JsonElement service : owner.getAsJsonObject().getAsJsonArray("services")) {
                    if (service.getAsJsonObject().get("is_subscribed").getAsBoolean()) {
                        services.add(service);
                    }
                }
            }
        }
        backup.add("subscribed_services", services);
        return backup;
    }

    /**
     * Multipart create or update of a user entity: the user_entity part holds the JSON with one
     * contact; an image part is stored and its path replaces that contact's logo_url or cover_url.
     */
    private JsonObject userEntity(HttpExchange exchange, String id, JsonObject stored) throws IOException {
        Map<String, Part> parts = multipart(exchange);
        if (!parts.containsKey("user_entity")) {
            throw new Status(400, "user_entity part missing");
        }
        JsonObject userEntity = JsonParser.parseString(new String(parts.get("user_entity").content,
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray sentContacts = userEntity.getAsJsonArray("contacts");
        if (sentContacts == null || sentContacts.size() == 0) {
            throw new Status(400, "a user entity holds one contact");
        }
        JsonObject contact = sentContacts.get(0).getAsJsonObject();
        JsonObject storedContact = stored == null ? null
                : stored.getAsJsonArray("contacts").get(0).getAsJsonObject();
        if (storedContact != null && !contact.has("object_id")) {
            contact.add("object_id", storedContact.get("object_id"));
        }
        for (String image : new String[]{"logo_url", "cover_url"}) {
            Part file = parts.get(image);
            String path = text(contact, image);
            if (file != null) {
                String name = file.fileName == null ? "" : file.fileName;
                path = "uploads/" + id + "-" + (++lastId) + name.substring(Math.max(0, name.lastIndexOf('.')));
                files.put(path, file);
            } else if (path == null && storedContact != null) {
                path = text(storedContact, image);
            }
            contact.addProperty(image, path == null ? "" : path);
        }
        JsonArray contacts = new JsonArray();
        contacts.add(contact);
        userEntity.add("contacts", contacts);
        userEntity.addProperty("object_id", id);
        userEntity.add("logo_url", contact.get("logo_url"));
        userEntity.addProperty("contact_count", 1);
        userEntity.addProperty("updated_at", dateFormat.format(new Date()));
        stamp(userEntity);
        return userEntity;
    }

    /** Notifications of the services the user follows, newest first; none for a guest. */
    private JsonArray notifications(User user) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : catalog.getAsJsonArray("notifications")) {
            if (user != null && user.services.contains(text(element.getAsJsonObject(), "service_object_id"))) {
                found.add(element.getAsJsonObject());
            }
        }
        found.sort((a, b) -> text(b, "date").compareTo(text(a, "date")));
        JsonArray answer = new JsonArray();
        found.forEach(answer::add);
        return answer;
    }

    /** Gives every nested object that lacks them an object_id and an updated_at. */
    private void stamp(JsonElement element) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(this::stamp);
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (!object.has("object_id")) {
                object.addProperty("object_id", "o" + (++lastId));
            }
            if (!object.has("updated_at")) {
                object.addProperty("updated_at", dateFormat.format(new Date()));
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                stamp(entry.getValue());
            }
        }
    }

    // ----- places (DexMapApi)

    /** Nearby search by keyword (ranked by distance, or by rating within radius) and details by id. */
    private JsonObject places(String call, Map<String, String> query) {
        JsonObject answer = new JsonObject();
        JsonArray results = new JsonArray();
        String status = "OK";
        if (!query.containsKey("key")) {
            status = "REQUEST_DENIED";
        } else if (call.equals("nearbysearch/json")) {
            String[] location = query.containsKey("location") ? query.get("location").split(",") : new String[0];
            boolean byDistance = "distance".equals(query.get("rankby"));
            String keyword = query.get("keyword");
            // A distance ranking is accepted here only with a keyword, and name or type are never
            // read. The public nearby search also accepts name or type in place of a keyword.
            if (location.length != 2 || (byDistance && keyword == null)) {
                status = "INVALID_REQUEST";
            } else {
                double lat = Double.parseDouble(location[0]), lng = Double.parseDouble(location[1]);
                // A missing radius falls back to 50 km in this stub. The public nearby search
                // requires a radius unless it ranks by distance.
                double radius = query.containsKey("radius") ? Double.parseDouble(query.get("radius")) : 50000;
                List<JsonObject> found = new ArrayList<>();
                Map<JsonObject, Double> distances = new HashMap<>();
                for (JsonElement element : catalog.getAsJsonArray("places")) {
                    JsonObject place = element.getAsJsonObject();
                    JsonObject at = place.getAsJsonObject("geometry").getAsJsonObject("location");
                    double distance = distance(lat, lng, at.get("lat").getAsDouble(), at.get("lng").getAsDouble());
                    if (matches(place, keyword) && (byDistance || distance <= radius)) {
                        found.add(place);
                        distances.put(place, distance);
                    }
                }
                // Without rankby=distance this stub orders by rating, highest first. The public
                // nearby search orders by prominence instead.
                found.sort(byDistance ? (a, b) -> Double.compare(distances.get(a), distances.get(b))
                        : (a, b) -> Float.compare(b.get("rating").getAsFloat(), a.get("rating").getAsFloat()));
                // The stub stops at 20 results and gives no next_page_token. The public nearby
                // search returns further pages through that token.
                for (JsonObject place : found.subList(0, Math.min(20, found.size()))) {
                    JsonObject summary = place.deepCopy();
                    summary.remove("tags");
                    DETAIL_KEYS.forEach(summary::remove);
                    results.add(summary);
                }
                status = found.isEmpty() ? "ZERO_RESULTS" : "OK";
            }
        } else if (call.equals("details/json")) {
            status = query.containsKey("placeid") ? "NOT_FOUND" : "INVALID_REQUEST";
            for (JsonElement element : catalog.getAsJsonArray("places")) {
                if (text(element.getAsJsonObject(), "place_id").equals(query.get("placeid"))) {
                    JsonObject place = element.getAsJsonObject().deepCopy();
                    place.remove("tags");
                    answer.add("result", place);
                    status = "OK";
                }
            }
            answer.addProperty("status", status);
            return answer;
        } else {
            throw new Status(404, "no such resource");
        }
        answer.add("results", results);
        answer.addProperty("status", status);
        return answer;
    }

    /** Every word of the keyword (or its singular) is in the place's name, address, types or tags. */
    private static boolean matches(JsonObject place, String keyword) {
        if (keyword == null) {
            return true;
        }
        String text = plain(text(place, "name") + " " + text(place, "vicinity") + " " + place.get("types")
                + " " + place.get("tags"));
        for (String word : plain(keyword).split("\\s+")) {
            if (!text.contains(word) && !(word.endsWith("s") && text.contains(word.substring(0, word.length() - 1)))) {
                return false;
            }
        }
        return true;
    }

    /** Metres between two coordinates (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ----- weather (DexWeatherApi)

    /**
     * The stored series of the city nearest to lat/lon, in 3-hour steps from the current step, in
     * the requested units (metric: Celsius, imperial: Fahrenheit, none: Kelvin).
     */
    private JsonObject forecast(Map<String, String> query) {
        if (!query.containsKey("appid")) {
            throw new Status(401, "invalid API key");
        } else if (!query.containsKey("lat") || !query.containsKey("lon")) {
            throw new Status(400, "nothing to geocode");
        }
        double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
        JsonObject city = null;
        for (JsonElement element : catalog.getAsJsonArray("forecasts")) {
            JsonObject candidate = element.getAsJsonObject();
            if (city == null || distance(lat, lon, candidate.get("lat").getAsDouble(), candidate.get("lon").getAsDouble())
                    < distance(lat, lon, city.get("lat").getAsDouble(), city.get("lon").getAsDouble())) {
                city = candidate;
            }
        }
        String units = String.valueOf(query.get("units"));
        long start = System.currentTimeMillis() / 1000 / 10800 * 10800;
        JsonArray list = new JsonArray();
        for (JsonElement element : city.getAsJsonArray("entries")) {
            JsonObject stored = element.getAsJsonObject();
            JsonObject main = new JsonObject();
            for (String key : new String[]{"temp", "temp_min", "temp_max"}) {
                double celsius = stored.get(key).getAsDouble();
                double value = units.equals("metric") ? celsius : units.equals("imperial") ? celsius * 9 / 5 + 32 : celsius + 273.15;
                main.addProperty(key, Math.round(value * 100) / 100.0);
            }
            main.add("humidity", stored.get("humidity"));
            JsonObject weather = new JsonObject();
            weather.add("id", stored.get("id"));
            weather.add("description", stored.get("description"));
            JsonArray weathers = new JsonArray();
            weathers.add(weather);
            JsonObject entry = new JsonObject();
            entry.addProperty("dt", start + stored.get("hours").getAsLong() * 3600);
            entry.add("main", main);
            entry.add("weather", weathers);
            list.add(entry);
        }
        JsonObject answer = new JsonObject();
        // cod is a number here. The public forecast API sends it as the string "200".
        answer.addProperty("cod", 200);
        answer.addProperty("cnt", list.size());
        answer.add("list", list);
        JsonObject cityAnswer = new JsonObject();
        // The city holds only its name here. The public forecast API's city object also carries an
        // id, coordinates and a country.
        cityAnswer.add("name", city.get("name"));
        answer.add("city", cityAnswer);
        return answer;
    }

    // ----- HTTP plumbing

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static JsonElement body(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
    }

    private static Map<String, Part> multipart(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/") || !boundary.find()) {
            throw new Status(400, "multipart body expected");
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        InputStream in = exchange.getRequestBody();
        for (int n; (n = in.read(buffer)) > 0; ) {
            read.write(buffer, 0, n);
        }
        byte[] body = read.toByteArray();
        Map<String, Part> parts = new HashMap<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                throw new Status(400, "malformed multipart body");
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.name = header(headers, "\\bname=\"([^\"]*)\"");
            part.fileName = header(headers, "filename=\"([^\"]*)\"");
            part.type = header(headers, "(?i)content-type:\\s*(\\S[^\\r\\n]*)");
            part.content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            parts.put(part.name, part);
            at = next;
        }
        return parts;
    }

    private static String header(String headers, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] sought, int from) {
        for (int i = from; i <= data.length - sought.length; i++) {
            int j = 0;
            while (j < sought.length && data[i + j] == sought[j]) {
                j++;
            }
            if (j == sought.length) {
                return i;
            }
        }
        return -1;
    }

    /** An empty body (Content-Length: 0) when there is nothing to answer. */
    private static void send(HttpExchange exchange, int status, JsonElement answer) throws IOException {
        if (answer == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Lower case without accents, for name and keyword matching. */
    private static String plain(String text) {
        return Normalizer.normalize(String.valueOf(text), Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
    }
}
