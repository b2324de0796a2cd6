// Part of the stand-in for the app's backend: what it stores in memory, and the rules that turn
// the app's calls into replies. Every reply is computed here from the stored records.
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

final class Store {

	/** A call the store refuses; the HTTP status goes with it. */
	static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static final int PAGE_SIZE = 20;
	/** Miles around a position for the local feed and local hookups when the app sends no radius. */
	static final double NEARBY_MILES = 50;
	/** A new spot takes the city of the nearest seeded place within this many miles. */
	static final double CITY_MILES = 30;
	static final int FEED_LENGTH = 50;

	// Every method runs under the store's lock (see Server), so one formatter serves all.
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy hh:mm:ss aa", Locale.US);

	static final class Sport {
		String id, name;
	}

	static final class Member {
		String id, label, first = "", last = "", email = "", password = "", postalCode = "", city = "", state = "";
		Date birth, created = new Date();
		int gender;
		boolean brand, locked;
		List<String> sports = new ArrayList<>();
		byte[] headshot;
		String facebookId, facebookToken;
	}

	static final class Spot {
		String id, name, description = "", createdBy = "", street = "", city = "", state = "", zip = "", phone = "",
				email = "", website = "";
		double lat, lon;
		int type;
		List<String> sports = new ArrayList<>();
		Date created = new Date();
		Set<String> favouriteOf = new LinkedHashSet<>();
	}

	static final class Session {
		String id, member, spot = "", sport = "", notes = "", route = "";
		Date start, end, created = new Date();
		int conditions;
		float maxSpeed, averageSpeed, hangTime, distance, rotations;
	}

	static final class Review {
		String id, postedBy, spot = "", member = "", comments = "";
		int rating;
		Date created = new Date();
	}

	static final class Comment {
		String id, postedBy, member = "", spot = "", session = "", body = "";
		Date created = new Date();
	}

	static final class Media {
		String id, member, spot = "", session = "", target = "";
		byte[] bytes;
		Date created = new Date();
	}

	static final class Promotion {
		int id;
		String spot, title, name, description, offeredBy, link;
		int savings, savingsType, clicks;
		boolean online;
	}

	static final class Place {
		String name, city, state, postalCode, humidity, wind, icon;
		double lat, lon;
		int temp, high, low;
	}

	final Map<String, Sport> sports = new LinkedHashMap<>();
	final Map<String, Member> members = new LinkedHashMap<>();
	final Map<String, Spot> spots = new LinkedHashMap<>();
	final Map<String, Session> sessions = new LinkedHashMap<>();
	final Map<String, Review> reviews = new LinkedHashMap<>();
	final Map<String, Comment> comments = new LinkedHashMap<>();
	final Map<String, Media> media = new LinkedHashMap<>();
	final Map<Integer, Promotion> promotions = new LinkedHashMap<>();
	final List<Place> places = new ArrayList<>();
	/** API token to member id. */
	final Map<String, String> tokens = new HashMap<>();
	/** Member id to the ids of the members it follows. */
	final Map<String, Set<String>> following = new HashMap<>();
	final List<String> clicks = new ArrayList<>();
	final List<String> errorReports = new ArrayList<>();

	// ---------------------------------------------------------------- seed

	@SuppressWarnings("unchecked")
	Store(Map<String, Object> seed) {
		for (Object o : list(seed, "Sports")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Sport s = new Sport();
			s.id = text(m, "Sport_ID");
			s.name = text(m, "Name");
			sports.put(s.id, s);
		}
		for (Object o : list(seed, "Places")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Place p = new Place();
			p.name = text(m, "Name");
			p.city = text(m, "City");
			p.state = text(m, "State");
			p.postalCode = text(m, "PostalCode");
			p.lat = number(m, "Lat");
			p.lon = number(m, "Lon");
			p.temp = (int) number(m, "Temp_F");
			p.high = (int) number(m, "HighToday_F");
			p.low = (int) number(m, "LowToday_F");
			p.humidity = text(m, "Humidity");
			p.wind = text(m, "Wind");
			p.icon = text(m, "Icon");
			places.add(p);
		}
		for (Object o : list(seed, "Members")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Member x = new Member();
			x.id = text(m, "Member_ID");
			x.label = text(m, "DisplayName");
			x.first = text(m, "FirstName");
			x.last = text(m, "LastName");
			x.email = text(m, "EmailAddress");
			x.password = text(m, "Password");
			x.birth = parseDate(text(m, "BirthDate"));
			x.gender = (int) number(m, "Gender");
			x.postalCode = text(m, "PostalCode");
			x.brand = Boolean.TRUE.equals(m.get("Brand"));
			x.locked = Boolean.TRUE.equals(m.get("Locked"));
			for (Object sport : list(m, "Sports")) {
				x.sports.add((String) sport);
			}
			placeCity(x);
			members.put(x.id, x);
		}
		for (Object o : list(seed, "Spots")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Spot s = new Spot();
			s.id = text(m, "Spot_ID");
			s.name = text(m, "Name");
			s.description = text(m, "Description");
			s.type = (int) number(m, "SpotType");
			s.lat = number(m, "Lat");
			s.lon = number(m, "Lon");
			s.createdBy = text(m, "CreatedBy");
			s.street = text(m, "StreetAddress");
			s.city = text(m, "City");
			s.state = text(m, "State");
			s.zip = text(m, "ZipCode");
			s.phone = text(m, "PhoneNumber");
			s.email = text(m, "EmailAddress");
			s.website = text(m, "Website");
			for (Object sport : list(m, "Sports")) {
				s.sports.add((String) sport);
			}
			spots.put(s.id, s);
		}
		for (Object o : list(seed, "Promotions")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Promotion p = new Promotion();
			p.id = (int) number(m, "PPC_Promotion_ID");
			p.spot = text(m, "Spot_ID");
			p.title = text(m, "Title");
			p.name = text(m, "Name");
			p.description = text(m, "Description");
			p.offeredBy = text(m, "OfferedBy");
			p.link = text(m, "Link");
			p.savings = (int) number(m, "EstimatedSavings");
			p.savingsType = (int) number(m, "EstimatedSavingsType");
			p.online = Boolean.TRUE.equals(m.get("OnlineDeal"));
			promotions.put(p.id, p);
		}
	}

