package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.URI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class OfflineData {

    public String version;
    public List<OfflineFile> files = new ArrayList<>();

    public static OfflineData create(PLItemBase base) {
        File targetFile = PLOffline.getTarget(base);
        return create(base, targetFile);
    }

    public static OfflineData create(PLItemBase base, File targetFile) {
        OfflineData result = null;
        JSONObjectEx data = JSONObjectEx.tryParse(targetFile);
        if (data != null) {
            // Erstellt ein neues OfflineData Objekt, um alle nötigen Daten für
            // das Offline-Speichern der Daten des Public Links zu speichern
            result = new OfflineData();

            // Version auslesen. Wenn nicht gefunden, ignorieren wir es
            try {
                result.version = data.getString("version");
            } catch (Exception ignored) {
            }

            String publicLinkID = PLOffline.getPrefix(base);

            // Aus den verschiedenen Gruppen, wie zum Beispiel scripts oder links, werden die Objekte zusammengefügt
            // und über eine Schleife zu result hinzugefügt. Das erlaubt es, in der Abspeicherung anzunehmen,
            // dass alle Objekte, die kommen, scheinbar die gleiche Struktur haben.
            List<JSONObjectEx> list = new ArrayList<>();
            try {
                list.addAll(data.getJSONObjects("scripts"));
            } catch (Exception ignored) {
            }
            try {
                list.addAll(data.getJSONObjects("stylesheets"));
            } catch (Exception ignored) {
            }
            try {
                list.addAll(data.getJSONObjects("links"));
            } catch (Exception ignored) {
            }
            try {
                list.addAll(data.getJSONObjects("medias"));
            } catch (Exception ignored) {
            }
            try {
                list.addAll(data.getJSONObjects("pages"));
            } catch (Exception ignored) {
            }

            for (JSONObjectEx obj : list) {
                try {
                    // Es wird mit einer Abfrage versucht herauszufinden, ob die Daten zu einer Datei
                    // oder zu einer Seite gehören. Wir benutzen Target, welches die Datei enthält oder Name,
                    // welches den Namen der Seite enthält.
                    String filename = StringEx.coalesce(obj.getString("target"), obj.getString("name"));

                    // Die Datei, unter welcher diese Daten gespeichert werden, liegt im Dateien-Ordner
                    OfflineFile target = new OfflineFile();
                    target.target = PLStorage.getFile(PLStorageFolderConstants.FILES, filename);
                    if (!isInFilesFolder(target.target)) {
                        continue;
                    }

                    // Die URL wird erstellt, um die Datei zu laden
                    Map<String, String> ep = new HashMap<>();
                    ep.put("prefix", publicLinkID);
                    ep.put("action", "download");
                    ep.put("url", base.link);
                    if (obj.has("source")) {
                        ep.put("source", obj.getString("source"));
                    }
                    ep.put("file", filename);
                    ep.put("companyID", String.valueOf(base.getCompanyID()));
                    target.url = URI.createURL(PLOffline.getEndpoint(base), ep);

                    // Die Datei wird zur Liste der herunterzuladenden Dateien hinzugefügt
                    result.files.add(target);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private static boolean isInFilesFolder(File file) {
        if (file == null) {
            return false;
        }
        try {
            String folder = PLStorage.getFile(PLStorageFolderConstants.FILES, "").getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(folder.endsWith(File.separator) ? folder : folder + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static File getFile(PLItemBase base, String filename, String variant) {
        return PLStorage.getFile(PLStorageFolderConstants.FILES, String.format(Locale.ENGLISH, "%s_%s_%s", PLOffline.getPrefix(base), filename, variant));
    }
}
