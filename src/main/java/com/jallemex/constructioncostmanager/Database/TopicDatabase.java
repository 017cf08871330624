/*
 * Persists a topic under a property with planned and used budgets, an owner and the inherited list
 * slot. budgetUsed is stored as set rather than derived from positions or payments.
 */
package com.jallemex.constructioncostmanager.Database;

public class TopicDatabase extends RecyclerPositionDatabaseBase {
    String propertyName;
    String topicName;
    String userId;
    Double budgetPlaned;
    Double budgetUsed;


    /**
     * Sugar ORM needs a no-argument constructor, and this one puts the row at the default slot of
     * -1.
     */
    public TopicDatabase() {
        super(RecyclerPositionDatabaseBase.DEFAULT_RECYCLER_POSITION);
    }

    /**
     * The topic name comes first and the property name fifth, with the budgets in between.
     * PositionDatabase's constructor, by contrast, starts with the property name.
     */
    public TopicDatabase(String topicName, Double budgetPlaned, Double budgetUsed, String propertyName, String userId, int recyclerPosition) {
        super(recyclerPosition);
        this.topicName = topicName;
        this.budgetPlaned = budgetPlaned;
        this.budgetUsed = budgetUsed;
        this.propertyName = propertyName;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public Double getBudgetPlaned() {
        return budgetPlaned;
    }

    public void setBudgetPlaned(Double budgetPlaned) {
        this.budgetPlaned = budgetPlaned;
    }

    public Double getBudgetUsed() {
        return budgetUsed;
    }

    public void setBudgetUsed(Double budgetUsed) {
        this.budgetUsed = budgetUsed;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

}
