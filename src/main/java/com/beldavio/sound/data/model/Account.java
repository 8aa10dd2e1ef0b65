package com.beldavio.sound.data.model;

import com.beldavio.sound.util.StringUtil;

/**
 * The signed-in user. The e-mail address is the username, and the expiration date is kept as
 * the text the server sends.
 */
public class Account {
    private String username;
    private String password;
    private int subscriptionId;
    private int userId;
    /**
     * Not parsed here, so comparing it as a date needs the server's format.
     */
    private String expirationDate;
    private String firstName;
    private String lastName;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(int subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * First and last name joined by a space. Null or blank parts are left out, so a user with
     * no names gives "".
     */
    public String getFullName() {
        StringBuilder result = new StringBuilder();

        // Example: firstName "Ann " and lastName "Lee" give "Ann Lee". With lastName null the
        // result is "Ann", with no trailing space.
        for (String part : new String[] {firstName, lastName}) {
            if (!StringUtil.isEmpty(part)) {
                // The space goes only between two kept parts.
                if (result.length() > 0) {
                    result.append(' ');
                }
                // Only the ends are trimmed, so spaces inside a name stay.
                result.append(part.trim());
            }
        }

        return result.toString();
    }
}
