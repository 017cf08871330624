/*
 * Persists a bank with its total amount and owner through Sugar ORM. The used amount is worked out
 * again on each read by summing the used amounts of the per-property bank rows whose bank name
 * matches this bank's name.
 */
package com.jallemex.constructioncostmanager.Database;

import com.orm.SugarRecord;

import java.util.List;

public class BankDatabase extends SugarRecord {
    String bankName;
    Double totalAmount;
    String userId;

    Double usedAmount;

    public BankDatabase() {
    }

    public BankDatabase(String bankName, Double totalAmount, Double usedAmount , String userId) {
        this.bankName = bankName;
        this.totalAmount = totalAmount;
        this.usedAmount = usedAmount;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public Double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(Double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public Double getUsedAmount() {
        // The query filters on bank name only, not on user id, so every row with this exact bank
        // name is summed. With no matching rows the loop is skipped and the result is 0.0.
        List<BankForparticularPropertyDatabase> used = BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "bank_Name = ? ", this.bankName);
        Double useResultCounter = 0.0;
        for (int i = 0; i < used.size(); i++) {
            useResultCounter += used.get(i).getUsedAmount();
        }
        // The sum overwrites the stored field, so a value set through setUsedAmount lasts only
        // until the next read. For example, rows of 200.0 and 50.5 give 250.5.
        this.usedAmount = useResultCounter;
        return usedAmount;
    }

    @Deprecated
    public void setUsedAmount(Double usedAmount) {
        this.usedAmount = usedAmount;
    }

}
