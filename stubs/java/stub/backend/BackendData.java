/*
 * Stand-in for the SDK's backend, for runs and tests on this machine: reads the stand-in's data
 * files. They are classpath resources under /backend/ (folder stubs/data/backend/).
 */
package stub.backend;

import org.json.JSONException;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class BackendData {

    private static final String ROOT = "/backend/";

    private BackendData() {
    }

    /** The JSON value (JSONObject or JSONArray) of a data file, e.g. read("actions/forms.json"). */
    public static Object read(String name) throws IOException {
        try (InputStream in = BackendData.class.getResourceAsStream(ROOT + name)) {
            if (in == null) {
                throw new IOException("No data file " + ROOT + name);
            }
            return new JSONTokener(BackendServer.readText(in)).nextValue();
        } catch (JSONException e) {
            throw new IOException("Data file " + ROOT + name + " is not JSON: " + e.getMessage(), e);
        }
    }

    /** The names of the ".json" files in a data folder, e.g. list("screens"), sorted by name. */
    public static List<String> list(String folder) throws IOException {
        List<String> names = new ArrayList<>();
        URL url = BackendData.class.getResource(ROOT + folder);
        if (url == null) {
            return names;
        }
        if ("file".equals(url.getProtocol())) {
            File[] files;
            try {
                files = new File(url.toURI()).listFiles();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(".json")) {
                        names.add(file.getName());
                    }
                }
            }
        } else if ("jar".equals(url.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            connection.setUseCaches(false);
            String prefix = connection.getEntryName() + "/";
            try (JarFile jar = connection.getJarFile()) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    String entry = entries.nextElement().getName();
                    if (entry.startsWith(prefix) && entry.endsWith(".json")
                            && entry.indexOf('/', prefix.length()) < 0) {
                        names.add(entry.substring(prefix.length()));
                    }
                }
            }
        }
        Collections.sort(names);
        return names;
    }
}
