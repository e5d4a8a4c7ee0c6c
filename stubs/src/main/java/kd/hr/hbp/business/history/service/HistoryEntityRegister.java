/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.service.HistoryEntityRegister: the
 * history entities registered for an entity type, read from the app's history-register settings file
 * (historyregister.txt on the class path, one line per history entity:
 * entityType|hisEntityNumber|handler|bsedField|bsledField|versionField|modeType|hisInfoName|index|historyType).
 */
package kd.hr.hbp.business.history.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.history.model.HistoryEntityModel;

public class HistoryEntityRegister {

    private static final List<String[]> LINES = new ArrayList<>();

    static {
        try (InputStream in = HistoryEntityRegister.class.getClassLoader().getResourceAsStream("historyregister.txt")) {
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                        LINES.add(line.trim().split("\\|", -1));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** New models of the history entities registered for the entity type, in the file's order. */
    public static List<HistoryEntityModel> getEntityHistoryList(String entityType) {
        List<HistoryEntityModel> models = new ArrayList<>();
        for (String[] line : LINES) {
            if (line[0].trim().equals(entityType)) {
                HistoryEntityModel model = new HistoryEntityModel();
                model.setEntityType(entityType);
                model.setHisEntityNumber(line[1].trim());
                model.setHisHandlerName(line[2].trim());
                model.setBsedFieldName(line[3].trim());
                model.setBsledFieldName(line[4].trim());
                model.setHisVerFieldName(line[5].trim());
                model.setModeType(line[6].trim());
                model.setHisInfoName(line[7].trim());
                model.setIndex(line[8].trim());
                model.setHistoryType(line[9].trim());
                models.add(model);
            }
        }
        return models;
    }
}