	private static List<?> list(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v instanceof List ? (List<?>) v : Collections.emptyList();
	}

	private static String text(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? "" : v.toString();
	}

	private static double number(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v instanceof Number ? ((Number) v).doubleValue() : 0;
	}

	// ---------------------------------------------------------------- helpers

	private static String param(Map<String, String> p, String name) {
		String v = p.get(name.toLowerCase(Locale.US));
		return v == null ? "" : v;
	}

	private static double number(String text, double otherwise) {
		try {
			double d = Double.parseDouble(text.trim());
			return Double.isNaN(d) ? otherwise : d;
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static int integer(String text, int otherwise) {
		double d = number(text, Double.NaN);
		return Double.isNaN(d) ? otherwise : (int) d;
	}

	private static String newId() {
		return UUID.randomUUID().toString();
	}

	Date parseDate(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		try {
			return dateFormat.parse(text);
		} catch (ParseException e) {
			try {
				return new SimpleDateFormat("M/d/yyyy", Locale.US).parse(text);
			} catch (ParseException e2) {
				return null;
			}
		}
	}

	private String format(Date d) {
		return dateFormat.format(d);
	}

	private static String timeSpan(Date d) {
		long seconds = Math.max(0, (System.currentTimeMillis() - d.getTime()) / 1000);
		long[] sizes = { 365L * 86400, 30L * 86400, 86400, 3600, 60 };
		String[] names = { "year", "month", "day", "hour", "minute" };
		for (int i = 0; i < sizes.length; i++) {
			long n = seconds / sizes[i];
			if (n > 0) {
				return n + " " + names[i] + (n > 1 ? "s" : "") + " ago";
			}
		}
		return "just now";
	}

	/** Great-circle distance in miles (haversine). */
	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static int age(Date birth) {
		Calendar dob = Calendar.getInstance();
		dob.setTime(birth);
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
		if (dob.get(Calendar.MONTH) > today.get(Calendar.MONTH) || (dob.get(Calendar.MONTH) == today.get(Calendar.MONTH)
				&& dob.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/** The member the call is about: Member_ID, or the member the API token belongs to. */
	private String memberOf(Map<String, String> p) {
		String id = param(p, "Member_ID");
		return id.isEmpty() ? asker(p) : id;
	}

	/** The member making the call: the API token's member, or else Member_ID. */
	private String asker(Map<String, String> p) {
		String id = tokens.get(param(p, "APIToken"));
		return id != null ? id : param(p, "Member_ID");
	}

	private Member member(String id) {
		Member m = members.get(id);
		if (m == null) {
			throw new Failure(404, "no member " + id);
		}
		return m;
	}

	private Spot spot(String id) {
		Spot s = spots.get(id);
		if (s == null) {
			throw new Failure(404, "no spot " + id);
		}
		return s;
	}

	private void placeCity(Member m) {
		for (Place p : places) {
			if (!m.postalCode.isEmpty() && p.postalCode.equals(m.postalCode)) {
				m.city = p.city;
				m.state = p.state;
			}
		}
	}

	private Place nearestPlace(double lat, double lon) {
		Place best = null;
		for (Place p : places) {
			if (best == null || miles(lat, lon, p.lat, p.lon) < miles(lat, lon, best.lat, best.lon)) {
				best = p;
			}
		}
		return best;
	}

	private Set<String> follows(String id) {
		return following.computeIfAbsent(id, k -> new LinkedHashSet<>());
	}

	private List<Member> followersOf(String id) {
		List<Member> out = new ArrayList<>();
		for (Member m : members.values()) {
			if (follows(m.id).contains(id)) {
				out.add(m);
			}
		}
		return out;
	}

	/** The member's spots: those it created and those it marked as favourites. */
	private List<Spot> spotsOf(String id) {
		List<Spot> out = new ArrayList<>();
		for (Spot s : spots.values()) {
			if (s.createdBy.equals(id) || s.favouriteOf.contains(id)) {
				out.add(s);
			}
		}
		return out;
	}

	private String spotOf(Comment c) {
		if (!c.spot.isEmpty()) {
			return c.spot;
		}
		Session s = sessions.get(c.session);
		return s == null ? "" : s.spot;
	}

	/** Sports of a member: those it chose, then those of its sessions. */
	private List<Sport> sportsOfMember(Member m) {
		Set<String> ids = new LinkedHashSet<>(m.sports);
		for (Session s : sessions.values()) {
			if (s.member.equals(m.id)) {
				ids.add(s.sport);
			}
		}
		return sportList(ids);
	}

	/** Sports of a spot: those given when it was made, then those of the sessions there. */
	private List<Sport> sportsOfSpot(Spot spot) {
		Set<String> ids = new LinkedHashSet<>(spot.sports);
		for (Session s : sessions.values()) {
			if (s.spot.equals(spot.id)) {
				ids.add(s.sport);
			}
		}
		return sportList(ids);
	}

	private List<Sport> sportList(Set<String> ids) {
		List<Sport> out = new ArrayList<>();
		for (String id : ids) {
			if (sports.containsKey(id)) {
				out.add(sports.get(id));
			}
		}
		return out;
	}

	private static String names(List<Sport> list) {
		StringBuilder out = new StringBuilder();
		for (Sport s : list) {
			out.append(out.length() > 0 ? ", " : "").append(s.name);
		}
		return out.toString();
	}

	/** Members who posted a session, review, photo or comment at the spot. */
	private Set<String> membersAt(String spotId) {
		Set<String> ids = new LinkedHashSet<>();
		for (Session s : sessions.values()) {
			if (s.spot.equals(spotId)) {
				ids.add(s.member);
			}
		}
		for (Review r : reviews.values()) {
			if (r.spot.equals(spotId)) {
				ids.add(r.postedBy);
			}
		}
		for (Media m : media.values()) {
			if (m.spot.equals(spotId)) {
				ids.add(m.member);
			}
		}
		for (Comment c : comments.values()) {
			if (spotOf(c).equals(spotId)) {
				ids.add(c.postedBy);
			}
		}
		ids.retainAll(members.keySet());
		return ids;
	}

	private static <T> List<T> newestFirst(List<T> list) {
		Collections.reverse(list);
		return list;
	}

	// ---------------------------------------------------------------- reply shapes

	Map<String, Object> memberJson(Member m) {
		int sessionCount = 0, photoCount = 0, reviewCount = 0, updateCount = 0, brandCount = 0;
		for (Session s : sessions.values()) {
			sessionCount += s.member.equals(m.id) ? 1 : 0;
		}
		for (Media x : media.values()) {
			photoCount += x.member.equals(m.id) || x.target.equals(m.id) ? 1 : 0;
		}
		for (Review r : reviews.values()) {
			reviewCount += r.member.equals(m.id) ? 1 : 0;
		}
		for (Comment c : comments.values()) {
			updateCount += c.postedBy.equals(m.id) ? 1 : 0;
		}
		for (String id : follows(m.id)) {
			brandCount += members.containsKey(id) && members.get(id).brand ? 1 : 0;
		}
		Map<String, Object> out = Json.obj("Member_ID", m.id, "PublicLabel", m.label, "FirstName", m.first,
				"LastName", m.last, "City", m.city, "State", m.state);
		if (m.birth != null) {
			out.put("BirthDate", format(m.birth));
		}
		out.putAll(Json.obj("Gender", m.gender, "TotalFollowers", followersOf(m.id).size(),
				"TotalBrandConnections", brandCount, "TotalPhotos", photoCount, "TotalRating", reviewCount,
				"TotalUpdates", updateCount, "TotalSpots", spotsOf(m.id).size(), "TotalSessions", sessionCount));
		return out;
	}

	/** A spot, with TotalActivity and with MyActivity for the member asking. */
	Map<String, Object> spotJson(Spot s, String askerId) {
		int sessionCount = 0, photoCount = 0, reviewCount = 0, mySessions = 0, myPhotos = 0, myReviews = 0;
		float ratingSum = 0;
		for (Session x : sessions.values()) {
			if (x.spot.equals(s.id)) {
				sessionCount++;
				mySessions += x.member.equals(askerId) ? 1 : 0;
			}
		}
		for (Media x : media.values()) {
			if (x.spot.equals(s.id)) {
				photoCount++;
				myPhotos += x.member.equals(askerId) ? 1 : 0;
			}
		}
		for (Review x : reviews.values()) {
			if (x.spot.equals(s.id)) {
				reviewCount++;
				ratingSum += x.rating;
				myReviews += x.postedBy.equals(askerId) ? 1 : 0;
			}
		}
		Set<String> present = membersAt(s.id);
		int friends = 0;
		for (String id : follows(askerId)) {
			friends += present.contains(id) ? 1 : 0;
		}
		Member creator = members.get(s.createdBy);
		String cityState = s.city.isEmpty() || s.state.isEmpty() ? s.city + s.state : s.city + ", " + s.state;
		String address = s.street.isEmpty() ? cityState : s.street + ", " + cityState;
		if (!s.zip.isEmpty()) {
			address += " " + s.zip;
		}
		return Json.obj("Spot_ID", s.id, "Name", s.name, "Description", s.description, "City", s.city,
				"State", s.state, "StreetAddress", s.street, "ZipCode", s.zip, "FormattedCityState", cityState,
				"FormattedAddress", address, "PhoneNumber", s.phone, "EmailAddress", s.email, "Website", s.website,
				"Sports", names(sportsOfSpot(s)), "SpotType", s.type, "Lat", s.lat, "Lon", s.lon,
				"AverageReviewsRating", reviewCount == 0 ? 0f : ratingSum / reviewCount,
				"CreatedBy", s.createdBy, "MemberPublicLabel", creator == null ? "" : creator.label,
				"CreatedDate", format(s.created),
				"TotalActivity", Json.obj("TotalMembers", present.size(), "TotalSessions", sessionCount,
						"TotalPhotos", photoCount, "TotalReviews", reviewCount, "TotalVideos", 0),
				"MyActivity", Json.obj("MyTotalFriends", friends, "MyTotalVideos", 0, "TotalPhotos", myPhotos,
						"TotalReviews", myReviews, "TotalSessions", mySessions));
	}

	/** The spot of an activity that happened at no spot. */
	private static Map<String, Object> noSpot() {
		return Json.obj("Spot_ID", "", "Name", "", "City", "", "State", "", "FormattedCityState", "", "Sports", "",
				"SpotType", 0, "Lat", 0.0, "Lon", 0.0, "AverageReviewsRating", 0f);
	}

	Map<String, Object> sessionJson(Session s, boolean withRoute) {
		Member m = members.get(s.member);
		Spot spot = spots.get(s.spot);
		Sport sport = sports.get(s.sport);
		int photos = 0;
		for (Media x : media.values()) {
			photos += x.session.equals(s.id) ? 1 : 0;
		}
		String[] conditions = { "", "poor", "fair", "good", "great", "epic" };
		Map<String, Object> out = Json.obj("Session_ID", s.id, "Member_ID", s.member,
				"MemberPublicLabel", m == null ? "" : m.label, "Spot_ID", s.spot,
				"SpotName", spot == null ? "" : spot.name, "Sport_ID", s.sport,
				"SportName", sport == null ? "" : sport.name, "StartDate", format(s.start), "EndDate", format(s.end),
				"CreatedDate", format(s.created), "Notes", s.notes,
				"Conditions", conditions[Math.max(0, Math.min(5, s.conditions))], "ConditionsRating", s.conditions,
				"PersonalRating", 0, "MaxSpeed", s.maxSpeed, "AverageSpeed", s.averageSpeed, "Distance", s.distance,
				"HangTime", s.hangTime, "Rotations", s.rotations, "TotalPhotos", photos);
		if (withRoute) {
			out.put("GeoRoute", Json.write(route(s.route)));
		}
		return out;
	}

	/** The kept route as points holding only lat and lon. */
	private static List<Object> route(String text) {
		List<Object> points = new ArrayList<>();
		try {
			for (Object o : (List<?>) Json.parse(text)) {
				Map<?, ?> point = (Map<?, ?>) o;
				points.add(Json.obj("lat", point.get("lat"), "lon", point.get("lon")));
			}
		} catch (RuntimeException e) {
			// no route, or not a list of points
		}
		return points;
	}

	Map<String, Object> reviewJson(Review r) {
		Member m = members.get(r.postedBy);
		return Json.obj("Review_ID", r.id, "PostedBy", r.postedBy, "MemberPublicLabel", m == null ? "" : m.label,
				"Member_ID", r.member, "Spot_ID", r.spot, "Rating", r.rating, "Comments", r.comments,
				"CreatedDate", format(r.created));
	}

	Map<String, Object> commentJson(Comment c) {
		return Json.obj("Comment_ID", c.id, "Body", c.body, "Spot_ID", spotOf(c), "Session_ID", c.session,
				"Member_ID", c.member, "PostedBy", c.postedBy, "CreatedDate", format(c.created));
	}

	static Map<String, Object> mediaJson(Media m) {
		return Json.obj("Media_ID", m.id, "ThumbnailURI", "media/" + m.id + "_thumb.jpg", "URI", "media/" + m.id + ".jpg");
	}

	Map<String, Object> promotionJson(Promotion p) {
		Spot s = spots.get(p.spot);
		return Json.obj("PPC_Promotion_ID", p.id, "Title", p.title, "Name", p.name, "Description", p.description,
				"OfferedBy", p.offeredBy, "Link", p.link, "Locations", s == null ? "" : s.id + "^" + s.name,
				"EstimatedSavings", p.savings, "EstimatedSavingsType", p.savingsType, "OnlineDeal", p.online,
				"TotalClicks", p.clicks);
	}

	/**
	 * One page of a list: {"Info":{...},"Results":[...]}. Without a Page parameter the whole list is
	 * one page.
	 */
	private static Map<String, Object> page(List<?> all, Map<String, String> p) {
		boolean paged = p.containsKey("page");
		int size = paged ? PAGE_SIZE : Math.max(1, all.size());
		int page = paged ? Math.max(1, integer(param(p, "Page"), 1)) : 1;
		int from = Math.min(all.size(), (page - 1) * size);
		int to = Math.min(all.size(), from + size);
		List<?> results = all.subList(from, to);
		return Json.obj("Info", Json.obj("StartRecord", results.isEmpty() ? 0 : from + 1,
				"EndRecord", results.isEmpty() ? 0 : to, "ResultsPerPage", size,
				"TotalPages", (all.size() + size - 1) / size, "TotalRecords", all.size()),
				"Results", new ArrayList<>(results));
	}

	private Map<String, Object> memberPage(List<Member> list, Map<String, String> p) {
		List<Object> out = new ArrayList<>();
		for (Member m : list) {
			out.add(memberJson(m));
		}
		return page(out, p);
	}

	private Map<String, Object> spotPage(List<Spot> list, Map<String, String> p) {
		List<Object> out = new ArrayList<>();
		for (Spot s : list) {
			out.add(spotJson(s, asker(p)));
		}
		return page(out, p);
	}

	// ---------------------------------------------------------------- members

	Object authenticate(Map<String, String> p) {
		String name = param(p, "DisplayNameOREmailAddress");
		Member found = null;
		for (Member m : members.values()) {
			if (!name.isEmpty() && (name.equalsIgnoreCase(m.label) || name.equalsIgnoreCase(m.email))) {
				found = m;
			}
		}
		int status;
		if (found == null || !found.password.equals(param(p, "Password"))) {
			status = 1;
		} else if (found.locked) {
			status = 3;
		} else if (found.birth != null && age(found.birth) < 13) {
			// the member is known, so the app may still greet it by name
			status = 2;
		} else {
			status = 0;
		}
		String token = "";
		if (status == 0 || status == 2) {
			token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, found.id);
		}
		return Json.obj("Status", status, "Member_ID", token.isEmpty() ? "" : found.id, "APIToken", token);
	}

	Object createMember(Map<String, String> p) {
		Member m = new Member();
		m.id = newId();
		m.first = param(p, "FirstName");
		m.last = param(p, "LastName");
		m.label = param(p, "DisplayName");
		if (m.label.isEmpty()) {
			m.label = (m.first + " " + m.last).trim();
		}
		m.email = param(p, "EmailAddress");
		for (Member other : members.values()) {
			if (other.label.equalsIgnoreCase(m.label) || (!m.email.isEmpty() && other.email.equalsIgnoreCase(m.email))) {
				throw new Failure(409, "display name or e-mail address already taken");
			}
		}
		m.password = param(p, "Password");
		m.birth = parseDate(param(p, "BirthDate"));
		m.gender = integer(param(p, "Gender"), 0);
		m.postalCode = param(p, "PostalCode");
		placeCity(m);
		if (sports.containsKey(param(p, "DefaultSport"))) {
			m.sports.add(param(p, "DefaultSport"));
		}
		members.put(m.id, m);
		return memberJson(m);
	}

	Object getMember(Map<String, String> p) {
		return memberJson(member(memberOf(p)));
	}

	Object getMemberByEmail(Map<String, String> p) {
		String email = param(p, "EmailAddress");
		for (Member m : members.values()) {
			if (!email.isEmpty() && m.email.equalsIgnoreCase(email)) {
				return memberJson(m);
			}
		}
		return null;
	}

	Object sportsList(Map<String, String> p) {
		return names(sportsOfMember(member(memberOf(p))));
	}

	Object membersFollowing(Map<String, String> p, boolean brands) {
		List<Member> out = new ArrayList<>();
		for (String id : follows(memberOf(p))) {
			Member m = members.get(id);
			if (m != null && m.brand == brands) {
				out.add(m);
			}
		}
		return memberPage(out, p);
	}

	Object followers(Map<String, String> p) {
		return memberPage(followersOf(memberOf(p)), p);
	}

	Object isFollowing(Map<String, String> p) {
		return follows(memberOf(p)).contains(param(p, "DestinationMember_ID"));
	}

	/** Follows, or with Direction 1 stops following; the reply is the new state. */
	Object follow(Map<String, String> p) {
		String who = memberOf(p);
		member(who);
		String whom = member(param(p, "DestinationMember_ID")).id;
		if ("1".equals(param(p, "Direction"))) {
			follows(who).remove(whom);
		} else {
			follows(who).add(whom);
		}
		return follows(who).contains(whom);
	}

	Object unfollow(Map<String, String> p) {
		follows(memberOf(p)).remove(param(p, "DestinationMember_ID"));
		return true;
	}

	Object brands(Map<String, String> p) {
		List<Member> out = new ArrayList<>();
		for (Member m : members.values()) {
			if (m.brand) {
				out.add(m);
			}
		}
		out.sort(Comparator.comparing(m -> m.label.toLowerCase(Locale.US)));
		return memberPage(out, p);
	}

	Object mapFacebook(Map<String, String> p) {
		Member m = member(memberOf(p));
		m.facebookId = param(p, "Facebook_ID");
		m.facebookToken = param(p, "AccessToken");
		return true;
	}

	// ---------------------------------------------------------------- sports

	Object allSports() {
		List<Object> out = new ArrayList<>();
		for (Sport s : sports.values()) {
			out.add(Json.obj("Sport_ID", s.id, "Name", s.name));
		}
		return out;
	}

	Object sportsByMember(Map<String, String> p) {
		List<Object> out = new ArrayList<>();
		Member m = members.get(memberOf(p));
		if (m != null) {
			for (Sport s : sportsOfMember(m)) {
				out.add(Json.obj("Sport_ID", s.id, "Name", s.name));
			}
		}
		return out;
	}

	/**
	 * The edit-sports page (www.sportsfeed.example/members/editsports.aspx): a form with a checkbox
	 * per sport, ticked for the API token's member. Posting it replaces the member's sports.
	 */
	String editSportsPage(Map<String, String> p, boolean post) {
		String id = tokens.get(param(p, "APIToken"));
		if (id == null) {
			throw new Failure(401, "unknown API token");
		}
		Member m = member(id);
		if (post) {
			m.sports.clear();
			for (Sport s : sports.values()) {
				if (!param(p, s.id).isEmpty()) {
					m.sports.add(s.id);
				}
			}
		}
		StringBuilder page = new StringBuilder("<html><body><form method=\"post\" action=\"editsports.aspx?APIToken=")
				.append(param(p, "APIToken")).append("\">");
		for (Sport s : sports.values()) {
			page.append("<p><label><input type=\"checkbox\" name=\"").append(s.id).append('"')
					.append(m.sports.contains(s.id) ? " checked" : "").append('>').append(s.name).append("</label></p>");
		}
		return page.append("<p><input type=\"submit\" value=\"Save\"></p></form></body></html>").toString();
	}

	// ---------------------------------------------------------------- spots

	Object getSpot(Map<String, String> p) {
		return spotJson(spot(param(p, "Spot_ID")), asker(p));
	}

	/**
	 * Spots within Radius miles of CenterLAT/CenterLON, nearest first, of the sport Sport_ID when
	 * given; with MemberSpotsOnly=true only the member's spots.
	 */
	Object getSpots(Map<String, String> p) {
		double lat = number(param(p, "CenterLAT"), Double.NaN);
		double lon = number(param(p, "CenterLON"), Double.NaN);
		for (Spot s : spots.values()) {
			// a list around a named spot
			if (Double.isNaN(lat) && s.name.equalsIgnoreCase(param(p, "spot_name"))) {
				lat = s.lat;
				lon = s.lon;
			}
		}
		double radius = number(param(p, "Radius"), Double.POSITIVE_INFINITY);
		List<Spot> candidates = "true".equalsIgnoreCase(param(p, "MemberSpotsOnly"))
				? spotsOf(memberOf(p)) : new ArrayList<>(spots.values());
		List<Spot> out = new ArrayList<>();
		for (Spot s : candidates) {
			if (ofSport(s, param(p, "Sport_ID"))
					&& (Double.isNaN(lat) || Double.isNaN(lon) || miles(lat, lon, s.lat, s.lon) <= radius)) {
				out.add(s);
			}
		}
		sortByDistance(out, lat, lon);
		return spotPage(out, p);
	}

	private boolean ofSport(Spot s, String sportId) {
		return sportId.isEmpty() || sportsOfSpot(s).contains(sports.get(sportId));
	}

	private static void sortByDistance(List<Spot> list, double lat, double lon) {
		if (Double.isNaN(lat) || Double.isNaN(lon)) {
			list.sort(Comparator.comparing(s -> s.name.toLowerCase(Locale.US)));
		} else {
			list.sort(Comparator.comparingDouble(s -> miles(lat, lon, s.lat, s.lon)));
		}
	}

	/** Spots whose name holds Query; of one member's spots when Member_ID is given. */
	Object querySpots(Map<String, String> p) {
		String query = param(p, "Query").toLowerCase(Locale.US);
		String memberId = param(p, "Member_ID");
		List<Spot> out = new ArrayList<>();
		for (Spot s : memberId.isEmpty() ? spots.values() : spotsOf(memberId)) {
			if (s.name.toLowerCase(Locale.US).contains(query) && ofSport(s, param(p, "Sport_ID"))) {
				out.add(s);
			}
		}
		sortByDistance(out, Double.NaN, Double.NaN);
		return spotPage(out, p);
	}

	Object spotsByMember(Map<String, String> p) {
		List<Spot> out = newestFirst(spotsOf(memberOf(p)));
		double lat = number(param(p, "Lat"), Double.NaN);
		double lon = number(param(p, "Lon"), Double.NaN);
		if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
			sortByDistance(out, lat, lon);
		}
		return spotPage(out, p);
	}

	Object isFavorite(Map<String, String> p) {
		return spot(param(p, "Spot_ID")).favouriteOf.contains(memberOf(p));
	}

	Object markFavorite(Map<String, String> p) {
		Spot s = spot(param(p, "Spot_ID"));
		String who = member(memberOf(p)).id;
		if ("false".equalsIgnoreCase(param(p, "isFavorite"))) {
			s.favouriteOf.remove(who);
		} else {
			s.favouriteOf.add(who);
		}
		return s.favouriteOf.contains(who);
	}

	Object saveSpot(Map<String, String> p) {
		Spot s = new Spot();
		s.id = newId();
		s.name = param(p, "Spot.Name").trim();
		s.description = param(p, "Spot.Description");
		s.lat = number(param(p, "Spot.Lat"), Double.NaN);
		s.lon = number(param(p, "Spot.Lon"), Double.NaN);
		if (s.name.isEmpty() || Double.isNaN(s.lat) || Double.isNaN(s.lon)) {
			throw new Failure(400, "a spot needs a name and a position");
		}
		s.type = integer(param(p, "Spot.SpotType"), 0);
		s.createdBy = param(p, "Spot.CreatedBy").isEmpty() ? asker(p) : param(p, "Spot.CreatedBy");
		if (sports.containsKey(param(p, "Sport_ID"))) {
			s.sports.add(param(p, "Sport_ID"));
		}
		Place place = nearestPlace(s.lat, s.lon);
		if (place != null && miles(s.lat, s.lon, place.lat, place.lon) <= CITY_MILES) {
			s.city = place.city;
			s.state = place.state;
		}
		spots.put(s.id, s);
		return s.id;
	}

	Object spotMembers(Map<String, String> p) {
		List<Member> out = new ArrayList<>();
		for (String id : membersAt(spot(param(p, "Spot_ID")).id)) {
			out.add(members.get(id));
		}
		return memberPage(out, p);
	}

	// ---------------------------------------------------------------- media

	/** Keeps an upload: a member's headshot, or a photo to be mapped later. */
	Object upload(Map<String, String> p, byte[] bytes, boolean headshot) {
		Member m = member(memberOf(p));
		if (headshot) {
			m.headshot = bytes;
			return Json.obj("Media_ID", newId(), "ThumbnailURI", "headshots/" + m.id + ".jpg",
					"URI", "headshots/" + m.id + ".jpg");
		}
		Media x = new Media();
		x.id = newId();
		x.member = m.id;
		x.bytes = bytes;
		media.put(x.id, x);
		return mediaJson(x);
	}

	Object mapMedia(Map<String, String> p) {
		Media x = media.get(param(p, "Media_ID"));
		if (x == null) {
			throw new Failure(404, "no media " + param(p, "Media_ID"));
		}
		if (!param(p, "Session_ID").isEmpty()) {
			Session s = sessions.get(param(p, "Session_ID"));
			if (s == null) {
				throw new Failure(404, "no session " + param(p, "Session_ID"));
			}
			x.session = s.id;
			x.spot = s.spot;
		} else if (!param(p, "Spot_ID").isEmpty()) {
			x.spot = spot(param(p, "Spot_ID")).id;
		} else if (!param(p, "Member_ID").isEmpty()) {
			x.target = member(param(p, "Member_ID")).id;
		}
		return true;
	}

	/** Photos of a spot, a session or a member (posted by it or on its page), newest first. */
	Object getMedia(Map<String, String> p, Predicate<Media> which) {
		List<Object> out = new ArrayList<>();
		for (Media x : media.values()) {
			if (which.test(x)) {
				out.add(mediaJson(x));
			}
		}
		return page(newestFirst(out), p);
	}

	Object spotMedia(Map<String, String> p) {
		String id = param(p, "Spot_ID");
		return getMedia(p, x -> x.spot.equals(id));
	}

	Object sessionMedia(Map<String, String> p) {
		String id = param(p, "Session_ID");
		return getMedia(p, x -> x.session.equals(id));
	}

	Object memberMedia(Map<String, String> p) {
		String id = memberOf(p);
		return getMedia(p, x -> x.member.equals(id) || x.target.equals(id));
	}

	/**
	 * The kept bytes for an image path under /images/: headshots/ID.jpg, spots/ID.jpg (the spot's
	 * first photo), media/ID.jpg, media/ID_thumb.jpg and media/ID. Null for anything else.
	 */
	byte[] image(String path) {
		String[] parts = path.split("/", 2);
		if (parts.length < 2) {
			return null;
		}
		String id = parts[1].replaceAll("(_thumb)?\\.jpg$", "");
		switch (parts[0]) {
		case "headshots":
			Member m = members.get(id);
			return m == null ? null : m.headshot;
		case "spots":
			for (Media x : media.values()) {
				if (x.spot.equals(id)) {
					return x.bytes;
				}
			}
			return null;
		case "media":
			Media x = media.get(id);
			return x == null ? null : x.bytes;
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- sessions

	/** Both forms: the app's GET, and the logger's POST with GeoRoute and the recorded figures. */
	Object saveSession(Map<String, String> p) {
		Session s = new Session();
		s.id = newId();
		s.member = member(memberOf(p)).id;
		s.spot = param(p, "Spot_ID");
		s.sport = param(p, "Sport_ID");
		s.created = new Date();
		s.start = parseDate(param(p, "StartDate"));
		s.end = parseDate(param(p, "EndDate"));
		if (s.start == null) {
			s.start = s.created;
		}
		if (s.end == null) {
			s.end = s.start;
		}
		s.notes = param(p, "Notes");
		s.conditions = integer(param(p, "ConditionsRating"), 0);
		s.maxSpeed = (float) number(param(p, "MaxSpeed"), 0);
		s.averageSpeed = (float) number(param(p, "AverageSpeed"), 0);
		s.hangTime = (float) number(param(p, "HangTime"), 0);
		s.distance = (float) number(param(p, "Distance"), 0);
		s.rotations = (float) number(param(p, "Rotations"), 0);
		s.route = param(p, "GeoRoute");
		sessions.put(s.id, s);
		return s.id;
	}

	Object getSession(Map<String, String> p) {
		Session s = sessions.get(param(p, "Session_ID"));
		if (s == null) {
			throw new Failure(404, "no session " + param(p, "Session_ID"));
		}
		return sessionJson(s, true);
	}

	Object sessionsBy(Map<String, String> p, boolean bySpot) {
		String id = bySpot ? param(p, "Spot_ID") : memberOf(p);
		List<Session> list = new ArrayList<>();
		for (Session s : sessions.values()) {
			if ((bySpot ? s.spot : s.member).equals(id)) {
				list.add(s);
			}
		}
		list.sort((a, b) -> b.start.compareTo(a.start));
		List<Object> out = new ArrayList<>();
		for (Session s : list) {
			out.add(sessionJson(s, false));
		}
		return page(out, p);
	}

	// ---------------------------------------------------------------- reviews and comments

	Object saveReview(Map<String, String> p) {
		Review r = new Review();
		r.id = newId();
		r.postedBy = param(p, "Review.PostedBy").isEmpty() ? asker(p) : param(p, "Review.PostedBy");
		member(r.postedBy);
		if (!param(p, "Spot_ID").isEmpty()) {
			r.spot = spot(param(p, "Spot_ID")).id;
		} else {
			r.member = member(param(p, "Member_ID")).id;
		}
		r.rating = Math.max(0, Math.min(5, integer(param(p, "Rating"), 0)));
		r.comments = param(p, "Comments");
		reviews.put(r.id, r);
		return true;
	}

	Object reviewsBy(Map<String, String> p, boolean bySpot) {
		String id = bySpot ? param(p, "Spot_ID") : memberOf(p);
		List<Object> out = new ArrayList<>();
		for (Review r : reviews.values()) {
			if ((bySpot ? r.spot : r.member).equals(id)) {
				out.add(reviewJson(r));
			}
		}
		return page(newestFirst(out), p);
	}

	Object saveComment(Map<String, String> p) {
		Comment c = new Comment();
		c.id = newId();
		c.postedBy = param(p, "PostedBy").isEmpty() ? asker(p) : param(p, "PostedBy");
		member(c.postedBy);
		if (!param(p, "Session_ID").isEmpty()) {
			if (!sessions.containsKey(param(p, "Session_ID"))) {
				throw new Failure(404, "no session " + param(p, "Session_ID"));
			}
			c.session = param(p, "Session_ID");
		} else if (!param(p, "Spot_ID").isEmpty()) {
			c.spot = spot(param(p, "Spot_ID")).id;
		} else {
			c.member = member(param(p, "Member_ID")).id;
		}
		c.body = param(p, "Body");
		comments.put(c.id, c);
		return true;
	}

	/** Comments on the member's page, and those PostedBy posted. */
	Object commentsByMember(Map<String, String> p) {
		String target = param(p, "Member_ID");
		String poster = param(p, "PostedBy");
		List<Object> out = new ArrayList<>();
		for (Comment c : comments.values()) {
			if ((!target.isEmpty() && c.member.equals(target)) || (!poster.isEmpty() && c.postedBy.equals(poster))) {
				out.add(commentJson(c));
			}
		}
		return page(newestFirst(out), p);
	}

	// ---------------------------------------------------------------- activity feed

	/** One thing that happened: who did it, where, and about whom. */
	private static final class Item {
		int type;
		String id, poster, spot, about = "";
		Date date;
		Object payload;
	}

	private List<Item> items() {
		List<Item> out = new ArrayList<>();
		for (Session s : sessions.values()) {
			out.add(item(0, s.id, s.member, s.spot, "", s.end, sessionJson(s, false)));
		}
		for (Review r : reviews.values()) {
			out.add(item(1, r.id, r.postedBy, r.spot, r.member, r.created, reviewJson(r)));
		}
		for (Media m : media.values()) {
			out.add(item(2, m.id, m.member, m.spot, m.target, m.created, mediaJson(m)));
		}
		for (Spot s : spots.values()) {
			out.add(item(5, s.id, s.createdBy, s.id, "", s.created, null));
		}
		for (Comment c : comments.values()) {
			out.add(item(12, c.id, c.postedBy, spotOf(c), c.member, c.created, commentJson(c)));
		}
		out.removeIf(i -> !members.containsKey(i.poster));
		out.sort((a, b) -> b.date.compareTo(a.date));
		return out;
	}

	private static Item item(int type, String id, String poster, String spot, String about, Date date, Object payload) {
		Item i = new Item();
		i.type = type;
		i.id = id;
		i.poster = poster;
		i.spot = spot;
		i.about = about;
		i.date = date;
		i.payload = payload;
		return i;
	}

	private Object feed(Map<String, String> p, Predicate<Item> which) {
		List<Object> out = new ArrayList<>();
		for (Item i : items()) {
			if (out.size() == FEED_LENGTH || !which.test(i)) {
				continue;
			}
			Spot s = spots.get(i.spot);
			Map<String, Object> json = Json.obj("ActivityDate", format(i.date), "FormattedTimeSpan", timeSpan(i.date),
					"Icon", "headshots/" + i.poster + ".jpg", "ItemType", i.type, "Item_ID", i.id,
					"PostedBy", memberJson(members.get(i.poster)), "Spot", s == null ? noSpot() : spotJson(s, asker(p)),
					"Media", i.type == 2 ? Collections.singletonList(i.payload) : Collections.emptyList());
			if (i.type == 0) {
				json.put("Session", i.payload);
			} else if (i.type == 1) {
				json.put("Review", i.payload);
			} else if (i.type == 12) {
				json.put("Comment", i.payload);
			}
			out.add(json);
		}
		return out;
	}

	/**
	 * What the member did, and what others did on its page. Its reviews of spots belong to the
	 * spots' feeds.
	 */
	Object feedByMember(Map<String, String> p) {
		String id = memberOf(p);
		return feed(p, i -> (i.poster.equals(id) && (i.type != 1 || !i.about.isEmpty())) || i.about.equals(id));
	}

	Object feedBySpot(Map<String, String> p) {
		String id = param(p, "Spot_ID");
		return feed(p, i -> i.spot.equals(id));
	}

	Object feedByLatLon(Map<String, String> p) {
		double lat = number(param(p, "Lat"), 0);
		double lon = number(param(p, "Lon"), 0);
		double radius = number(param(p, "Radius"), NEARBY_MILES);
		return feed(p, i -> spots.containsKey(i.spot)
				&& miles(lat, lon, spots.get(i.spot).lat, spots.get(i.spot).lon) <= radius);
	}

	// ---------------------------------------------------------------- hookups and weather

	/** Filter 1: deals at business spots near Lat/Lon, nearest first; Filter 2: online deals. */
	Object hookups(Map<String, String> p) {
		double lat = number(param(p, "Lat"), 0);
		double lon = number(param(p, "Lon"), 0);
		double radius = number(param(p, "Radius"), NEARBY_MILES);
		String filter = param(p, "Filter");
		List<Promotion> out = new ArrayList<>();
		for (Promotion x : promotions.values()) {
			Spot s = spots.get(x.spot);
			boolean take = true;
			if ("1".equals(filter)) {
				take = !x.online && s != null && miles(lat, lon, s.lat, s.lon) <= radius;
			} else if ("2".equals(filter)) {
				take = x.online;
			}
			if (take) {
				out.add(x);
			}
		}
		if ("1".equals(filter)) {
			out.sort(Comparator.comparingDouble(x -> miles(lat, lon, spots.get(x.spot).lat, spots.get(x.spot).lon)));
		}
		return promotionPage(out, p);
	}

	Object hookupsBySpot(Map<String, String> p) {
		String id = param(p, "Spot_ID");
		List<Promotion> out = new ArrayList<>();
		for (Promotion x : promotions.values()) {
			if (x.spot.equals(id)) {
				out.add(x);
			}
		}
		return promotionPage(out, p);
	}

	private Map<String, Object> promotionPage(List<Promotion> list, Map<String, String> p) {
		List<Object> out = new ArrayList<>();
		for (Promotion x : list) {
			out.add(promotionJson(x));
		}
		return page(out, p);
	}

	/** Counts a click on a promotion; returns it so a caller can follow its link. */
	Promotion click(String promotionId, String memberId) {
		Promotion x = promotions.get(integer(promotionId, -1));
		if (x == null) {
			throw new Failure(404, "no promotion " + promotionId);
		}
		x.clicks++;
		clicks.add(format(new Date()) + " " + x.id + " " + memberId);
		return x;
	}

	Object trackClick(Map<String, String> p) {
		click(param(p, "Promotion_ID"), memberOf(p));
		return true;
	}

	Object weather(Map<String, String> p) {
		Place x = nearestPlace(number(param(p, "Lat"), 0), number(param(p, "Lon"), 0));
		if (x == null) {
			throw new Failure(404, "no weather readings");
		}
		return Json.obj("Temp_F", x.temp, "HighToday_F", x.high, "LowToday_F", x.low, "Humidity", x.humidity,
				"Wind", x.wind, "Icon", x.icon);
	}

	Object errorReport(Map<String, String> p) {
		errorReports.add(param(p, "data"));
		return true;
	}
}
