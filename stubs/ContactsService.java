/*
 * Stand-in for the company's contacts web service, which can't be had here.
 *
 * A small HTTPS server on this machine that answers what RestEngine sends: POST, form-encoded,
 * api/Login, api/GetPersons, api/GetPersonDetails and api/SyncStoredPerson, with username and
 * password on every call. Its users, companies and people come from a JSON data file
 * (stubs/contacts.json), read afresh for each request. TLS uses the self-signed localhost
 * certificate in stubs/localhost.p12, which the build makes the app's JVM trust.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsService {

	/** The date format that the app sends and reads. */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	private final Path dataFile;
	private final HttpsServer server;

	public ContactsService(Path dataFile, int port) throws Exception {
		this.dataFile = dataFile;
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.createContext("/api/", this::handle);
		server.start();
	}

	/** Settings: stub.port (8443), stub.data (stubs/contacts.json), stub.keystore. */
	public static void main(String[] args) throws Exception {
		ContactsService service = new ContactsService(Paths.get(System.getProperty("stub.data", "stubs/contacts.json")),
				Integer.getInteger("stub.port", 8443));
		System.out.println("Contacts service stand-in at localhost:" + service.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore", "stubs/localhost.p12")))) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			if (!exchange.getRequestMethod().equals("POST")) {
				status = 405;
				body = "";
			} else {
				Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
				JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
				body = answer(exchange.getRequestURI().getPath(), form, data);
				if (body == null) {
					status = 404;
					body = "";
				}
			}
		} catch (Exception e) {
			// An unreadable data file or request is the service's own failure
			e.printStackTrace();
			status = 500;
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Parses a form-encoded body in ISO-8859-1, as the app encodes it; the first value of a name counts. */
	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.ISO_8859_1);
			String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.ISO_8859_1);
			form.putIfAbsent(name, value);
		}
		return form;
	}

	/** The reply body for a path, or null for a path that the service doesn't know. */
	private String answer(String path, Map<String, String> form, JSONObject data) throws JSONException, ParseException {
		if (!List.of("/api/Login", "/api/GetPersons", "/api/GetPersonDetails", "/api/SyncStoredPerson").contains(path)) {
			return null;
		}
		if (!knownUser(data, form.get("username"), form.get("password"))) {
			return error(401, "Gebruikersnaam of wachtwoord onjuist.");
		}
		switch (path) {
		case "/api/Login":
			return "";
		case "/api/GetPersons":
			return persons(data, Integer.parseInt(form.get("page")), Integer.parseInt(form.get("pageSize")),
					form.getOrDefault("searchTerm", ""));
		case "/api/GetPersonDetails":
			JSONObject person = findPerson(data, form.get("guid"));
			if (person == null) {
				return error(404, "Contactpersoon niet gevonden.");
			}
			return new JSONObject().put("data", detail(data, person)).toString();
		default:
			return sync(data, form.getOrDefault("lastSyncDate", ""), form.getOrDefault("syncString", ""));
		}
	}

	private static String error(int code, String message) throws JSONException {
		return new JSONObject().put("data", new JSONObject().put("errorcode", code).put("error", message)).toString();
	}

	private static boolean knownUser(JSONObject data, String username, String password) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.getString("username").equals(username) && user.getString("password").equals(password)) {
				return true;
			}
		}
		return false;
	}

	/** Filters on part of LastName or FirstName, sorts by last name and cuts out the 1-based page. */
	private static String persons(JSONObject data, int page, int pageSize, String searchTerm) throws JSONException {
		String term = searchTerm.toLowerCase(Locale.ROOT);
		List<JSONObject> found = new ArrayList<>();
		JSONArray people = data.getJSONArray("people");
		for (int i = 0; i < people.length(); i++) {
			JSONObject person = people.getJSONObject(i);
			if (person.getString("LastName").toLowerCase(Locale.ROOT).contains(term)
					|| person.getString("FirstName").toLowerCase(Locale.ROOT).contains(term)) {
				found.add(person);
			}
		}
		Collator collator = Collator.getInstance(new Locale("nl"));
		found.sort((a, b) -> {
			int byLastName = collator.compare(a.optString("LastName"), b.optString("LastName"));
			return byLastName != 0 ? byLastName : collator.compare(a.optString("FirstName"), b.optString("FirstName"));
		});
		JSONArray pageData = new JSONArray();
		for (int i = (page - 1) * pageSize; i >= 0 && i < found.size() && i < page * pageSize; i++) {
			JSONObject person = found.get(i);
			JSONObject company = findCompany(data, person.getString("CompanyGuid"));
			pageData.put(new JSONObject()
					.put("ListPersonGuid", person.getString("PersonGuid"))
					.put("LastName", person.getString("LastName"))
					.put("Infix", person.getString("Infix"))
					.put("FirstName", person.getString("FirstName"))
					.put("Initials", person.getString("Initials"))
					.put("FullName", fullName(person))
					.put("CompanyName", company.getString("CompanyName")));
		}
		return new JSONObject().put("totalNumberOfRecords", found.size()).put("data", pageData).toString();
	}

	/**
	 * One entry per guid: Deleted when the service no longer has the person, Changed with the
	 * whole person when the person or its company changed after lastSyncDate, else Unchanged.
	 */
	private static String sync(JSONObject data, String lastSyncDate, String syncString) throws JSONException, ParseException {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		Date since = lastSyncDate.isEmpty() ? new Date(0) : format.parse(lastSyncDate);
		JSONArray entries = new JSONArray();
		for (String guid : syncString.split(";")) {
			if (guid.isEmpty()) {
				continue;
			}
			JSONObject person = findPerson(data, guid);
			JSONObject entry;
			if (person == null) {
				entry = new JSONObject().put("PersonGuid", guid).put("State", "Deleted");
			} else {
				entry = detail(data, person).put("ChangedDate", person.getString("ChangedDate"));
				JSONObject company = findCompany(data, person.getString("CompanyGuid"));
				boolean changed = format.parse(person.getString("ChangedDate")).after(since)
						|| format.parse(company.getString("ChangedDate")).after(since);
				entry.put("State", changed ? "Changed" : "Unchanged");
			}
			entries.put(entry);
		}
		return new JSONObject().put("data", entries).toString();
	}

	/** The person with its company, in the fields of the app's DetailPerson and Company. */
	private static JSONObject detail(JSONObject data, JSONObject person) throws JSONException {
		JSONObject company = findCompany(data, person.getString("CompanyGuid"));
		JSONObject companyDetail = new JSONObject();
		for (String field : new String[] { "CompanyGuid", "CompanyName", "Address", "ZipCode", "City", "Country", "PhoneNumber", "ChangedDate" }) {
			companyDetail.put(field, company.getString(field));
		}
		companyDetail.put("FullAddress", String.join(" ", company.getString("Address"), company.getString("ZipCode"),
				company.getString("City"), company.getString("Country")).trim().replaceAll(" +", " "));
		JSONObject detail = new JSONObject();
		for (String field : new String[] { "PersonGuid", "LastName", "Infix", "FirstName", "Initials", "Function", "PhoneNumber", "MobilePhoneNumber", "Email" }) {
			detail.put(field, person.getString(field));
		}
		return detail.put("FullName", fullName(person)).put("Company", companyDetail);
	}

	private static String fullName(JSONObject person) throws JSONException {
		return String.join(" ", person.getString("FirstName"), person.getString("Infix"), person.getString("LastName"))
				.trim().replaceAll(" +", " ");
	}

	private static JSONObject findPerson(JSONObject data, String guid) throws JSONException {
		return find(data.getJSONArray("people"), "PersonGuid", guid);
	}

	private static JSONObject findCompany(JSONObject data, String guid) throws JSONException {
		return find(data.getJSONArray("companies"), "CompanyGuid", guid);
	}

	private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString(key).equals(value)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}
}
