/*
 * Carries a bank's values as strings. The bank name and user id are kept in the base converter,
 * and the two amounts are parsed to Double only when read.
 */
package com.jallemex.constructioncostmanager.Database;

public class BankDatabaseConverter extends BaseDatabaseConverter {

    String totalAmount;
    String usedAmount;


    public BankDatabaseConverter(){
        super();
    }


    public BankDatabaseConverter(String bankName, String totalAmount, String usedAmount , String userId) {
        super(userId, bankName);
        setTotalAmount(totalAmount);
        setUsedAmount(usedAmount);
    }

    public String getBankName() {
        return super.getName();
    }

    public void setBankName(String bankName) {
        super.setName(bankName);
    }



    public Double getTotalAmount() {
        // Double.parseDouble turns "1500" into 1500.0. It throws NumberFormatException for
        // non-numeric text and NullPointerException when the amount was never set.
        return Double.parseDouble(totalAmount);
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public Double getUsedAmount() {
        return Double.parseDouble(usedAmount);
    }

    public void setUsedAmount(String usedAmount) {
        this.usedAmount = usedAmount;
    }
}
