/*
 * Reads a backup document produced by BackupHelper and puts its records back into the database.
 * The constructor loads the entire stream into one UTF-8 string. Each reader parses that string
 * again with org.json and looks up one top-level array by key. readBackupDate,
 * readBackupVersionName and readBackupVersionCode pull single fields from the backup_information
 * array, while readBackup walks the record arrays in a fixed order and saves each entry via Gson
 * and save(). clearDatabase drops and recreates the tables separately from readBackup, so callers
 * decide whether to empty the database before restoring.
 */
package com.jallemex.constructioncostmanager.helper.backup;

import android.content.Context;

import com.google.gson.Gson;
import com.orm.SchemaGenerator;
import com.orm.SugarContext;
import com.orm.SugarDb;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.ImageDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.model.SettingsModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreHelper {

    /**
     * Full document text, kept so each reader can parse it from the start. It is set once in the
     * constructor and never changes.
     */
    private final String mJsonString;
    /**
     * Used by clearDatabase to reach the database. The read methods do not use it.
     */
    private Context mContext;

    /**
     * Reads the whole stream before returning and closes it, even though the caller opened it.
     */
    public RestoreHelper(Context context, InputStream inputStream) throws IOException {
        // Read until the end of the stream: available() and a single read may cover only part of it.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Reads in 8192-byte chunks. A 20000-byte file, for example, typically arrives as 8192 +
        // 8192 + 3616 bytes, then read returns -1 and the loop ends.
        byte[] chunk = new byte[8192];
        int read;
        while ((read = inputStream.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        inputStream.close();
        // Decoding only after all bytes are collected keeps intact any multi-byte UTF-8 character
        // that spans two chunks. The charset matches the one BackupHelper writes with.
        mJsonString = buffer.toString("UTF-8");
        mContext = context;
    }

    /**
     * A missing section key makes that section's reader throw JSONException, after the earlier
     * sections have already been saved.
     */
    public void readBackup() throws JSONException {
        readArray();
    }

    // this will clear the database
    public void clearDatabase() {
        // terminate the database connection
        SugarContext.terminate();

        // delete all tables
        SchemaGenerator schemaGenerator = new SchemaGenerator(mContext);
        // Tables are dropped after SugarContext.terminate, through a fresh SugarDb handle.
        // SugarContext.init then reopens the context, and createDatabase rebuilds empty tables so
        // later saves have somewhere to go.
        schemaGenerator.deleteTables(new SugarDb(mContext).getDB());

        // re-open database connection
        SugarContext.init(mContext);

        // create database if not exists
        schemaGenerator.createDatabase(new SugarDb(mContext).getDB());
    }

    /**
     * Returns the date string of the last backup_information entry. BackupHelper writes one entry,
     * so this is its date. An empty array gives null, and a missing section or an entry without a
     * date throws JSONException.
     */
    public String readBackupDate() throws JSONException {
        // here we will read the backup date entry
        JSONObject jsonObjectTotal = new JSONObject(mJsonString);
        JSONArray jsArray = jsonObjectTotal.getJSONArray("backup_information");
        List<String> arrayList = new ArrayList<>();
        String backupDate = null;
        for (int j = 0; j < jsArray.length(); j++) {
            backupDate = jsArray.getJSONObject(j).getString("date");
        }

        return backupDate;
    }

    /**
     * Uses the same lookup as readBackupDate, for version_name, so the same null and exception
     * cases apply.
     */
    public String readBackupVersionName() throws JSONException {
        // here we will read the version information
        JSONObject jsonObjectTotal = new JSONObject(mJsonString);
        JSONArray jsArray = jsonObjectTotal.getJSONArray("backup_information");
        List<String> arrayList = new ArrayList<>();
        String versionName = null;
        for (int j = 0; j < jsArray.length(); j++) {
            versionName = jsArray.getJSONObject(j).getString("version_name");
        }

        return versionName;
    }

    /**
     * Returns version_code as the string BackupHelper stored, so callers comparing versions must
     * parse it themselves.
     */
    public String readBackupVersionCode() throws JSONException {
        // here we will read the version information
        JSONObject jsonObjectTotal = new JSONObject(mJsonString);
        JSONArray jsArray = jsonObjectTotal.getJSONArray("backup_information");
        List<String> arrayList = new ArrayList<>();
        String versionCode = null;
        for (int j = 0; j < jsArray.length(); j++) {
            versionCode = jsArray.getJSONObject(j).getString("version_code");
        }

        return versionCode;
    }

    /**
     * Sections are saved one table after another in this fixed order. Each helper re-parses
     * mJsonString, so the text is parsed once per section.
     */
    private void readArray() throws JSONException {
        // here we will save the data
        readArrayBankDatabase();
        readArrayBankForParticularProperty();
        readArrayImage();
        readArrayPosition();
        readArrayPositionImage();
        readArrayProperty();
        readArrayTopic();
        readArraySettings();
    }

    /**
     * Each array element is turned back into text and handed to Gson, which fills a BankDatabase
     * by matching field names. save() then writes it to the table. An empty array saves nothing.
     */
    private void readArrayBankDatabase() throws JSONException {
        Gson gson = new Gson();

        JSONObject jsonObjectTotal = new JSONObject(mJsonString);
        JSONArray jsArray = jsonObjectTotal.getJSONArray("bank_database");
        List<BankDatabase> arrayList = new ArrayList<>();

        for (int j = 0; j < jsArray.length(); j++) {
            BankDatabase bankDatabase = gson.fromJson(jsArray.getJSONObject(j).toString(), BankDatabase.class);
            arrayList.add(bankDatabase);
            bankDatabase.save();
        }
    }

    /**
     * Follows the same steps for the per-property bank records stored under
     * bank_forparticular_property_database.
     */
    private void readArrayBankForParticularProperty() throws JSONException {
        Gson gson = new Gson();

        JSONObject jsonObjectTotal = new JSONObject(mJsonString);
        JSONArray jsArray = jsonObjectTotal.getJSONArray("bank_forparticular_property_database");
        List<BankForparticularPropertyDatabase> arrayList = new ArrayList<>();

        for (int j = 0; j < jsArray.length(); j++) {
            BankForparticularPropertyDatabase bankForParticularPropertyDatabase = gson.fromJson(jsArray.getJSONObject(j).toString(), BankForparticularPropertyDatabase.class);
            arrayList.add(bankForParticularPropertyDatabase);
            bankForParticularPropertyDatabase.save();
        }
    }

    /**
     * Image records follow the same path. Gson ignores a JSON field with no matching field in
     * ImageDatabase. A field absent from the JSON keeps whatever value the object had after
     * construction.
     */
    private void readArrayImage() throws JSONException {
        Gson gson = new Gson();

        JSONObject jsonObjectTotal = new JSONObject(mJsonString);
        JSONArray jsArray = jsonObjectTotal.getJSONArray("image_database");
        List<ImageDatabase> arrayList = new ArrayList<>();

        for (int j = 0; j < jsArray.length(); j++) {
            ImageDatabase imageDatabase = gson.fromJson(jsArray.getJSONObject(j).toString(), ImageDatabase.class);
            arrayList.add(imageDatabase);
            imageDatabase.save();
        }
    }

    private void readArrayPosition() throws JSONException {
        Gson gson = new Gson();

        JSONObject jsonObjectTotal = new JSONObject(mJsonString);
        JSONArray jsArray = jsonObjectTotal.getJSONArray("position_database");
        List<PositionDatabase> arrayList = new ArrayList<>();

        for (int j = 0; j < jsArray.length(); j++) {
            PositionDatabase positionDatabase = gson.fromJson(jsArray.getJSONObject(j).toString(), PositionDatabase.class);
            arrayList.add(positionDatabase);
            positionDatabase.save();
        }
    }

    private void readArrayPositionImage() throws JSONException {
        Gson gson = new Gson();

        JSONObject jsonObjectTotal = new JSONObject(mJsonString);
        JSONArray jsArray = jsonObjectTotal.getJSONArray("position_image_database");
        List<PositionImageDatabase> arrayList = new ArrayList<>();

        for (int j = 0; j < jsArray.length(); j++) {
            PositionImageDatabase positionImageDatabase = gson.fromJson(jsArray.getJSONObject(j).toString(), PositionImageDatabase.class);
            arrayList.add(positionImageDatabase);
            positionImageDatabase.save();
        }
    }

    private void readArrayProperty() throws JSONException {
        Gson gson = new Gson();

        JSONObject jsonObjectTotal = new JSONObject(mJsonString);
        JSONArray jsArray = jsonObjectTotal.getJSONArray("property_database");
        List<PropertyDatabase> arrayList = new ArrayList<>();

        for (int j = 0; j < jsArray.length(); j++) {
            PropertyDatabase propertyDatabase = gson.fromJson(jsArray.getJSONObject(j).toString(), PropertyDatabase.class);
            arrayList.add(propertyDatabase);
            propertyDatabase.save();
        }
    }

    private void readArrayTopic() throws JSONException {
        Gson gson = new Gson();

        JSONObject jsonObjectTotal = new JSONObject(mJsonString);
        JSONArray jsArray = jsonObjectTotal.getJSONArray("topic_database");
        List<TopicDatabase> arrayList = new ArrayList<>();

        for (int j = 0; j < jsArray.length(); j++) {
            TopicDatabase topicDatabase = gson.fromJson(jsArray.getJSONObject(j).toString(), TopicDatabase.class);
            arrayList.add(topicDatabase);
            topicDatabase.save();
        }
    }

    private void readArraySettings() throws JSONException {
        Gson gson = new Gson();

        JSONObject jsonObjectTotal = new JSONObject(mJsonString);
        JSONArray jsArray = jsonObjectTotal.getJSONArray("settings_model");
        List<SettingsModel> arrayList = new ArrayList<>();

        for (int j = 0; j < jsArray.length(); j++) {
            SettingsModel settingsModel = gson.fromJson(jsArray.getJSONObject(j).toString(), SettingsModel.class);
            arrayList.add(settingsModel);
            // save() runs per element, so a failure midway leaves the settings saved so far in the
            // database.
            settingsModel.save();
        }
    }
}
