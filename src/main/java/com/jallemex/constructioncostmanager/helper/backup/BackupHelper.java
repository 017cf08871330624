/*
 * Serializes the app's stored records into a single JSON document on an OutputStream, which
 * RestoreHelper reads back. The public writeBackup opens a top-level object and writes one key per
 * section, each followed by an array from a private writer method. The first section holds one
 * metadata object. Each later section loads one record type via listAll, turns each record into
 * JSON text with Gson and embeds that text unescaped. The writer field is shared state set by the
 * constructor or setWriter, and writeBackup closes it at the end, so one writer yields one backup.
 */
package com.jallemex.constructioncostmanager.helper.backup;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.ImageDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.model.SettingsModel;
import com.jallemex.constructioncostmanager.utils.DateHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupHelper {

    /**
     * Target of every write. The constructor wraps the caller's stream here, and writeBackup
     * closes this writer, which also closes that stream.
     */
    private JsonWriter writer;

    /**
     * Characters are encoded as UTF-8, the same charset RestoreHelper uses to turn the bytes back
     * into text. The checked exception arises only if that charset name is unknown.
     */
    public BackupHelper(OutputStream out) throws UnsupportedEncodingException {
        writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
    }

    /**
     * Replaces the writer used by the next writeBackup call, for example after an earlier backup
     * has closed the old one. The previous writer is neither flushed nor closed here.
     */
    public void setWriter(JsonWriter writer) {
        this.writer = writer;
    }

    /**
     * Emits the bank records as one array. With no rows it writes an empty array, which
     * RestoreHelper reads as zero records.
     */
    private void writeBank(JsonWriter writer) throws IOException {
        Gson gson = new Gson();
        writer.beginArray();
        List<BankDatabase> bankDatabases = BankDatabase.listAll(BankDatabase.class);
        for (int i = 0; i < bankDatabases.size(); i++) {
            // Gson turns the record's fields into the text of one JSON object.
            String bank = gson.toJson(bankDatabases.get(i));
            Log.d("ccm", bank);
            // jsonValue inserts that text unescaped, so the record appears as a nested object
            // rather than a quoted string, which is the shape RestoreHelper's getJSONObject
            // expects.
            writer.jsonValue(bank);

            gson.fromJson(bank, BankDatabase.class);
        }
        writer.endArray();
    }

    /**
     * Follows the same pattern as writeBank for the per-property bank records.
     */
    private void writeBankForParticularProperty(JsonWriter writer) throws IOException {
        Gson gson = new Gson();
        writer.beginArray();
        List<BankForparticularPropertyDatabase> bankDatabases = BankForparticularPropertyDatabase.listAll(BankForparticularPropertyDatabase.class);
        for (int i = 0; i < bankDatabases.size(); i++) {
            String bank = gson.toJson(bankDatabases.get(i));
            Log.d("ccm", bank);
            writer.jsonValue(bank);

            gson.fromJson(bank, BankForparticularPropertyDatabase.class);
        }
        writer.endArray();
    }

    /**
     * Gson serializes the fields it finds on each ImageDatabase object, so a field added to that
     * class appears in later backups and is read back by RestoreHelper's matching method.
     */
    private void writeImage(JsonWriter writer) throws IOException {
        Gson gson = new Gson();
        writer.beginArray();
        List<ImageDatabase> imageDatabases = ImageDatabase.listAll(ImageDatabase.class);
        for (int i = 0; i < imageDatabases.size(); i++) {
            String image = gson.toJson(imageDatabases.get(i));
            Log.d("ccm", image);
            writer.jsonValue(image);

            gson.fromJson(image, ImageDatabase.class);
        }
        writer.endArray();
    }

    private void writePosition(JsonWriter writer) throws IOException {
        Gson gson = new Gson();
        writer.beginArray();
        List<PositionDatabase> positionDatabases = PositionDatabase.listAll(PositionDatabase.class);
        for (int i = 0; i < positionDatabases.size(); i++) {
            String position = gson.toJson(positionDatabases.get(i));
            Log.d("ccm", position);
            writer.jsonValue(position);

            gson.fromJson(position, PositionDatabase.class);
        }
        writer.endArray();
    }

    private void writePositionImage(JsonWriter writer) throws IOException {
        Gson gson = new Gson();
        writer.beginArray();
        List<PositionImageDatabase> positionImageDatabases = PositionImageDatabase.listAll(PositionImageDatabase.class);
        for (int i = 0; i < positionImageDatabases.size(); i++) {
            String positionImage = gson.toJson(positionImageDatabases.get(i));
            Log.d("ccm", positionImage);
            writer.jsonValue(positionImage);

            gson.fromJson(positionImage, PositionImageDatabase.class);
        }
        writer.endArray();
    }

    private void writeProperty(JsonWriter writer) throws IOException {
        Gson gson = new Gson();
        writer.beginArray();
        List<PropertyDatabase> propertyDatabases = PropertyDatabase.listAll(PropertyDatabase.class);
        for (int i = 0; i < propertyDatabases.size(); i++) {
            String property = gson.toJson(propertyDatabases.get(i));
            Log.d("ccm", property);
            writer.jsonValue(property);

            gson.fromJson(property, PropertyDatabase.class);
        }
        writer.endArray();
    }

    private void writeTopic(JsonWriter writer) throws IOException {
        Gson gson = new Gson();
        writer.beginArray();
        List<TopicDatabase> topicDatabases = TopicDatabase.listAll(TopicDatabase.class);
        for (int i = 0; i < topicDatabases.size(); i++) {
            String topic = gson.toJson(topicDatabases.get(i));
            Log.d("ccm", topic);
            writer.jsonValue(topic);

            gson.fromJson(topic, TopicDatabase.class);
        }
        writer.endArray();
    }

    private void writeSettings(JsonWriter writer) throws IOException {
        Gson gson = new Gson();
        writer.beginArray();
        List<SettingsModel> settingsModels = SettingsModel.listAll(SettingsModel.class);
        for (int i = 0; i < settingsModels.size(); i++) {
            String setting = gson.toJson(settingsModels.get(i));
            Log.d("ccm", setting);
            writer.jsonValue(setting);

            gson.fromJson(setting, SettingsModel.class);
        }
        writer.endArray();
    }

    /**
     * Writes the metadata section as an array holding exactly one object with version_name,
     * version_code and date. RestoreHelper's readers loop over this array and keep the last value,
     * which here is the only one. The version values are fixed literals and are not read from the
     * installed package.
     */
    private void writeBackupInfos(JsonWriter writer) throws IOException, JSONException {
        Gson gson = new Gson();
        writer.beginArray();

        JSONObject jsObject = new JSONObject();

        /// write the app version
        jsObject.put("version_name", "1.1.10");
        // The code is stored as a string, so readers fetch it with getString rather than getInt.
        jsObject.put("version_code", String.valueOf(72));

        // write the current date and time :
        jsObject.put("date", DateHelper.convertToString(DateHelper.getDateCurrent()));

        Log.d("ccm", jsObject.toString());
        // JSONObject.toString gives compact text, which jsonValue embeds as a nested object, the
        // same way the record arrays are written.
        writer.jsonValue(jsObject.toString());

        writer.endArray();
    }

    /**
     * Builds the whole document in one pass. The key names given to name() must match the ones
     * RestoreHelper passes to getJSONArray. Their order does not matter for reading, because
     * lookups are by key.
     */
    private void writeBackup(JsonWriter writer) throws IOException, JSONException {
        Log.d("ccm", "---------------------------------------------------------------");
        Log.d("ccm", this.getClass().getName() + ">>writeBackup: started");
        Log.d("ccm", "---------------------------------------------------------------");
        writer.beginObject();
        writer.name("backup_information");
        writeBackupInfos(writer);
        writer.name("bank_database");
        writeBank(writer);
        writer.name("bank_forparticular_property_database");
        writeBankForParticularProperty(writer);
        writer.name("image_database");
        writeImage(writer);
        writer.name("position_database");
        writePosition(writer);
        writer.name("position_image_database");
        writePositionImage(writer);
        writer.name("property_database");
        writeProperty(writer);
        writer.name("topic_database");
        writeTopic(writer);
        writer.name("settings_model");
        writeSettings(writer);
        writer.endObject();
        // Closing flushes buffered output and closes the underlying stream. Without it the
        // document may end truncated, and after it any further write on this writer throws.
        writer.close();
        Log.d("ccm", this.getClass().getName() + ">>writeBackup: ended");
        Log.d("ccm", "---------------------------------------------------------------");
    }

    /**
     * Writes through the field writer. Calling this twice without setWriter fails, because the
     * first call closed that writer.
     */
    public void writeBackup() throws IOException, JSONException {
        writeBackup(writer);
    }
}
