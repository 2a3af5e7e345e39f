// Stand-in for the app's own server (api.stationapp.example), which cannot be had; see StubServer.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server: the fixed data it serves from the files beside it in
 * stubs/server (stations.json: cities, lines and stations; questions.json: the daily questions;
 * advert.json: the advert). The folder is the system property stub.data.dir, default
 * stubs/server (relative to the working directory, the project root under Maven).
 */
class Data {

    static class City {
        int id;
        String name;
        String nameFull;
        final List<String> aliases = new ArrayList<String>();
        final List<Line> lines = new ArrayList<Line>();
        final List<Station> stations = new ArrayList<Station>();
    }

    static class Line {
        int id;
        String name;
        City city;
        final List<Station> stations = new ArrayList<Station>();
    }

    static class Station {
        int id;
        String name;
        String pinyin;
        double lat;
        double lng;
        City city;
    }

    static class Question {
        int id;
        int type;
        boolean mandatory;
        String text;
        final List<Option> options = new ArrayList<Option>();

        Option option(String id) {
            for (Option o : options) {
                if (String.valueOf(o.id).equals(id)) {
                    return o;
                }
            }
            return null;
        }
    }

    static class Option {
        int id;
        String content;
        String color;
    }

    int version;
    final Map<Integer, City> cities = new LinkedHashMap<Integer, City>();
    final Map<Integer, Line> lines = new LinkedHashMap<Integer, Line>();
    final Map<Integer, Station> stations = new LinkedHashMap<Integer, Station>();
    final List<Question> questions = new ArrayList<Question>();
    JSONObject advert;

    static Data load() {
        File dir = new File(System.getProperty("stub.data.dir", "stubs/server"));
        try {
            Data data = new Data();
            data.readStations(read(new File(dir, "stations.json")));
            data.readQuestions(read(new File(dir, "questions.json")));
            data.advert = read(new File(dir, "advert.json"));
            return data;
        } catch (IOException e) {
            throw new IllegalStateException("stub server data in " + dir.getAbsolutePath(), e);
        } catch (JSONException e) {
            throw new IllegalStateException("stub server data in " + dir.getAbsolutePath(), e);
        }
    }

    private static JSONObject read(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private void readStations(JSONObject root) throws JSONException {
        version = root.getInt("version");
        JSONArray cityArray = root.getJSONArray("cities");
        for (int i = 0; i < cityArray.length(); i++) {
            JSONObject c = cityArray.getJSONObject(i);
            City city = new City();
            city.id = c.getInt("id");
            city.name = c.getString("name");
            city.nameFull = c.optString("name_full", city.name);
            JSONArray aliases = c.optJSONArray("aliases");
            for (int j = 0; aliases != null && j < aliases.length(); j++) {
                city.aliases.add(aliases.getString(j));
            }
            JSONArray stationArray = c.getJSONArray("stations");
            for (int j = 0; j < stationArray.length(); j++) {
                JSONObject s = stationArray.getJSONObject(j);
                Station station = new Station();
                station.id = s.getInt("id");
                station.name = s.getString("name");
                station.pinyin = s.getString("name_pinyin");
                station.lat = s.getDouble("lat");
                station.lng = s.getDouble("lng");
                station.city = city;
                city.stations.add(station);
                stations.put(station.id, station);
            }
            JSONArray lineArray = c.getJSONArray("lines");
            for (int j = 0; j < lineArray.length(); j++) {
                JSONObject l = lineArray.getJSONObject(j);
                Line line = new Line();
                line.id = l.getInt("id");
                line.name = l.getString("name");
                line.city = city;
                JSONArray ids = l.getJSONArray("stations");
                for (int k = 0; k < ids.length(); k++) {
                    Station station = stations.get(ids.getInt(k));
                    if (station == null) {
                        throw new JSONException("line " + line.id + ": unknown station " + ids.get(k));
                    }
                    line.stations.add(station);
                }
                city.lines.add(line);
                lines.put(line.id, line);
            }
            cities.put(city.id, city);
        }
    }

    private void readQuestions(JSONObject root) throws JSONException {
        JSONArray array = root.getJSONArray("questions");
        for (int i = 0; i < array.length(); i++) {
            JSONObject q = array.getJSONObject(i);
            Question question = new Question();
            question.id = q.getInt("id");
            question.type = q.getInt("type");
            question.mandatory = q.getBoolean("mandatory");
            question.text = q.getString("question");
            JSONArray options = q.getJSONArray("options");
            for (int j = 0; j < options.length(); j++) {
                JSONObject o = options.getJSONObject(j);
                Option option = new Option();
                option.id = o.getInt("id");
                option.content = o.getString("content");
                option.color = o.optString("color", "#808080");
                question.options.add(option);
            }
            questions.add(question);
        }
    }

    /** The city named by its name, one of its aliases, or its id. */
    City cityByLabel(String label) {
        if (label == null) {
            return null;
        }
        String l = label.trim();
        for (City c : cities.values()) {
            if (c.name.equalsIgnoreCase(l) || c.nameFull.equalsIgnoreCase(l) || c.aliases.contains(l)
                    || String.valueOf(c.id).equals(l)) {
                return c;
            }
        }
        return null;
    }

    /** The station nearest a BD-09 point, with its distance in metres in distance[0]. */
    Station nearest(double lat, double lng, double[] distance) {
        Station best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Station s : stations.values()) {
            double d = distanceMetres(lat, lng, s.lat, s.lng);
            if (d < bestDistance) {
                bestDistance = d;
                best = s;
            }
        }
        distance[0] = bestDistance;
        return best;
    }

    static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
