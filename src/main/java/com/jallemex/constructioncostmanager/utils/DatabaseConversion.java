/*
 * Turns Firebase snapshots stored in an older converter format into the app's current database
 * entity lists. Each of the four static methods works the same way: it reads the snapshot as a
 * typed list of converter objects, then copies each element's fields into a new entity. They share
 * no state and can be called in any order. A snapshot with no value, or an empty list, gives an
 * empty result.
 */
package com.jallemex.constructioncostmanager.utils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.GenericTypeIndicator;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankDatabaseConverter;
import com.jallemex.constructioncostmanager.Database.BankForParticularPropertyDatabaseConverter;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabaseConverter;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabaseConverter;

import java.util.ArrayList;
import java.util.List;

public class DatabaseConversion {

    //Converts old data from a firebase snapshot to the new data format
    public static List<BankDatabase> convertBankToNewDataFormat(DataSnapshot input) {
        List<BankDatabase> bankDatabase = new ArrayList<>();
        // The anonymous GenericTypeIndicator subclass keeps the list's element type at runtime, so
        // Firebase can map each child to a BankDatabaseConverter. getValue returns null when the
        // snapshot holds no data.
        List<BankDatabaseConverter> bankDatabaseConverter = input.getValue(new GenericTypeIndicator<List<BankDatabaseConverter>>() {});
        // Null and empty input both skip the loop, so callers get an empty list and never null.
        if (bankDatabaseConverter != null && bankDatabaseConverter.size() > 0) {
            for (int i = 0; i < bankDatabaseConverter.size(); i++) {
                BankDatabaseConverter temp = bankDatabaseConverter.get(i);
                // Copies the fields one by one in the constructor's order: bank name, total
                // amount, used amount, user id.
                bankDatabase.add(new BankDatabase(temp.getBankName(), temp.getTotalAmount(), temp.getUsedAmount(), temp.getUserId()));
            }
        }
        return bankDatabase;
    }
    public static List<PositionDatabase> convertPositionsToNewDataFormat(DataSnapshot input) {
        List<PositionDatabase> positionsDatabase = new ArrayList<>();
        List<PositionDatabaseConverter> positionsDatabaseConverter = input.getValue(new GenericTypeIndicator<List<PositionDatabaseConverter>>() {});
        if (positionsDatabaseConverter != null && positionsDatabaseConverter.size() > 0) {
            for (int i = 0; i < positionsDatabaseConverter.size(); i++) {
                PositionDatabaseConverter temp = positionsDatabaseConverter.get(i);
                // The old format has no recycler order, so every converted position gets the same
                // PositionDatabase.DEFAULT_RECYCLER_POSITION.
                positionsDatabase.add(new PositionDatabase(temp.getPropertyName(), temp.getTopicName(), temp.getPositionName(), temp.getUserId(), temp.getEstimateCost(), temp.getPaidDate(), temp.getTotalPaid(), temp.getNote(), PositionDatabase.DEFAULT_RECYCLER_POSITION));
            }
        }
        return positionsDatabase;
    }
    public static List<BankForparticularPropertyDatabase> convertBankForParticularPropertyToNewDataFormat(DataSnapshot input) {
        List<BankForparticularPropertyDatabase> bankForparticularPropertyDatabase = new ArrayList<>();
        List<BankForParticularPropertyDatabaseConverter> bankForparticularPropertyDatabaseConvert = input.getValue(new GenericTypeIndicator<List<BankForParticularPropertyDatabaseConverter>>() {});
        if (bankForparticularPropertyDatabaseConvert != null && bankForparticularPropertyDatabaseConvert.size() > 0) {
            for (int i = 0; i < bankForparticularPropertyDatabaseConvert.size(); i++) {
                BankForParticularPropertyDatabaseConverter temp = bankForparticularPropertyDatabaseConvert.get(i);
                // The arguments must follow the constructor's order: bank name, limit for this
                // property, used amount, user ID, paid date, property, topic, position, note and
                // permanent bill id. Swapping two String arguments would still compile but would
                // store values in the wrong fields.
                bankForparticularPropertyDatabase.add(new BankForparticularPropertyDatabase(temp.getBankName(),temp.getBankLimitForThisProperty(),
                        temp.getUsedAmount(),temp.getUserID(),temp.getPaidDate(),temp.getPropertyName(),temp.getTopicName(),
                        temp.getPositionName(),temp.getNote(), temp.getBillIdPermanent()));
            }
        }
        return bankForparticularPropertyDatabase;
    }
    public static List<TopicDatabase> convertTopicsToNewDataFormat(DataSnapshot input) {
        List<TopicDatabase> topicDatabaseList = new ArrayList<>();
        List<TopicDatabaseConverter> topicsDatabaseConverter = input.getValue(new GenericTypeIndicator<List<TopicDatabaseConverter>>() {});
        if (topicsDatabaseConverter != null && topicsDatabaseConverter.size() > 0) {
            for (int i = 0; i < topicsDatabaseConverter.size(); i++) {
                TopicDatabaseConverter temp = topicsDatabaseConverter.get(i);
                // As with positions, every converted topic starts at
                // TopicDatabase.DEFAULT_RECYCLER_POSITION, because the old data carries no order.
                topicDatabaseList.add(new TopicDatabase(temp.getTopicName(), temp.getBudgetPlaned(), temp.getBudgetUsed(),
                            temp.getPropertyName(), temp.getUserId(), TopicDatabase.DEFAULT_RECYCLER_POSITION));
            }
        }
        return topicDatabaseList;
    }

}
