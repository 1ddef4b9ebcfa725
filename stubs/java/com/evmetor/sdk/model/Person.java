// Stand-in for the citation service SDK's author model (com.evmetor.sdk.model.Person), which no
// registry serves. Only the members the app calls.
package com.evmetor.sdk.model;

public class Person {

    public final String firstName;
    public final String lastName;

    public Person(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    @Override
    public String toString() {
        return firstName + " " + lastName;
    }
}
