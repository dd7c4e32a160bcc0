package app.agenda;

import java.util.ArrayList;

import app.session.Person;

public class RoleSpeakers {

    /**
     * Przechowalnia obrazu ustawienia roli mowcy
     */
    private int position;

    /**
     * Przechowalnia nazwy roli mowcy
     */
    private String name;

    /**
     * Zasobnik oznaczen referowanych osob/obiektow
     */
    private ArrayList<Person> entries;


    /**
     * The entries list is kept by reference, so later changes by the caller are visible through
     * getEntries().
     */
    public RoleSpeakers(int position, String name, ArrayList<Person> entries) {
        this.position = position;
        this.name = name;
        this.entries = entries;
    }

    public ArrayList<Person> getEntries() {
        return entries;
    }

    public String getName() {
        return name;
    }

}
