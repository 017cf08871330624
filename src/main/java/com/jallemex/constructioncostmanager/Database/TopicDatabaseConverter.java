/*
 * Carries a topic's values as strings. The topic name and user id are held in the base converter,
 * and the two budgets are parsed to Double on each read.
 */
package com.jallemex.constructioncostmanager.Database;

public class TopicDatabaseConverter extends BaseDatabaseConverter {

    String propertyName;
    String budgetPlaned;
    String budgetUsed;

    public TopicDatabaseConverter(){
        super();
    }
    public TopicDatabaseConverter(String topicName, String budgetPlaned, String budgetUsed, String propertyName, String userId) {

        // The base constructor takes userId first and the topic name second.
        super(userId, topicName);
        setBudgetPlaned(budgetPlaned);
        setBudgetUsed(budgetUsed);
        setPropertyName(propertyName);
    }

    public String getTopicName() {
        return super.getName();
    }

    public void setTopicName(String topicName) {
        super.setName(topicName);
    }

    public void setBudgetPlaned(String budgetPlaned) {
        this.budgetPlaned = budgetPlaned;
    }

    public void setBudgetUsed(String budgetUsed) {
        this.budgetUsed = budgetUsed;
    }


    /**
     * Parses on each call, so "12000" gives 12000.0, while an unset or blank budget throws instead
     * of reading as zero.
     */
    public Double getBudgetPlaned() {
        return Double.parseDouble(budgetPlaned);
    }

    public Double getBudgetUsed() {
        return Double.parseDouble(budgetUsed);
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }
}
